/*
 * Robolectric tests of word prediction. Each test opens a text editor through KalHost, types or
 * taps, and checks the suggestion row, the committed text and the dictionary kept by
 * PredictionEngine. The engine is reached through static calls, which the tests also use to delete
 * words, seed them and query them. Word pairs live in a KalTeketi box in the store returned by
 * SettingsActivity.getBoxStore, so clearing that box is enough to force them to load again.
 */
package com.tordanex.kal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PredictionTest {

    private KalHost host;

    @Before
    public void setUp() {
        host = new KalHost();
        // Opening the editor here also loads the dictionaries, which every test below relies on.
        host.openText();
    }

    @Test
    public void theKeyboardLoadsBothDictionariesThroughTheService() {
        assertTrue(PredictionEngine.isDictionaryLoaded());
        // ሰላም must be followed by these five words in this order, taken from the word-pair data.
        assertEquals(Arrays.asList("ነህ", "ነሽ", "ናችሁ", "ነው", "ለሁሉም"), PredictionEngine.wordsFollowing("ሰላም"));

        // The next start loads the word pairs when only they are missing.
        SettingsActivity.getBoxStore(host.app).boxFor(KalTeketi.class).removeAll();
        // Only constructing a new KalHost is needed for the emptied word pairs to be loaded again.
        new KalHost();
        assertEquals(Arrays.asList("ነህ", "ነሽ", "ናችሁ", "ነው", "ለሁሉም"), PredictionEngine.wordsFollowing("ሰላም"));
    }

    @Test
    public void aPartialTableOlderThanSixHoursIsWipedAndReloaded() {
        // Deleting one word leaves the table partial, and a load time seven hours back is past the
        // six-hour limit, so isDictionaryLoaded is false; loadKalDictionary then wipes and refills
        // the table, bringing ሰላም back.
        PredictionEngine.deleteKal("ሰላም");
        Pref.putLong(PredictionEngine.LOAD_KAL_DICTIONARY, System.currentTimeMillis() - 7 * 3600 * 1000L);
        assertFalse(PredictionEngine.isDictionaryLoaded());
        assertFalse(PredictionEngine.isInDictionary("ሰላሙ"));
        PredictionEngine.loadKalDictionary();
        assertTrue(PredictionEngine.isDictionaryLoaded());
        assertTrue(PredictionEngine.isInDictionary("ሰላም"));
    }

    @Test
    public void typingShowsTheWordQuotedThenItsMatches() {
        host.type("ሰ");
        // The search that ሰ started ends only after the next letter's.
        KalIMEKeyboard.SearchThread older = host.ime.new SearchThread();
        host.type("ላ");
        // This search for ሰ runs after ላ was typed, so its late result for the shorter prefix must
        // not replace the row; slot 0 shows the typed word in quotes and slot 1 the first match.
        older.search("ሰ");
        host.settle();
        List<String> row = host.predictRow();
        assertEquals("\"ሰላ\"", row.get(0));
        assertEquals("ሰላም", row.get(1));
    }

    @Test
    public void firstFormsFindTheOtherForms() {
        // ጤነ must match ጤና, whose last letter is another vowel form of the same consonant.
        assertTrue(PredictionEngine.searchMatch("ጤነ", null).contains("ጤና"));
    }

    @Test
    public void aCloseMatchReplacesTheTypedWordOnSpace() {
        // Slot 1 holds the match that completes እንዴ; space commits it in place of the partial
        // word.
        host.type("እንዴ");
        assertEquals("እንዴት", host.predictRow().get(1));
        host.tap("#32");
        assertEquals("እንዴት ", host.text());
    }

    @Test
    public void pickingASuggestionReplacesTheWordAndShowsTheWordsThatFollow() {
        host.type("ሰላ");
        // #p1 picks slot 1, committing the word plus a space; the row then lists words that follow
        // it, three of the five ሰላም has.
        host.tap("#p1");
        assertEquals("ሰላም ", host.text());
        assertEquals(Arrays.asList("ነህ", "ነሽ", "ናችሁ"), host.predictRow());

        // Text after the cursor stays after the picked word and its space.
        host.edit.setText(" ነው");
        // Cursor at 0 before " ነው": the pick inserts ሰላም and a space ahead of the old leading
        // space, leaving two spaces, and the cursor at 4, just after the inserted space.
        host.edit.setSelection(0);
        host.settle();
        host.type("ሰላ");
        host.tap("#p1");
        assertEquals("ሰላም  ነው", host.text());
        assertEquals(4, host.edit.getSelectionStart());
    }

    @Test
    public void theMoreKeyOpensTheRestOfTheSuggestions() {
        // One letter gives more matches than the row holds, so the more key shows ﹀; #30 opens the
        // panel, where #p3 picks the fourth suggestion.
        host.type("አ");
        List<String> all = host.view.getSuggestions();
        assertTrue(all.size() > 4);
        assertEquals("﹀", host.keyboard().moreKey.label.toString());
        host.tap("#30");
        assertTrue(host.isShowing("mMoreSuggestionWindow"));
        host.tap("#p3");
        assertEquals(all.get(3) + " ", host.text());
    }

    @Test
    public void holdingASuggestionOffersToAddOrDeleteIt() {
        host.type("ሰላ");
        // Holding the quoted typed word offers Add, and holding a dictionary word offers Delete;
        // the message button is a static field of KalKeyboardView, and the test reuses it after
        // the view is rebuilt.
        host.hold("#p0", 300);
        Button button = ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageButton");
        assertEquals("Add", button.getText().toString());
        button.performClick();
        assertTrue(PredictionEngine.isInDictionary("ሰላ"));

        host.hold("#p1", 300);
        assertEquals("Delete", button.getText().toString());
        String word = host.predictRow().get(1);
        button.performClick();
        assertFalse(PredictionEngine.isInDictionary(word));

        // The input view is made anew, as on a configuration change; the message of a word in
        // its more panel closes the panel.
        host.view = null;
        host.openText();
        host.type("አ");
        host.tap("#30");
        host.hold("#p3", 300);
        button.performClick();
        assertFalse(host.isShowing("mMoreSuggestionWindow"));
    }

    @Test
    public void anEmptiedEditorTeachesItsWordsAndTheirOrder() {
        // Clearing teaches: the unknown ሰሰ is added, ሰላም's use count becomes 1, and the pair makes
        // ሰሰ the first word suggested after ሰላም.
        host.type("ሰላም ሰሰ");
        host.clear();
        assertTrue(PredictionEngine.isInDictionary("ሰሰ"));
        assertEquals(1, PredictionEngine.findKal("ሰላም").getUsed());
        host.type("ሰላም ");
        assertEquals("ሰሰ", host.predictRow().get(0));
    }

    @Test
    public void anEditorEmptiedByDeletingTeachesNothing() {
        // Emptying the editor with two deletes must not count as clearing, so ሰሰ stays unknown.
        host.type("ሰሰ");
        host.tap("#-5");
        host.tap("#-5");
        assertFalse(PredictionEngine.isInDictionary("ሰሰ"));
    }
}
