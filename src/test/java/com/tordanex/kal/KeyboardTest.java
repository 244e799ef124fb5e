/*
 * Robolectric tests that drive the input method through a KalHost harness. Each test opens an
 * editor of some input type, then presses, holds or slides over keys named by label or by a "#"
 * code. It then checks the committed text, the keyboard shown, private popup windows read by
 * reflection, and started activities. It also checks what the three shadow classes in @Config
 * record: sounds played, input-method switches and pickers, and vibration lengths. Preferences
 * written through Pref before an open decide the layout and the key feedback that the open
 * produces.
 */
package com.tordanex.kal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {KalHost.Sounds.class, KalHost.Pickers.class, KalHost.Vibrations.class})
public class KeyboardTest {

    // Rebuilt before every test; host.view and host.keyboard() reflect whichever editor was opened
    // last.
    private KalHost host;

    @Before
    public void setUp() {
        host = new KalHost();
    }

    // Writes the preference first and opens after, so the keyboard created by this open reflects
    // it; true is expected to give kbd_fidel_qwerty and false kbd_fidel.
    private void openWithLayoutPreference(boolean qwerty) {
        Pref.putBoolean(host.app.getString(R.string.pref_layout_key), qwerty);
        host.openText();
    }

    @Test
    public void createsTheKeyboardThroughOnCreateAndOnCreateInputView() {
        // With no layout preference written, the QWERTY-ordered Fidel layout is expected as the
        // default.
        host.openText();
        assertNotNull(host.view);
        assertEquals(R.xml.kbd_fidel_qwerty, host.keyboard().getResourceID());
    }

    @Test
    public void opensTheLayoutThePreferenceNames() {
        openWithLayoutPreference(false);
        assertEquals(R.xml.kbd_fidel, host.keyboard().getResourceID());
        // Key index 5 of the alphabet-order layout must be ሀ, so reordering the first keys of
        // kbd_fidel breaks this assertion.
        assertEquals("ሀ", host.keyboard().getKeys().get(5).label.toString());
    }

    @Test
    public void numberDateAndPhoneFieldsGetTheNumberKeyboard() {
        // Each class reopens the host in turn, and every one must land on the number keyboard.
        for (int type : new int[]{InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_DATETIME,
                InputType.TYPE_CLASS_PHONE}) {
            host.open(type, EditorInfo.IME_ACTION_NONE);
            assertTrue(host.keyboard().isNumKeyboard());
        }
    }

