/*
 * A preference row whose widget holds eight buttons drawn in the keyboard font. Each bind looks
 * the buttons up in the newly bound view, sets their typeface, collects them in buttons and stores
 * the row's layout. Other code can then label or style them, but only after a bind. The font is
 * loaded from assets once per instance in the constructor.
 */
package com.tordanex.kal;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PrefButtonRow extends Preference {

    public LinearLayout layout;
    /**
     * Every bind fills it anew with button1 to button8, in that order.
     */
    public List<Button> buttons = new ArrayList<Button>();
    /**
     * Created once in the constructor and reused on every bind.
     */
    private Typeface mKeyTextFont;

    public PrefButtonRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.pref_button_row);

        mKeyTextFont = Typeface.createFromAsset(context.getAssets(), "Fonts/AbyssinicaSIL-R.ttf");
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Clearing first keeps the list at exactly eight entries. Without it, each rebind would
        // append eight more that point at views no longer shown.
        buttons.clear();

        // The view must contain ids button1 to button8; a missing id returns null and the
        // setTypeface call then throws.
        Button button1 = (Button) view.findViewById(R.id.button1);
        button1.setTypeface(mKeyTextFont);
        buttons.add(button1);

        Button button2 = (Button) view.findViewById(R.id.button2);
        button2.setTypeface(mKeyTextFont);
        buttons.add(button2);

        Button button3 = (Button) view.findViewById(R.id.button3);
        button3.setTypeface(mKeyTextFont);
        buttons.add(button3);

        Button button4 = (Button) view.findViewById(R.id.button4);
        button4.setTypeface(mKeyTextFont);
        buttons.add(button4);

        Button button5 = (Button) view.findViewById(R.id.button5);
        button5.setTypeface(mKeyTextFont);
        buttons.add(button5);

        Button button6 = (Button) view.findViewById(R.id.button6);
        button6.setTypeface(mKeyTextFont);
        buttons.add(button6);

        Button button7 = (Button) view.findViewById(R.id.button7);
        button7.setTypeface(mKeyTextFont);
        buttons.add(button7);

        Button button8 = (Button) view.findViewById(R.id.button8);
        button8.setTypeface(mKeyTextFont);
        buttons.add(button8);

        // Refreshed on every bind, so it always refers to the layout currently shown.
        layout = (LinearLayout) view.findViewById(R.id.layout);


    }
}
