/*
 * Builds the keyboard's settings screens from preference XML and keeps one set of static fields
 * that the activity, its nested fragments and the listeners all share.
 * GeneralPreferenceFragment.onCreate resolves preference keys and layout labels into those
 * statics. loadGeneralPreference then binds the layout, click, vibrate and reset preferences to
 * two shared listeners, and reloadFragment rebuilds that screen when the theme demo or the layout
 * label has changed. DictionaryPreferenceFragment lists user words as checkboxes, and the
 * activity's Select and Remove handlers act on them, deleting through PredictionEngine.
 * HelpPreferenceFragment counts taps on its version entries and switches a theme flag when it is
 * destroyed. Because the statics are first set in GeneralPreferenceFragment.onCreate,
 * loadGeneralPreference and the listeners depend on that fragment having been created.
 */
package com.tordanex.kal;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;

import io.objectbox.BoxStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Kal Keyboard Settings
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Full layout names used as the layout preference summary, indexed by getLayoutIndex (0 for
     * QWERTY, 1 otherwise); filled in GeneralPreferenceFragment.onCreate.
     */
    static String[] layoutOptions;
    /**
     * Short labels for the same indexes, shown in the layout widget and compared with its current
     * text to decide whether a redraw is needed.
     */
    static String[] layoutShortOptions;

    /**
     * Tap-sequence counter for HelpPreferenceFragment; it restarts at 0 when that fragment is
     * created and whenever a tap breaks the sequence.
     */
    static int versionTouch;
    /**
     * Theme demo widget found in the general screen; reloadFragment asks it whether the stored
     * theme has changed since it last drew.
     */
    static ThemeDemoView themeDemoView;
    static WidgetLayoutView layoutViewMsg;
    /**
     * Buttons row of the dictionary screen, whose summary shows the current word count.
     */
    static Preference mButtonsPref;
    static Preference resetPref;
    static Preference keyboardLayoutPref;
    static CheckBoxPreference vibratePref;
    static CheckBoxPreference clickPref;
    static Preference helpPref;
    /**
     * One checkbox per user word, in the order PredictionEngine returned them; replaced by a new
     * list each time DictionaryPreferenceFragment is created and shrunk by onRemoveButtonClick.
     */
    static List<CheckBoxPreference> mKalCheckBoxList = new ArrayList<>();
    static Button mSelectButton;
    static Button mRemoveButton;
    /**
     * Records whether the last Select press checked every word, so the next press unchecks them
     * instead.
     */
    static boolean allSelected = false;
    /**
     * Set by setKeyboardLayoutValue when the widget label changes and cleared by reloadFragment,
     * forcing exactly one rebuild even if the theme is unchanged.
     */
    static boolean updateLayoutWidget = false;
    /**
     * Preference key strings resolved from resources; they stay null until
     * GeneralPreferenceFragment.onCreate runs.
     */
    static String keyboardLayoutQwerty;
    static String click;
    static String vibrate;
    static String reset;
    static String theme;
    static String theme_index;
    /**
     * The most recently created GeneralPreferenceFragment, which the static listeners rebuild
     * after a reset or a layout change.
     */
    static PreferenceFragment generalFragment;
    /**
     * Category that holds the word checkboxes; removing a word takes its checkbox out of here.
     */
    static PreferenceCategory mKalListCategory;
    /**
     * Layout choice as an index, 0 when the QWERTY flag is true and 1 when it is false; it is also
     * the checked item of the layout dialog.
     */
    static int mLayoutPrefSelected;


    /**
     * Shared change listener. For a ListPreference it shows the entry label that matches the new
     * value as the summary. For a CheckBoxPreference it sets the checked state and stores the
     * boolean through updateCheckBox, and for word checkboxes (keys starting with "KAL-") it
     * recolours the Remove button. Returning true lets the framework accept the new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    if (preference instanceof ListPreference) {
                        ListPreference listPreference = (ListPreference) preference;
                        // findIndexOfValue returns -1 for a value not in the list, for example the
                        // empty default passed by bindPreferenceSummaryToValue, and that clears
                        // the summary.
                        int index = listPreference.findIndexOfValue((String) value);
                        preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                    } else if (preference instanceof CheckBoxPreference) {
                        Context context = preference.getContext();
                        String key = preference.getKey();
                        // The callers shown pass only Boolean values into this branch.
                        boolean val = (Boolean) value;
                        ((CheckBoxPreference) preference).setChecked(val);
                        updateCheckBox(context, key, value);
                        if (key.startsWith("KAL-")) {
                            // Update Remove button colour for the word checkbox state
                            if (mRemoveButton != null) {
                                int iDarkGray =
                                        ContextCompat.getColor(context, R.color.dark_grey);
                                int iPrimaryDark =
                                        ContextCompat.getColor(context, R.color.kal_PrimaryDark);
                                // The colour follows only the checkbox just changed: grey when it
                                // was unchecked, primary dark when it was checked.
                                mRemoveButton.setTextColor(iDarkGray);
                                if (((CheckBoxPreference) preference).isChecked())
                                    mRemoveButton.setTextColor(iPrimaryDark);
                                mRemoveButton.invalidate();
                            }
                        }
                    }
                    return true;
                }
            };

    /**
     * Shared click listener for the reset and layout preferences, matched by key. Reset stores the
     * default theme index, pushes true through the change listener for click and vibrate, sets the
     * QWERTY flag to true, rebuilds the general screen if needed and confirms with a dialog.
     * Layout opens a single-choice dialog preselected from the stored flag. It always returns
     * true, so the framework adds no handling of its own.
     */
    private static Preference.OnPreferenceClickListener sPreferenceClickListener =
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    Context context = preference.getContext();
                    String key = preference.getKey();

                    // Keys are read from resources on each click instead of from the static key
                    // fields.
                    String reset = context.getString(R.string.pref_reset_key);
                    String layout = context.getString(R.string.pref_layout_key);

                    String message;

                    // A PrefButton is matched first and takes no action here, though the click
                    // still counts as handled.
                    if (preference instanceof PrefButton) {
                        // a PrefButton takes neither action below
                    } else if (key.equals(reset)) {
                        // Restore Default Theme, Keyboard Layout
                        Pref.putInt(Pref.mThemeIndexName, Pref.mDefaultThemeIndex);
                        // Calling the change listener, rather than only setChecked, also writes
                        // true to SharedPreferences and Pref, so both boxes end up checked and
                        // stored.
                        SettingsActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(clickPref, true);
                        SettingsActivity.sBindPreferenceSummaryToValueListener.onPreferenceChange(vibratePref, true);
                        // Reset to Default QWERTY keyboardLayout
                        updateKeyboardLayoutValue(true);
                        // The rebuild happens only if the theme demo reports a new theme or the
                        // layout label changed; see reloadFragment.
                        reloadFragment(generalFragment);
                        String title = preference.getTitle().toString();
                        message = "Preferences set to default values";
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(message)
                                .setTitle(title)
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        return;
                                    }
                                })
                                .show();
                    } else if (key.equals(layout)) {
                        // Select Kal Keyboard Layout
                        mLayoutPrefSelected = getLayoutIndex();
                        String title = preference.getTitle().toString();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Items come from the same array as layoutOptions, so the item index is
                        // the layout index: picking item 0 stores QWERTY as true, and any other
                        // item stores false.
                        builder.setTitle(title).setSingleChoiceItems(
                                R.array.pref_layout_list, mLayoutPrefSelected,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mLayoutPrefSelected = which;
                                        updateKeyboardLayoutValue(mLayoutPrefSelected == 0);
                                        dialog.dismiss();
                                        return;
                                    }
                                })
                                .show();
                    }

                    // Click is always treated as handled
                    return true;
                }
            };

    private static AdapterView.OnItemClickListener sThemeOnClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {

                }
            };


    // Callback to make changes to Boolean Preferences
    private static void updateCheckBox(Context context, final String key, final Object value) {
        // The value is written to the default SharedPreferences with apply, which saves
        // asynchronously, and then mirrored into Pref under the same key. A value that is neither
        // String nor Boolean is written to neither store.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();
        if (value instanceof String)
            settingsEditor.putString(key, (String) value);
        else if (value instanceof Boolean)
            settingsEditor.putBoolean(key, (Boolean) value);
        settingsEditor.apply();
        if (value instanceof String)
            Pref.putString(key, (String) value);
        else if (value instanceof Boolean)
            Pref.putBoolean(key, (Boolean) value);
    }


    /**
     * Masks out the screen size class and compares it, so xlarge or any larger class counts;
     * onIsMultiPane uses the result.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Attaches the shared change listener and fires it once with the value stored in Pref, so the
     * summary or checked state matches storage when the screen is built. Lists default to "" and
     * booleans to true when Pref has no entry; for a checkbox this first call also writes the
     * value back through updateCheckBox.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch/monitor for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's current value.
        if (preference instanceof ListPreference) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    Pref.getString(preference.getKey(), ""));
        } else if (preference instanceof CheckBoxPreference ||
                preference instanceof SwitchPreference) {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    Pref.getBoolean(preference.getKey(), true));

        }
    }

    // Reset keyboard layout
    private static void updateKeyboardLayoutValue(Boolean value) {
        // Stores the QWERTY flag (true means QWERTY), then refreshes the summary and widget from
        // storage.
        Pref.putBoolean(keyboardLayoutQwerty, value);
        setKeyboardLayoutValue();
    }

    // Update keyboard layout
    private static void setKeyboardLayoutValue() {
        // The index is read back from Pref rather than taken from an argument, so the summary and
        // widget show what is stored.
        int index = getLayoutIndex();
        // Update Summary
        keyboardLayoutPref.setSummary(layoutOptions[index]);
        // Update Widget
        String val = layoutShortOptions[index];
        // Redraw if needed
        if (layoutViewMsg != null) {
            // The general screen is rebuilt only when the label actually changes; setting
            // updateLayoutWidget makes reloadFragment rebuild even when the theme is unchanged.
            // The rebuild runs loadGeneralPreference, which calls this method again for the newly
            // found widget.
            if (!layoutViewMsg.getText().equals(val)) {
                layoutViewMsg.updateText(val);
                updateLayoutWidget = true;
                reloadFragment(generalFragment);
            }
        }
    }

    // Get keyboard layout index
    private static int getLayoutIndex() {
        // Set selected if Pref is selected
        mLayoutPrefSelected = Pref.getBoolean(keyboardLayoutQwerty, true) ? 0 : 1;
        // Also leaves the index in mLayoutPrefSelected; a missing flag counts as QWERTY, giving
        // index 0.
        return mLayoutPrefSelected;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate only configures the action bar; the screen content comes from onBuildHeaders.
        setupActionBar();
    }

    // Set up the {@link android.app.ActionBar}, if the API is available
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Change IME Title from App Name
            String currentTitle = actionBar.getTitle().toString();
            // The title is replaced only while it still equals the app name; any other title is
            // kept.
            if (currentTitle.equals(getResources().getString(R.string.app_name))) {
                String lblKalName = getResources().getString(R.string.ime_desc);
                actionBar.setTitle(lblKalName);
            }
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Reports two panes only on xlarge or larger screens.
        return isXLargeTablet(this);
    }

    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // No headers are added to target; instead GeneralPreferenceFragment is placed directly
        // over the activity content, so the general screen is what opens.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    }

    // This method stops fragment injection in malicious applications.
    // Make sure to deny any unknown fragments here.
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the plain PreferenceFragment and the four nested fragments are accepted, each
        // matched by exact class name.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                DictionaryPreferenceFragment.class.getName().equals(fragmentName) ||
                KeyboardThemeFragment.class.getName().equals(fragmentName) ||
                HelpPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Rebuilds the general screen only when the theme demo reports a new theme index or a layout
     * label change is pending. Clearing the screen and reloading the XML recreates every
     * preference and reruns all bindings. updateTheme is evaluated first; when it returns true,
     * the layout flag is not checked but is still cleared.
     */
    static private void reloadFragment(final PreferenceFragment fragment) {
        if ((themeDemoView != null && themeDemoView.updateTheme()) ||
                (layoutViewMsg != null && updateLayoutWidget)) {
            // Cleared before the reload, so the nested setKeyboardLayoutValue call can set it
            // again only on a real change.
            updateLayoutWidget = false;
            fragment.setPreferenceScreen(null);
            loadGeneralPreference(fragment);
        } else {
            return;
        }
    }

    /**
     * Inflates pref_general into the fragment and wires its preferences; it relies on the key
     * strings having been set in GeneralPreferenceFragment.onCreate first.
     */
    static private void loadGeneralPreference(final PreferenceFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.pref_general);
        fragment.setHasOptionsMenu(true);
        // Keyboard Layout

        keyboardLayoutPref = fragment.findPreference(keyboardLayoutQwerty);
        keyboardLayoutPref.setOnPreferenceClickListener(sPreferenceClickListener);
        // getView with no convertView and no parent inflates a standalone row, and the layout
        // widget is taken from that row so its label can be read and updated.
        View widget = keyboardLayoutPref.getView(null, null);
        layoutViewMsg = (WidgetLayoutView) widget.findViewById(R.id.layoutView);
        // The layout summary and widget are set from storage before the checkboxes are bound.
        setKeyboardLayoutValue();

        // Click Preference
        clickPref = (CheckBoxPreference) fragment.findPreference(click);
        // Binding fires the change listener, which also writes the current value back through
        // updateCheckBox.
        bindPreferenceSummaryToValue(clickPref);

        // Vibrate on Keypress
        vibratePref = (CheckBoxPreference) fragment.findPreference(vibrate);
        bindPreferenceSummaryToValue(vibratePref);

        // Reset Default Preference
        resetPref = fragment.findPreference(reset);
        resetPref.setOnPreferenceClickListener(sPreferenceClickListener);

        // Remove top suggestion help message once the dictionary is loaded
        PreferenceCategory layoutCategory = (PreferenceCategory) fragment.findPreference("Top");
        Preference m = fragment.findPreference("TopMessagePref");
        if (layoutCategory != null && m != null) {
            if (PredictionEngine.isDictionaryLoaded())
                layoutCategory.removePreference(m);
        }

    }

    /**
     * Collects the word checkboxes that are currently checked, in list order; the result is empty
     * if none are checked.
     */
    private static List<CheckBoxPreference> selectedWords() {
        List<CheckBoxPreference> cps = new ArrayList<>();
        for (CheckBoxPreference cp : mKalCheckBoxList) {
            if (cp.isChecked()) cps.add(cp);
        }
        return cps;
    }

    /**
     * Checks every word unless the previous press did, in which case it unchecks them all; the
     * flag flips even when the list is empty.
     */
    public void onSelectButtonClick(View button) {
        for (CheckBoxPreference cp : mKalCheckBoxList) {
            if (allSelected) // all selected before: deselect every word
                cp.setChecked(false);
            else
                cp.setChecked(true);
        }
        allSelected = allSelected ? false : true;
    }

    /**
     * Asks for confirmation showing the number of checked words, and does nothing when none are
     * checked. On Ok each word is deleted in PredictionEngine by its title, dropped from the list
     * and from its category, and then the total is refreshed.
     */
    public void onRemoveButtonClick(View button) {
        final List<CheckBoxPreference> cps = selectedWords();
        if (cps.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(cps.size() + " words will be deleted")
                    .setTitle("Delete")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            for (CheckBoxPreference c : cps) {
                                PredictionEngine.deleteKal(c.getTitle().toString());
                                // The checked words were copied out by selectedWords before this
                                // loop, so removing from mKalCheckBoxList here does not disturb
                                // the iteration.
                                mKalCheckBoxList.remove(c);
                                mKalListCategory.removePreference(c);
                            }
                            mButtonsPref.setSummary("Total: " + mKalCheckBoxList.size());
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .show();
        }
    }

    //=============== ObjectBox =================//
    private static BoxStore boxStore;
    /**
     * Builds the ObjectBox store on the first call and returns that same instance afterwards; it
     * is built from the application context so it does not hold on to the caller.
     */
    public static BoxStore getBoxStore(Context context){
        if(boxStore == null)
            boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).build();
        return boxStore;
    }

    /**
     * About>Help fragment
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HelpPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_help);
            setHasOptionsMenu(true);
            // The tap counter restarts each time the help screen opens.
            versionTouch = 0;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Any options item, including home, closes the whole settings activity.
            getActivity().finish();
            return true;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // When leaving help, a count of 4 turns the flag on if it is off, and a count of 5
            // turns it off if it is on; any other count leaves it as it is.
            String keyThemeFeature = "kal_theme_id";
            boolean enabled = Pref.getBoolean(keyThemeFeature, false);
            // A tap sequence on the version entries toggles the theme feature flag
            if (!enabled && versionTouch == 4) {
                Pref.putBoolean(keyThemeFeature, true);
            }
            if (enabled && versionTouch == 5) {
                Pref.putBoolean(keyThemeFeature, false);
            }
        }

        /**
         * Taps on pref_version advance the counter 0 to 1, 1 to 2, 3 to 4 and 4 to 5, and
         * pref_version_top advances it only from 2 to 3; any other tap resets it. So version,
         * version, top, version reaches 4, and one more version tap reaches 5. Returning false
         * leaves normal click handling to the framework.
         */
        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            String key = preference.getKey();
            if (key != null) {
                if (key.equals("pref_version") && ((versionTouch >= 0 && versionTouch < 2) ||
                        (versionTouch > 2 && versionTouch < 5))) versionTouch++;
                else if (key.equals("pref_version_top") &&
                        (versionTouch > 1 && versionTouch < 3)) versionTouch++;
                else versionTouch = 0;
            } else versionTouch = 0;
            return false;
        }
    }

    /**
     * This fragment shows theme preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class KeyboardThemeFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_theme_picker);
            // Every item on the theme picker screen comes from pref_theme_picker.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            getActivity().finish();
            return true;
        }
    }

    /**
     * Fragment listing user words for removal
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DictionaryPreferenceFragment extends PreferenceFragment {
        // This fragment shows dictionary preferences only.
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dictionary);
            setHasOptionsMenu(true);

            // A fresh list on each creation, so checkboxes from an earlier instance are not kept.
            mKalCheckBoxList = new ArrayList<>();
            mKalListCategory =
                    (PreferenceCategory) findPreference("pref_dictionary_category");

            // For each user word, an unchecked checkbox keyed "KAL-" plus the word and titled with
            // the word is added to both the category and the list.
            List<Kal> kals = PredictionEngine.getUserKals();
            for (Kal kal : kals) {
                String word = kal.getValue();
                CheckBoxPreference cp = new CheckBoxPreference(getActivity());
                cp.setKey("KAL-" + word);
                cp.setTitle(word);
                cp.setChecked(false);
                mKalListCategory.addPreference(cp);
                mKalCheckBoxList.add(cp);
                // Update Changes
                SharedPreferences settings =
                        PreferenceManager.getDefaultSharedPreferences(cp.getContext());
                SharedPreferences.Editor settingsEditor = settings.edit();
                // The stored value for each word is reset to false to match its unchecked box.
                settingsEditor.putBoolean(cp.getKey(), false);
                settingsEditor.apply();
            }
            // The next Select press checks all words.
            allSelected = false; // for Select All button

            mButtonsPref = findPreference("buttons");
            mButtonsPref.setSummary("Total: " + mKalCheckBoxList.size());

            // The Select and Remove buttons are taken from a standalone row inflated by
            // getView(null, null).
            View kw = mButtonsPref.getView(null, null);
            mSelectButton = (Button) kw.findViewById(R.id.selectButton);
            mRemoveButton = (Button) kw.findViewById(R.id.removeButton);

            int iDarkGray =
                    ContextCompat.getColor(getActivity(), R.color.dark_grey);
            int iPrimaryDark =
                    ContextCompat.getColor(getActivity(), R.color.kal_PrimaryDark);
            mSelectButton.setTextColor(iDarkGray);
            mRemoveButton.setTextColor(iDarkGray);
            // Select starts in the primary colour only when there are words; Remove stays grey
            // until a word is checked.
            if (mKalCheckBoxList.size() > 0) {
                mSelectButton.setTextColor(iPrimaryDark);
            }
            // redraw with new color
            mSelectButton.invalidate();
            mRemoveButton.invalidate();
            kw.invalidate();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            getActivity().finish();
            return true;
        }
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Saved so the static listeners can rebuild this screen later.
            generalFragment = this;
            // Load the current keyboard theme first
            KalKeyboard.loadTheme(getActivity());
            // Labels and keys are stored in statics before loadGeneralPreference, which reads
            // them.
            layoutOptions = getResources().getStringArray(R.array.pref_layout_list);
            layoutShortOptions = getResources().getStringArray(R.array.pref_layout_short_list);
            keyboardLayoutQwerty = getResources().getString(R.string.pref_layout_key);
            click = getResources().getString(R.string.pref_click_key);
            vibrate = getResources().getString(R.string.pref_vibrate_key);
            reset = getResources().getString(R.string.pref_reset_key);
            theme = getResources().getString(R.string.pref_keyboard_theme_key);
            theme_index = getResources().getString(R.string.theme_index);
            loadGeneralPreference(this);
            // demo-theme
            Preference themePref = findPreference(theme);
            // The demo view is taken the same way as the layout widget, so reloadFragment can ask
            // it about theme changes.
            View widget = themePref.getView(null, null);
            themeDemoView = (ThemeDemoView) widget.findViewById(R.id.demoview);

            // pop-up instructions to Enable IME from SettingsActivity
            final Context context = getActivity();
            InputMethodManager imeManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            boolean kalEnabled = false;
            // The keyboard counts as enabled when any enabled input method's service class name
            // starts with the app package prefix; otherwise a dialog offers to open the system
            // input method settings.
            for (InputMethodInfo imi : imeManager.getEnabledInputMethodList())
                if (imi.getServiceName().startsWith("com.tordanex.kal")) {
                    kalEnabled = true;
                    break;
                }
            if (!kalEnabled) {
                String title = "Enable Kal Keyboard";
                String kalname = getResources().getString(R.string.ime_name);
                String message = "Goto Settings and Select\n" + kalname + "\n";
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message)
                        .setTitle(title)
                        .setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens the system input method settings screen through its action
                                // string.
                                context.startActivity(new Intent("android.settings.INPUT_METHOD_SETTINGS"));
                                return;
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        })
                        .show();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            getActivity().finish();
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each time the screen resumes, it is rebuilt if the stored theme or the layout label
            // has changed.
            reloadFragment(this);
        }
    }
}