    @Test
    public void returnKeyFollowsTheEditorAction() {
        // GO and SEND give text labels, while SEARCH replaces the label with an icon, so the label
        // must be null and the icon set.
        host.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO);
        assertEquals("Go", host.keyboard().enterKey.label.toString());
        host.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND);
        assertEquals("Send", host.keyboard().enterKey.label.toString());
        host.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        assertNull(host.keyboard().enterKey.label);
        assertNotNull(host.keyboard().enterKey.icon);
        // A change of keyboard between two fields keeps the new field's label; the 123 key
        // carries it to the other keyboard.
        host.open(InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_GO);
        assertEquals("Go", host.keyboard().enterKey.label.toString());
        host.open(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_NEXT);
        assertEquals("Next", host.keyboard().enterKey.label.toString());
        // The 123 key changes keyboards without a new field opening, so the Next label must move
        // over to the number keyboard with it.
        host.tap("123");
        assertTrue(host.keyboard().isNumKeyboard());
        assertEquals("Next", host.keyboard().enterKey.label.toString());
    }

    @Test
    public void keysAreDrawnInTheThemeColoursAndTheKeyFont() {
        host.openText();
        // The pixel is sampled an eighth of the way in from the key's left edge and halfway down,
        // away from the centred label, so it should show the default theme's key colour; the space
        // key is read from its own colour table.
        Keyboard.Key key = host.key("ቀ");
        Bitmap shot = host.frame();
        assertEquals(KalKeyboard.mKeyColorList[Pref.mDefaultThemeIndex],
                shot.getPixel(key.x + key.width / 8, key.y + key.height / 2));
        Keyboard.Key space = host.key("#32");
        assertEquals(KalKeyboard.mSpacekeyColor[Pref.mDefaultThemeIndex],
                shot.getPixel(space.x + space.width / 8, space.y + space.height / 2));
        // mPaint is private to the view and read by reflection; its typeface must be the very
        // object held in Pref.mKeyTextFont.
        Paint paint = ReflectionHelpers.getField(host.view, "mPaint");
        assertSame(Pref.mKeyTextFont, paint.getTypeface());
    }

    @Test
    public void tappingAFidelKeyCommitsItAndShowsItsPreview() {
        host.openText();
        // down() without up() leaves the key pressed, which is when the preview window must be up
        // showing the key's label; the commit is checked only after release.
        host.down("ቀ");
        assertTrue(host.isShowing("mPreviewWindow"));
        TextView preview = ReflectionHelpers.getField(host.view, "mPreviewButton");
        assertEquals("ቀ", preview.getText().toString());
        host.up();
        assertEquals("ቀ", host.text());
    }

    @Test
    public void holdingAFidelKeyOpensItsFamilyAndCommitsThePickedForm() {
        host.openText();
        host.down("ለ");
        // A 300 ms hold must open the long-press popup, and its keys, read in order, must spell
        // the key's popupCharacters.
        host.waitMs(300);
        assertTrue(host.isShowing("mPopupKeyboardWindow"));
        StringBuilder forms = new StringBuilder();
        for (Keyboard.Key key : host.popupView().getKeyboard().getKeys()) {
            forms.append(key.label);
        }
        assertEquals(host.key("ለ").popupCharacters.toString(), forms.toString());
        // Sliding onto ሏ inside the popup and releasing commits that form and closes the popup.
        host.move("ሏ");
        host.up();
        assertEquals("ሏ", host.text());
        assertFalse(host.isShowing("mPopupKeyboardWindow"));

        // A second hold released without moving commits the base ለ, appended after ሏ, giving "ሏለ".
        host.down("ለ");
        host.waitMs(300);
        host.up();
        assertEquals("ሏለ", host.text());
    }

    @Test
    public void slidingOutOfAKeyOpensItsFamily() {
        host.openText();
        host.down("ለ");
        // Sliding from ለ onto another key while still pressed opens ለ's popup with no 300 ms wait.
        host.move("ጀ");
        assertTrue(host.isShowing("mPopupKeyboardWindow"));
    }

    @Test
    public void separatorsAndPunctuationSpaceTheText() {
        // Trace: ሰ then space gives "ሰ "; ። takes the place of that space and adds its own, giving
        // "ሰ። "; ሰ then ፡ gives "ሰ። ሰ ፡", a space before the separator and none after; #10 appends
        // a newline.
        host.open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NONE);
        host.tap("ሰ");
        host.tap("#32");
        assertEquals("ሰ ", host.text());
        host.tap("።");
        assertEquals("ሰ። ", host.text());
        host.tap("ሰ");
        host.tap("፡");
        assertEquals("ሰ። ሰ ፡", host.text());
        host.tap("#10");
        assertEquals("ሰ። ሰ ፡\n", host.text());
    }

    @Test
    public void doubleTapOnSpaceGivesTheFullStop() {
        host.openText();
        host.tap("ሰ");
        host.tap("#32");
        // The second space turns the first into ። followed by a space, the same text as tapping ።
        // directly.
        host.tap("#32");
        assertEquals("ሰ። ", host.text());
    }

    @Test
    public void deleteRemovesOneCharacterAndRepeatsWhileHeld() {
        host.openText();
        // Six ሰ then one delete tap leaves five; a 500 ms hold removes four more and leaves one,
        // so this count is tied to the repeat timing.
        for (int i = 0; i < 6; i++) {
            host.tap("ሰ");
        }
        host.tap("#-5");
        assertEquals("ሰሰሰሰሰ", host.text());
        host.hold("#-5", 500);
        assertEquals("ሰ", host.text());

        // A held delete that the system cancels stops repeating.
        host.type("ሰሰሰሰሰሰሰሰ");
        host.down("#-5");
        host.waitMs(450);
        host.touch(MotionEvent.ACTION_CANCEL, 0, 0);
        // Text is sampled right after the cancel and again 500 ms later; equality shows no repeat
        // ran after the cancel.
        String left = host.text();
        host.waitMs(500);
        assertEquals(left, host.text());
    }

    @Test
    public void numberKeySwitchesLayoutsAndTypesDigits() {
        openWithLayoutPreference(false);
        // 123 opens the number keyboard; its ሀለሐ key returns to the layout named by the
        // preference, here alphabet order.
        host.tap("123");
        assertTrue(host.keyboard().isNumKeyboard());
        host.tap("7");
        assertEquals("7", host.text());
        host.tap("ሀለሐ");
        assertEquals(R.xml.kbd_fidel, host.keyboard().getResourceID());
    }

    @Test
    public void settingsKeyStartsTheSettingsOnTapAndOnHold() {
        host.openText();
        // A tap on #-22 starts SettingsActivity; after the hold, the second getNextStartedActivity
        // returning null shows the hold started exactly one activity.
        host.tap("#-22");
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        host.hold("#-22", 300);
        assertNotNull(shadowOf(host.app).getNextStartedActivity());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void nextKeySwitchesInputMethodAndHoldingItShowsThePicker() {
        host.openText();
        // Pickers counts calls: a tap switches input method once, and a 300 ms hold shows the
        // picker without adding a switch.
        host.tap("#-23");
        assertEquals(1, KalHost.Pickers.switches);
        host.hold("#-23", 300);
        assertEquals(1, KalHost.Pickers.pickers);
        assertEquals(1, KalHost.Pickers.switches);
    }

    @Test
    public void closeKeyClosesTheKeyboard() {
        host.openText();
        host.tap("ሰ");
        // Typing fills the first suggestion slot; the close key #-4 empties it, which is how this
        // test sees the keyboard close.
        assertFalse(host.predictRow().get(0).isEmpty());
        host.tap("#-4");
        assertTrue(host.predictRow().get(0).isEmpty());
    }

    @Test
    public void keyFeedbackFollowsTheClickAndVibratePreferences() {
        // Showing the keyboard leaves the media volume as the user set it.
        AudioManager audio = (AudioManager) host.ime.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is set before opening so the assertion catches any change made while the
        // keyboard is shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        host.openText();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.tap("ሰ");
        // With default preferences a key gives one standard keypress sound and one 9 ms vibration.
        assertEquals(List.of(AudioManager.FX_KEYPRESS_STANDARD), KalHost.Sounds.played);
        assertEquals(List.of(9L), KalHost.Vibrations.ms);

        Pref.putBoolean(host.app.getString(R.string.pref_click_key), false);
        Pref.putBoolean(host.app.getString(R.string.pref_vibrate_key), false);
        // Reopened so the turned-off preferences are read; clearReceived runs after the open so
        // only the delete tap is measured.
        host.openText();
        KalHost.clearReceived();
        host.tap("#-5");
        assertTrue(KalHost.Sounds.played.isEmpty());
        assertTrue(KalHost.Vibrations.ms.isEmpty());
    }
}
