/*
 * A text view drawn in a font bundled with the app's assets, whose text is kept in one static
 * field shared by every instance.
 */
package com.tordanex.kal;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class WidgetLayoutView extends AppCompatTextView {
    private Context mContext;
    // Shared by all instances, so new views show the last text set
    private static String text = "";

    public WidgetLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be set before updateText, which loads the font through it.
        mContext = context;

        updateText(text);

    }

    public void updateText(String val) {

        text = val;

        Typeface textFont = Typeface.createFromAsset(mContext.getAssets(), "Fonts/AbyssinicaSIL-R.ttf");

        setTypeface(textFont);

        setText(text);

    }

    @Override
    public String getText() {
        // Returns the shared value, which another instance may have changed since this view was
        // drawn.
        return text;
    }

}
