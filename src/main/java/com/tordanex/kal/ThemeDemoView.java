package com.tordanex.kal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Note: View used in SettingsActivity to provide live demo of Select keyboard Theme
 */
public class ThemeDemoView extends LinearLayout {

    private Context mContext;
    /**
     * -1 means nothing has been painted yet.
     */
    private int themeIndex = -1;

    public ThemeDemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        themeIndex = -1;
        updateTheme();
    }

    // update all elements of Demo View
    public boolean updateTheme() {
        boolean needRelayout = false;
        int index = Pref.getThemeIndex();
        if (index != themeIndex) {
            // update demo key color background
            this.setBackgroundColor(KalKeyboard.mKeyboardColor[index]);
            this.setAlpha(1.0f);
            // The first paint reports no relayout, and only a later theme change asks the caller
            // to rebuild.
            if (themeIndex != -1) {
                needRelayout = true;
            }
            themeIndex = index;
        }
        return needRelayout;
    }

}
