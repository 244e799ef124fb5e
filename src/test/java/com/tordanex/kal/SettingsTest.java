/*
 * Robolectric tests of the settings screens. Each test starts SettingsActivity, runs the services
 * it started and idles the main looper. It then clicks preferences by title, answers the latest
 * AlertDialog, and checks Pref, the static views and fragments of SettingsActivity, and the
 * billing state. A StandInStore bound before each test answers BillingService's price and
 * ownership queries, and tests mark items owned with setOwned. A sub-screen opens from the Intent
 * its entry started, which builds a second SettingsActivity.
 */
package com.tordanex.kal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.StandInStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per method, so each test gets its own store; setOwned on it
     * decides what BillingService reports as purchased.
     */
    private final StandInStore store = new StandInStore();

    @Before
    public void setUp() {
        // Done before any activity is built, so the activity finds this store bound when it sets
        // up billing.
        KalHost.freshProcess();
        KalHost.bindStore(store);
        KalHost.sim("us");
    }

    private static void idle() {
        // Runs posted main-thread work such as click and dialog handlers, so the assertions that
        // follow see their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsActivity open() {
        // setup() drives create, start and resume; started services are then run directly and the
        // looper idled so their work ends before the test goes on.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        KalHost.runStartedServices();
        idle();
        return activity;
    }

    /** Taps an entry that opens another settings screen, and starts that screen. */
    private ActivityController<SettingsActivity> openScreen(Activity from, String title) {
        KalHost.click(KalHost.fragment(from), title);
        // The started Intent names the screen to show, so building SettingsActivity from it opens
        // that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return screen;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int which) {
        // Clicks the given button of the newest dialog and idles so its handler has finished.
        dialog().getButton(which).performClick();
        idle();
    }

    private String layoutKey() {
        return app.getString(R.string.pref_layout_key);
    }

    @Test
    public void mainScreenShowsItsTitleAndTheEnableKeyboardDialog() {
        SettingsActivity activity = open();
        assertEquals(app.getString(R.string.ime_desc), activity.getSupportActionBar().getTitle().toString());
        assertEquals(KalKeyboard.mKeyboardColor[Pref.mDefaultThemeIndex],
                ((android.graphics.drawable.ColorDrawable) SettingsActivity.themeDemoView.getBackground()).getColor());
        // The first open shows the enable-keyboard dialog, and its positive button starts the
        // system input-method settings.
        assertEquals("Enable Kal Keyboard", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("android.settings.INPUT_METHOD_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void topMessageShowsUntilTheDictionaryIsLoaded() {
        // On the first open the dictionary is not yet loaded, so the top message is present; the
        // services run by that open load it, so the second open leaves the message out.
        open();
        assertNotNull(SettingsActivity.generalFragment.findPreference("TopMessagePref"));
        open();
        assertNull(SettingsActivity.generalFragment.findPreference("TopMessagePref"));
    }

    @Test
    public void layoutChoiceIsStoredShownAndUsedByTheKeyboard() {
        SettingsActivity activity = open();
        // The list has two choices; item 1 is alphabet order, stored as false under the layout
        // key, and both the summary and layoutViewMsg change to show it.
        KalHost.click(KalHost.fragment(activity), "Keyboard layout");
        AlertDialog choice = dialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        assertFalse(Pref.getBoolean(layoutKey(), true));
        assertEquals("Alphabet order (ሀለሐ)",
                SettingsActivity.generalFragment.findPreference(layoutKey()).getSummary().toString());
        assertEquals("ሀለሐ", SettingsActivity.layoutViewMsg.getText());

        // A keyboard opened afterwards uses kbd_fidel, so the choice reaches the input method.
        KalHost keyboard = new KalHost();
        keyboard.openText();
        assertEquals(R.xml.kbd_fidel, keyboard.keyboard().getResourceID());
    }

    @Test
    public void clickAndVibrateCheckboxesAreStored() {
        SettingsActivity activity = open();
        // Both boxes default to checked, so one click each stores false.
        KalHost.click(KalHost.fragment(activity), "Sound on keypress");
        KalHost.click(KalHost.fragment(activity), "Vibrate on keypress");
        assertFalse(Pref.getBoolean(app.getString(R.string.pref_click_key), true));
        assertFalse(Pref.getBoolean(app.getString(R.string.pref_vibrate_key), true));
    }

    @Test
    public void resetRestoresTheDefaults() {
        SettingsActivity activity = open();
        // Theme 4, alphabet layout and sound off are set first so the reset visibly restores each:
        // theme index 1, and true for sound, vibrate and the QWERTY layout.
        Pref.putInt(Pref.mThemeIndexName, 4);
        Pref.putBoolean(layoutKey(), false);
        KalHost.click(KalHost.fragment(activity), "Sound on keypress");
        KalHost.click(KalHost.fragment(activity), "Reset to defaults");
        assertEquals(1, Pref.getInt(Pref.mThemeIndexName, 0));
        assertTrue(Pref.getBoolean(app.getString(R.string.pref_click_key), false));
        assertTrue(Pref.getBoolean(app.getString(R.string.pref_vibrate_key), false));
        assertTrue(Pref.getBoolean(layoutKey(), false));
        assertEquals("Preferences set to default values", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void unpaidThemePickerAsksToEnableItAndKeepsTheTheme() {
        SettingsActivity activity = open();
        // Without the theme purchase the picker opens behind an enable dialog; tapping theme 3
        // leaves the default theme, and the positive button finishes the picker while the item
        // stays unpurchased.
        ActivityController<SettingsActivity> picker = openScreen(activity, "Keyboard theme");
        assertEquals("Enable Theme Selector", shadowOf(dialog()).getTitle().toString());
        GridView grid = picker.get().findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        idle();
        assertEquals(Pref.mDefaultThemeIndex, Pref.getThemeIndex());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(picker.get().isFinishing());
        assertFalse(BillingService.isPurchased(BillingService.THEME_ID));
    }

    @Test
    public void ownedThemePickerMarksTheCurrentThemeAndStoresTheTappedOne() {
        // Owned before opening, so the picker shows all mThemeCount themes and marks the current
        // one with the TextView tagged under R.id.text.
        store.setOwned(BillingService.THEME_ID);
        SettingsActivity activity = open();
        ActivityController<SettingsActivity> picker = openScreen(activity, "Keyboard theme");
        GridView grid = picker.get().findViewById(R.id.gridview);
        assertEquals(Pref.mThemeCount, grid.getAdapter().getCount());
        TextView marker = (TextView) grid.getChildAt(Pref.mDefaultThemeIndex).getTag(R.id.text);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // Tapping theme 3 stores it, finishes the picker and hides the old marker; a new keyboard
        // then takes background colour 3.
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        idle();
        assertEquals(3, Pref.getThemeIndex());
        assertTrue(picker.get().isFinishing());
        assertEquals(View.INVISIBLE, marker.getVisibility());

        KalHost keyboard = new KalHost();
        keyboard.openText();
        assertEquals(KalKeyboard.mKeyboardColor[3],
                ((android.graphics.drawable.ColorDrawable) keyboard.view.getBackground()).getColor());
    }

    @Test
    public void billingServiceIsBoundAndAPurchaseResultReloadsTheOwnedItems() {
        SettingsActivity activity = open();
        // The billing service is bound once the activity is open, and the price comes from the
        // bound store.
        assertNotNull(activity.mService);
        assertEquals("$0.99", BillingService.getProductPrice(BillingService.THEME_ID));
        assertFalse(BillingService.isPurchased(BillingService.THEME_ID));
        store.setOwned(BillingService.THEME_ID);
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"kal_theme_id\"}");
        // onActivityResult is protected in Activity, so it is called by reflection with the
        // billing request code, RESULT_OK and purchase data; after idling, the theme reads as
        // purchased.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, BillingService.REQUEST_CODE),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
        idle();
        assertTrue(BillingService.isPurchased(BillingService.THEME_ID));
    }

    @Test
    public void userWordsCanBeSelectedAndRemoved() {
        SettingsActivity activity = open();
        // Added before the User words screen opens so both appear in its list.
        PredictionEngine.addKal("ሰሰ");
        PredictionEngine.addKal("ለለ");
        openScreen(activity, "User words");
        PreferenceCategory words = SettingsActivity.mKalListCategory;
        assertEquals(2, words.getPreferenceCount());
        assertEquals("Total: 2", SettingsActivity.mButtonsPref.getSummary().toString());
        // The select button toggles: the first click checks the words and the second unchecks
        // them, as read on item 1.
        SettingsActivity.mSelectButton.performClick();
        assertTrue(((CheckBoxPreference) words.getPreference(1)).isChecked());
        SettingsActivity.mSelectButton.performClick();
        assertFalse(((CheckBoxPreference) words.getPreference(1)).isChecked());

        ((CheckBoxPreference) words.getPreference(0)).setChecked(true);
        String word = words.getPreference(0).getTitle().toString();
        // Only item 0 is checked, so the dialog asks about one word; confirming deletes it from
        // the dictionary, the list and the total.
        SettingsActivity.mRemoveButton.performClick();
        assertEquals("1 words will be deleted", shadowOf(dialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PredictionEngine.isInDictionary(word));
        assertEquals(1, words.getPreferenceCount());
        assertEquals("Total: 1", SettingsActivity.mButtonsPref.getSummary().toString());
    }

    @Test
    public void versionTapsTurnTheThemeFlagOnAndOffWhenHelpCloses() {
        SettingsActivity activity = open();
        // Four taps in this order inside Help, then closing Help, turn the theme flag on; the same
        // four plus one more Version tap turn it off. The flag is read only after Help is paused,
        // stopped and destroyed.
        String[] on = {"Version", "Version", "Kal Keyboard", "Version"};
        ActivityController<SettingsActivity> help = openScreen(activity, "Help");
        for (String title : on) {
            KalHost.click(KalHost.fragment(help.get()), title);
        }
        help.pause().stop().destroy();
        assertTrue(Pref.getBoolean(BillingService.THEME_ID, false));

        help = openScreen(activity, "Help");
        for (String title : on) {
            KalHost.click(KalHost.fragment(help.get()), title);
        }
        KalHost.click(KalHost.fragment(help.get()), "Version");
        help.pause().stop().destroy();
        assertFalse(Pref.getBoolean(BillingService.THEME_ID, true));
    }

    @Test
    public void prefButtonsShowTheKeyFontOnTheKeyBackground() {
        SettingsActivity activity = open();
        PrefButton button = new PrefButton(activity, null);
        // The inflated view must hold the same button object, with a layered background and a
        // typeface set.
        View view = button.getView(null, new LinearLayout(activity));
        assertSame(button.button, view.findViewById(R.id.button));
        assertTrue(button.button.getBackground() instanceof LayerDrawable);
        assertNotNull(button.button.getTypeface());

        PrefButtonRow row = new PrefButtonRow(activity, null);
        row.getView(null, new LinearLayout(activity));
        // getView is called twice, and the row must still hold 8 buttons, so a repeated call adds
        // none.
        row.getView(null, new LinearLayout(activity));
        assertEquals(8, row.buttons.size());
        for (Button b : row.buttons) {
            assertNotNull(b.getTypeface());
        }
    }
}
