/*
 * Fills the theme picker grid with one freshly built cell per theme, coloured from the per-theme
 * arrays that KalKeyboard.loadTheme fills. The count comes from Pref.mThemeCount, so each of those
 * arrays must have at least that many entries. getView remembers the current theme's marker in
 * mSelectedTextView and tags every cell with its own marker under R.id.text, so a click can show
 * one marker and hide the other.
 */
package com.tordanex.kal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One grid item a keyboard theme: a key in the theme's colours on its keyboard colour, and a
 * marker that shows on the current theme only.
 */
public class ThemeViewAdapter extends BaseAdapter {
    private Context mContext;
    private TextView mSelectedTextView;

    public ThemeViewAdapter(Context context) {
        mContext = context;
        // loadTheme runs in the constructor so the colour arrays exist before the first getView
        // indexes them by position.
        KalKeyboard.loadTheme(context);
    }

    @Override
    public int getCount() {
        return Pref.mThemeCount;
    }

    @Override
    public Object getItem(int position) {
        // An item is just its position, which is also the theme index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored: each call builds a new cell, so its tag and marker always belong
        // to this position.
        LinearLayout item = new LinearLayout(mContext);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(8, 8, 8, 8);
        item.setBackgroundColor(KalKeyboard.mKeyboardColor[position]);

        TextView key = new TextView(mContext);
        key.setText("ሀ");
        key.setTextSize(22);
        key.setGravity(Gravity.CENTER);
        key.setTypeface(Pref.mKeyTextFont);
        key.setTextColor(KalKeyboard.mKeyTextColorList[position]);
        key.setBackgroundColor(KalKeyboard.mKeyColorList[position]);
        item.addView(key, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView marker = new TextView(mContext);
        marker.setText("✓");
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(KalKeyboard.mHighlightTextColor[position]);
        marker.setBackgroundColor(KalKeyboard.mHighlightKeyColor[position]);
        marker.setVisibility(View.INVISIBLE);
        // Only the cell for Pref.getThemeIndex() shows its marker; if that cell is built again,
        // the field moves to the newest marker.
        if (position == Pref.getThemeIndex()) {
            marker.setVisibility(View.VISIBLE);
            mSelectedTextView = marker;
        }
        item.addView(marker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tag lets a click handler reach this cell's marker without searching the cell's
        // children.
        item.setTag(R.id.text, marker);
        return item;
    }

    /**
     * Null until the current theme's cell has been built by getView.
     */
    public TextView getSelectedTextView() {
        return mSelectedTextView;
    }
}
