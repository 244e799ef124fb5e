/*
 * A preference row whose widget shows one key-styled button in the keyboard font, coloured by a
 * theme. setThemes only stores three colours. They reach the views when onBindView runs, or when
 * update is called after a bind, since update uses the views found there. The round key background
 * is loaded once per instance and tinted with the key colour.
 */
package com.tordanex.kal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrefButton extends Preference {

    public Button button;
    public LinearLayout layout;
    public int textColor;
    public int keyColor;
    public int backgroundColor;
    private Typeface mKeyTextFont;
    private TextView textView;
    private LayerDrawable mKeyBackground;
    private GradientDrawable mKeyBackgroundDrawable;

    public PrefButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_button);

        mKeyTextFont = Typeface.createFromAsset(context.getAssets(), "Fonts/AbyssinicaSIL-R.ttf");
        // The key_background layer is found once so that update can tint that layer alone, not the
        // whole layered drawable.
        mKeyBackground = (LayerDrawable) context.getResources().getDrawable(R.drawable.key_bg_round);
        mKeyBackgroundDrawable = (GradientDrawable) mKeyBackground.findDrawableByLayerId(R.id.key_background);

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        button = (Button) view.findViewById(R.id.button);
        button.setTypeface(mKeyTextFont);

        textView = (TextView) view.findViewById(R.id.buttonTitle);

        layout = (LinearLayout) view.findViewById(R.id.layout);

        // Applies the colours stored so far to the newly bound views.
        update();
    }

    /**
     * The button, textView and layout fields are first set in onBindView, so calling this before a
     * bind fails.
     */
    protected void update() {
        button.setTextColor(textColor);
        // SRC_ATOP keeps the layer's shape and alpha while replacing its colour with keyColor.
        mKeyBackgroundDrawable.setColorFilter(keyColor, PorterDuff.Mode.SRC_ATOP);
        button.setBackground(mKeyBackground);

        textView.setTextColor(textColor);
        layout.setBackgroundColor(backgroundColor);
    }

    /**
     * Only stores the colours. Nothing is redrawn until update runs or the view is bound again.
     */
    protected void setThemes(int textColor, int keyColor, int backgroundColor) {
        this.textColor = textColor;
        this.keyColor = keyColor;
        this.backgroundColor = backgroundColor;
    }
}
