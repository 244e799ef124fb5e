/*
 * A preference row whose widget is a grid of keyboard themes. Each time the row is bound, it
 * builds a ThemeViewAdapter, fills the grid and calls purchaseChecked, which shows a purchase
 * dialog when BillingService does not report the theme item as purchased. Tapping a different
 * theme, only once it is purchased, moves the selected marker, stores the new index in Pref and
 * closes the activity. themeIndex is read from Pref once at construction and afterwards tracks
 * selections made here.
 */
package com.tordanex.kal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Preference used in SettingsActivity showing a grid of keyboard themes */
public class ThemePref extends Preference {
    /**
     * Later cast to Activity to finish the screen, so this preference must be created with an
     * activity context.
     */
    private Context mContext;
    private ThemeViewAdapter mAdapter;
    private int themeIndex;
    private TextView currView;

    public ThemePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setWidgetLayoutResource(R.layout.theme_grid);
        themeIndex = Pref.getThemeIndex();
    }

    @Override
    protected void onBindView(View view){
        super.onBindView(view);
        ThemeGridView gridview = (ThemeGridView) view.findViewById(R.id.gridview);
        gridview.setExpanded(true);
        mAdapter = new ThemeViewAdapter(mContext);
        gridview.setAdapter(mAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // change the view and update theme preference
                if (position != themeIndex) {
                    if (purchaseChecked()) {
                        selectTheme(v);
                        themeIndex = position;
                        Pref.putInt(Pref.mThemeIndexName, themeIndex);
                        ((Activity) mContext).finish();  // close settings screen
                    }
                }
            }
        });
        // Runs on every bind, so the purchase dialog can appear as soon as the row is shown, not
        // only after a tap.
        purchaseChecked();
    }

    /**
     * Hides the marker of the previously selected cell and shows the one stored on the tapped cell
     * under tag R.id.text. currView is seeded from the adapter's selected text view only while it
     * is still null.
     */
    private void selectTheme(View view) {
        if (currView == null) {
            // find the TextView of previousView
            currView = mAdapter.getSelectedTextView();
        }
        if (currView != null) {
            // make previous view look unselected
            currView.setVisibility(View.INVISIBLE);
        }
        // find selected TextView of selected View
        TextView tview = (TextView) view.getTag(R.id.text);
        // A cell without that tag leaves currView unchanged, so the old marker stays hidden and no
        // new one is shown.
        if (tview != null) {
            // make new view look selected
            tview.setVisibility(View.VISIBLE);
            currView = tview;
        }
    }

    // return true if purchased or show dialog and return false
    private boolean purchaseChecked(){
        // Both buttons finish the activity after acting; a tap outside the dialog only dismisses
        // it. The dialog is created before it is shown so that dimming can be cleared first.
        boolean purchased = BillingService.isPurchased("kal_theme_id");
        if(!purchased) {
            String message = "To select keyboard theme, Enable Theme Selector for $0.99.";
            String title = "Enable Theme Selector";
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            final Context fContext = mContext;
            AlertDialog dialog = builder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton("Enable $0.99", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            BillingService.purchse("kal_theme_id");
                            ((Activity) fContext).finish();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((Activity) fContext).finish();
                        }
                    })
                    .create();
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return false; // pending enable
        }
        return true; // already enabled
    }
}
