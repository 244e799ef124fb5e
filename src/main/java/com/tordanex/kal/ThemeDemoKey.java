/*
 * A text view that draws one sample key in the stored theme. Its text colour and key fill come
 * from KalKeyboard's per-theme colour arrays at the index Pref returns, and its font comes from
 * Pref. It applies the theme once when inflated, and updateTheme repaints it on later calls.
 */
package com.tordanex.kal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * View used in SettingsActivity to provide live demo of Select keyboard Theme
 */


public class ThemeDemoKey extends AppCompatTextView {

    private Context mContext;

    public ThemeDemoKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        updateTheme();
    }

    // update demo on trigger
    public void updateTheme() {
        // The index goes straight into both colour arrays, so it must lie within their bounds.
        int themeIndex = Pref.getThemeIndex();
        setTextColor(KalKeyboard.mKeyTextColorList[themeIndex]);
        setTypeface(Pref.mKeyTextFont);
        // update rounded key background
        Drawable keyBackground =
                ContextCompat.getDrawable(mContext, R.drawable.key_bg_round);
        int iColor = KalKeyboard.mKeyColorList[themeIndex];
        // SRC_ATOP keeps the rounded drawable's shape and alpha and paints its colour as iColor.
        keyBackground.setColorFilter(
                new PorterDuffColorFilter(iColor, PorterDuff.Mode.SRC_ATOP));
        setBackground(keyBackground);
    }
}
