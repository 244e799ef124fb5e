/*
 * An Android input method service that shows an on-screen keyboard, loaded from one of two fidel
 * XML layouts chosen by a preference flag, or a numeric layout for number, date and phone fields.
 * Keys reach onKey from the keyboard view and are sent to the handlers below, which commit
 * characters straight to the editor through the current InputConnection. After each edit,
 * updateCandidates reads the word before the cursor, shows it at once and starts a low-priority
 * SearchThread that queries PredictionEngine. The results come back to the main thread as
 * SHOW_PREDICTION messages on mHandler. A shared static group counter, bumped before each new
 * search, lets a thread drop results that a newer search has overtaken.
 */
package com.tordanex.kal;

import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the keyboard view as its action listener, so the view passes key codes, text and
 * swipes to this service.
 */
public class KalIMEKeyboard extends InputMethodService 
    implements KeyboardView.OnKeyboardActionListener {
    static final boolean DEBUG = false;
    /**
     * Message codes for mHandler: SHOW_PREDICTION carries a List of suggestions and APPEND_WORD
     * carries a String to commit.
     */
    static final int SHOW_PREDICTION = 10;
    static final int APPEND_WORD = 20;
    /**
     * Delay in milliseconds before a queued APPEND_WORD message commits its text after a deletion.
     */
    static final int APPEND_DELAY = 100;
    /**
     * Text held back from the editor as a composing region; commitTyped, word separators and
     * selection moves commit or clear it.
     */
    private StringBuilder mComposing = new StringBuilder();
    /**
     * mPredictionOn and mCompletionOn are recomputed for each field in onStartInput; mCompletionOn
     * is true only for auto-complete fields in fullscreen mode.
     */
    private boolean mPredictionOn, mCompletionOn, mCapsLock;
    private int mLastDisplayWidth;
    /**
     * mLastShiftTime holds the time of the last shift tap for caps-lock double taps; mMetaState is
     * the MetaKeyKeyListener state used for hardware keys.
     */
    private long mLastShiftTime, mMetaState;
    /**
     * mCurKeyboard is the keyboard chosen for the current field, either a fidel layout or
     * mNumKeyboard; the NUM key toggles the view between the two without changing this field.
     */
    private KalKeyboard mCurKeyboard, mNumKeyboard;
    /**
     * Cache of fidel keyboards keyed by layout resource id, so switching layouts reuses an
     * existing keyboard unless a rebuild is forced.
     */
    private Map<Integer,KalKeyboard> keyboardMap = new HashMap();
    private KalKeyboardView mInputView;
    /**
     * Last non-empty list passed to setSuggestions; commitSelection picks entries from it by
     * index.
     */
    private List<String> mSuggestions;
    private CompletionInfo[] mCompletions;
    private InputMethodManager mInputMethodManager;
    /**
     * Search generation shared by all SearchThreads. Each bump runs "if (g++ >= 10) g = 0", so the
     * value cycles 0 to 10: from 9 it becomes 10, and from 10 it becomes 0.
     */
    private static int currThreadGroup = 0;

    /**
     * One-shot background search. The group field is captured when the thread is constructed, so
     * callers bump currThreadGroup before creating it. Because search and searchFollow call
     * start(), each instance can be used only once.
     */
    class SearchThread extends Thread {
        private String typed = ""; private String prev = null;
        private int group = KalIMEKeyboard.currThreadGroup;
        public SearchThread() {
            setPriority(Thread.MIN_PRIORITY);
        }
        /**
         * A follow-on search runs when a previous word was given; otherwise a prefix search runs,
         * and an empty prefix does nothing.
         */
        public void run() {
            if (prev != null) followingSuggestions(prev, this);
            else if (typed.length() > 0) searchSuggesions(typed, this);
        }
        /**
         * False once a newer search has bumped the shared counter, which tells the search methods
         * not to post stale results.
         */
        public boolean isActiveGroup() {
            return group == KalIMEKeyboard.currThreadGroup;
        }
        public void search(String word) {
            typed = word;  prev = null;
            start();
        }
        public void searchFollow(String prev) {
            this.typed = ""; this.prev = prev;
            start();
        }
    }

    /**
     * Pref and PredictionEngine are set up here, before any field is started, because the input
     * and search paths below call into them.
     */
    @Override 
    public void onCreate() {
        super.onCreate();
        mInputMethodManager = (InputMethodManager) 
            getSystemService(INPUT_METHOD_SERVICE);
        Pref.init(getBaseContext());
        PredictionEngine.init(getBaseContext());
    }


    /**
     * On the first call, or when getMaxWidth changes, the fidel keyboard is rebuilt (create=true
     * replaces the cached one) and a new numeric keyboard is built. If the width is the same as
     * last time, the existing keyboards are kept.
     */
    @Override 
    public void onInitializeInterface() {
        if (mCurKeyboard != null) {
            int displayWidth = getMaxWidth();
            if (displayWidth == mLastDisplayWidth) return;
            mLastDisplayWidth = displayWidth;
        }
        mCurKeyboard = currentFidelKeyboard(true);
        mNumKeyboard = new KalKeyboard(this, R.xml.kbd_num);
    }

    // only for fidel keyboards: returns the appropriate keyboard
    private KalKeyboard currentFidelKeyboard(boolean create) {
        // Runs before mQwertyLayout is read, so the layout choice follows whatever this preference
        // load sets.
        KalKeyboardView.getSharedPreferences(getBaseContext());

        int resID = KalKeyboardView.mQwertyLayout ? 
            R.xml.kbd_fidel_qwerty : R.xml.kbd_fidel;

        KalKeyboard keyboard=keyboardMap.get(resID);
        // With create false, an existing keyboard for the layout is reused; with create true, a
        // fresh one replaces the cache entry.
        if (keyboard==null || create) {
            keyboard = new KalKeyboard(this, resID);
            keyboardMap.put(resID, keyboard);
        }
        return keyboard;
    }


    @Override 
    public View onCreateInputView() {
        // The view is inflated without a parent because the service attaches it.
        mInputView = (KalKeyboardView) getLayoutInflater().inflate(
                R.layout.input, null);
        mInputView.setOnKeyboardActionListener(this);
        // Resetting the last editor text here keeps onUpdateSelection from sending text seen
        // before this view existed to the dictionary.
        mLastEditorText = "";
        setKalKeyboard(mCurKeyboard);
        return mInputView;
    }

    /**
     * Does nothing until the input view exists; callers still set mCurKeyboard, so
     * onStartInputView applies it later.
     */
    private void setKalKeyboard(KalKeyboard nextKeyboard) {
        if (mInputView != null) {
            mInputView.setKeyboard(nextKeyboard);
        }
    }

    @Override 
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        // Reset our state.  We want to do this even if restarting, because
        // the underlying state of the text editor could have changed in any way
        mComposing.setLength(0);
        // Meta state is kept across a restart of the same field and cleared only for a new one.
        if (!restarting) mMetaState = 0;

        mPredictionOn = false;
        mCompletionOn = false;
        mCompletions = null;
        PredictionEngine.clearSearchCache();
        
        // Both branches pick the fidel keyboard without forcing a rebuild; only an existing view
        // also has its suggestions cleared.
        if (mInputView != null) {
            mCurKeyboard = currentFidelKeyboard(false);
            clearSuggestions();
        }
        else mCurKeyboard = currentFidelKeyboard(false);
        
        // We are now going to initialize our state based on the type of
        // text being edited.
        switch (attribute.inputType&InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                // We now look for a few special variations of text that will
                // modify our behavior.
                mPredictionOn = true;
                int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                        variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    // Do not display predictions / what the user is typing
                    // when they are entering a password
                    mPredictionOn = false;
                }

                if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS 
                        || variation == InputType.TYPE_TEXT_VARIATION_URI
                        || variation == InputType.TYPE_TEXT_VARIATION_FILTER) {
                    mPredictionOn = false;
                }

                // For auto-complete fields the editor supplies the candidates through
                // onDisplayCompletions, and they are used only in fullscreen mode.
                if ((attribute.inputType&InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)!=0) {
                    mPredictionOn = false;
                    mCompletionOn = isFullscreenMode();
                }
                break;

            // Number, date and phone fields use the numeric keyboard and keep prediction off. Any
            // other class keeps the fidel keyboard, with prediction off too.
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_DATETIME:
                // Handle numeric keyboard
                mCurKeyboard = mNumKeyboard;
                break;

            case InputType.TYPE_CLASS_PHONE:
                mCurKeyboard = mNumKeyboard;
                break;
        }
    }

    @Override 
    public void onFinishInput() {
        super.onFinishInput();
        // Clear current composing text and candidates.
        mComposing.setLength(0);
        // Clearing the last editor text means the next field's first empty-text update has nothing
        // to send to the dictionary.
        mLastEditorText = "";
        setCandidatesViewShown(false);
        if (mInputView != null) mInputView.closing();
    }

    @Override 
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        
        // Preferences are reloaded each time the view is shown. The switch in onStartInput may
        // have chosen the numeric keyboard, and that choice is applied here.
        KalKeyboardView.getSharedPreferences(getBaseContext());
        setKalKeyboard(mCurKeyboard);
        // Update the label on the enter key, depending on what the application
        // says it will do. This follows setKalKeyboard, which carries the label of the
        // keyboard that showed before.
        mCurKeyboard.setImeOptions(getResources(), attribute.imeOptions);
        mInputView.closing();
        // Shows candidates for any word already before the cursor when the view opens.
        updateCandidates();
    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {}
    
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        // Password fields count as empty, so their text is never stored in mLastEditorText or
        // learned.
        String allText = isPasswordInput(getCurrentInputEditorInfo()) ? "" : getAllText();
        // When the editor becomes empty without a backspace, for example after an app clears a
        // sent message, the earlier text is passed to the dictionary if it had more than one
        // character. Example: "abc" then a cleared field calls updateDictionary("abc"); deleting
        // the last character with backspace does not.
        if (!mBackspace && allText.length() == 0 && mLastEditorText.length() > 1) {
            PredictionEngine.updateDictionary(mLastEditorText);
            mLastEditorText = "";
        }
        mLastEditorText = allText;
        mBackspace = false;
        
        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if (mComposing.length() > 0 && (newSelStart != candidatesEnd
                || newSelEnd != candidatesEnd)) {
            mComposing.setLength(0);
            updateCandidates();
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.finishComposingText();
            }
        }
    }

    /**
     * Null info is treated as not a password. Text classes match three password variations and
     * number classes match one; every other class returns false.
     */
    private static boolean isPasswordInput(EditorInfo info) {
        if (info == null) return false;
        int cls = info.inputType & InputType.TYPE_MASK_CLASS;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        if (cls == InputType.TYPE_CLASS_TEXT) {
            return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        if (cls == InputType.TYPE_CLASS_NUMBER) {
            return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        }
        return false;
    }

    /**
     * Ignored unless completions are enabled. Null entries are skipped, and the array is kept so
     * pickSuggestionManually can commit a CompletionInfo by index.
     */
    @Override public void onDisplayCompletions(CompletionInfo[] completions) {
        if (!mCompletionOn) return;

        mCompletions = completions;
        if (completions == null) {
            setSuggestions(null, false, false);
        }
        else {
            List<String> stringList = new ArrayList<String>();
            for (int i=0; i<completions.length; i++) {
                CompletionInfo ci = completions[i];
                if (ci != null) stringList.add(ci.getText().toString());
            }
            setSuggestions(stringList, true, true);
        }
    }

    /**
     * Turns a hardware key into a character using the tracked meta state, and then clears one-shot
     * meta keys. A combining-accent flag is masked off, and the result may merge with the last
     * composing character as a dead-key pair, which replaces that character. Returns true only
     * when a character was produced and a connection exists.
     */
    private boolean translateKeyDown(int keyCode, KeyEvent event) {
        mMetaState = MetaKeyKeyListener.handleKeyDown(mMetaState,
                keyCode, event);
        int c = event.getUnicodeChar(MetaKeyKeyListener.getMetaState(mMetaState));
        mMetaState = MetaKeyKeyListener.adjustMetaAfterKeypress(mMetaState);
        InputConnection ic = getCurrentInputConnection();
        boolean res = false;
        if (c != 0 && ic != null) {
            if ((c & KeyCharacterMap.COMBINING_ACCENT) != 0) {
                c = c & KeyCharacterMap.COMBINING_ACCENT_MASK;
            }
            if (mComposing.length() > 0) {
                char accent = mComposing.charAt(mComposing.length() - 1);
                int composed = KeyEvent.getDeadChar(accent, c);

                if (composed != 0) {
                    c = composed;
                    mComposing.setLength(mComposing.length()-1);
                }
            }

            onKey(c, null);
            res = true;
        }
        return res;
    }

    private void commitTyped(InputConnection inputConnection) {
        if (inputConnection != null && mComposing.length() > 0) {
            inputConnection.commitText(mComposing, mComposing.length());
            mComposing.setLength(0);
            updateCandidates();
        }
    }

    private boolean isAlphabet(int code) {
        return Character.isLetter(code);
    }

    private boolean isDigit(int code) {
        return Character.isDigit(code);
    }
    
    /**
     * Sends a press and a release of the key code to the editor.
     */
    private void keyDownUp(int keyEventCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
        }
    }

    /**
     * Newline goes out as an Enter key event, and digits as their key codes: '7' becomes KEYCODE_0
     * + 7. Any other code is committed as a single char.
     */
    private void sendKey(int keyCode) {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                if (keyCode >= '0' && keyCode <= '9') {
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) 
                        ic.commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    @Override 
    public void onKey(int primaryCode, int[] keyCodes) {
        // Any key press clears the backspace flag, so the next empty-text update is treated as a
        // normal edit.
        mBackspace = false;
        // Word separators are checked before every special key code, so a separator code takes
        // that path first.
        if (PredictionEngine.isWordSeparator(primaryCode)) {
            handleWordSeparator(primaryCode);
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace(false);
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            handleClose();
        } else if (primaryCode == KalKeyboard.KEYCODE_NEXTKBD) {
            handleLanguageSwitch();
        } else if (primaryCode == KalKeyboard.KEYCODE_SETTINGS) {
            Intent i = new Intent(this, SettingsActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (primaryCode == KalKeyboard.KEYCODE_NUM && mInputView != null) {
            commitTyped(getCurrentInputConnection());
            Keyboard current = mInputView.getKeyboard();
            if (current == mNumKeyboard) setKalKeyboard(mCurKeyboard);
            else setKalKeyboard(mNumKeyboard);
        }
        else {
            handleCharacter(primaryCode, keyCodes);
        }
    }

    @Override 
    public void onText(CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // The batch edit makes the editor see the composing commit and the new text as one change.
        ic.beginBatchEdit();
        if (mComposing.length() > 0) {
            commitTyped(ic);
        }
        ic.commitText(text, 1);
        ic.endBatchEdit();
    }

    /**
     * Runs on the search thread. A one-letter prefix means a new word has begun, so the search
     * cache is reset. Only the first 8 characters are searched ("abcdefghij" searches "abcdefgh"),
     * but the full typed word is put first in quotes. Results are posted to the main thread only
     * if no newer search has started.
     */
    private void searchSuggesions(String typed, SearchThread t) {
        if (typed.length()==1) PredictionEngine.clearSearchCache();

        String searchText = typed;
        if (searchText.length() > 8) searchText = searchText.substring(0, 8);
        List<String> pwords = prevWords();
        List<String> list = new ArrayList(PredictionEngine.searchMatch(searchText, pwords));
        if (t.isActiveGroup()) {
            list.add(0, "\""+typed+"\"");
            mHandler.sendMessage(mHandler.obtainMessage(
                        SHOW_PREDICTION, list));
        }
    }

    /**
     * Posts words that may follow prev, unless a newer search has made this thread stale.
     */
    private void followingSuggestions(String prev, SearchThread t) {
        List<String> list = PredictionEngine.wordsFollowing(prev);
        if (t.isActiveGroup())
            mHandler.sendMessage(
                    mHandler.obtainMessage(SHOW_PREDICTION, list));
    }

    public void searchFollowing() {
        // The bump comes before the thread is built so that any search still running becomes
        // stale. No thread starts when there is no previous word.
        if (currThreadGroup++>=10) currThreadGroup = 0;
        String pword = prevWord();
        if (pword.length() > 0) {
            new SearchThread().searchFollow(pword);
        }
    }

    /**
     * When completions are on, the editor supplies candidates and nothing happens here. Otherwise
     * the quoted typed word is shown at once, and the async search later replaces it with the
     * fuller list.
     */
    private void updateCandidates() {
        if (!mCompletionOn) {
            String typed = lastWord();
            if (typed.length() > 0) {
                List<String> list = new ArrayList();
                list.add(0, "\""+typed+"\"");
                showPrediction(list);
                // The bump makes searches for an older prefix stale before the new one starts.
                if (currThreadGroup++>=10) currThreadGroup = 0;
                new SearchThread().search(typed);
            }
            else clearSuggestions();
        }
    }

    private void clearSuggestions() {
        setSuggestions(null, false, false); 
        if (mInputView != null) mInputView.setSuggestions(null);
    }

    /**
     * Sets the view's close-match flags from the rate of the typed word joined with the second
     * entry. The threshold is twice the word length, with a one-letter word counted as 3. Example:
     * "ab" gives threshold 4, so a rate of 5 sets mCloseMatch, and a rate of 6 also sets
     * mSpaceCloseMatch when that is not stopped and "ab" is not in the dictionary. The flags are
     * only ever set to true here.
     */
    private void showPrediction(List<String> list) {
        if (list.size() > 1) {
            String first = list.get(0);
            first = KalKeyboardView.trimQuote(first);
            String wordstr = first+list.get(1);
            int rate = PredictionEngine.wordRate(wordstr);
            int len = first.length(); if (len==1) len = 3;
            len *= 2;
            if (rate>len) {
                mInputView.mCloseMatch = true;
                if (!mInputView.mStopSpaceCloseMatch && rate>len+1 && 
                    !PredictionEngine.isInDictionary(first))
                    mInputView.mSpaceCloseMatch = true;
            }
        }
        setSuggestions(list, true, true);
        mInputView.setSuggestions(list);
    }

    /**
     * A non-empty list is stored and shown. A null or empty list leaves mSuggestions as it was and
     * shows the candidates view only while the extract view is visible.
     */
    public void setSuggestions(List<String> suggestions, boolean completions,
            boolean typedWordValid) {
        if (suggestions != null && suggestions.size()>0) {
            mSuggestions = suggestions;
            setCandidatesViewShown(true);
        } else if (isExtractViewShown()) {
            setCandidatesViewShown(true);
        }
    }

    /**
     * Bound to the main looper, so search results and delayed appends touch the view and the
     * editor on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PREDICTION:
                List<String> list = (List<String>)msg.obj;
                showPrediction(list);
                break;
            case APPEND_WORD:
                String last = (String) msg.obj;
                appendWord(last);
                break;
            }
        }
    };

    /**
     * Set by backspace and read by onUpdateSelection, so emptying a field with backspace does not
     * feed the dictionary.
     */
    private boolean mBackspace = false;
    public void handleBackspace(boolean repeat) {
        mBackspace = true;
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        // Repeated deletes only clear the strip and start no search. A single delete bumps the
        // generation so searches for the longer prefix go stale, then searches again for the
        // shortened word.
        if (repeat) {
            clearSuggestions();
            ic.deleteSurroundingText(1, 0);
        }
        else {
            ic.deleteSurroundingText(1, 0);
            if (currThreadGroup++>=10) currThreadGroup = 0;
            updateCandidates();
        }
    }

    /**
     * Runs from an APPEND_WORD message: commits the word, refreshes candidates, and has the view
     * open the set for the new last character.
     */
    private void appendWord(String word) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.commitText(word, word.length());
            updateCandidates();
            mInputView.openSetForLastChar();
        }
    }

    private void replaceLastWord() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            char lastc = lastChar();
            // '0' is lastChar's no-text sentinel, so a real '0' before the cursor is also skipped.
            // The word is deleted now and committed again after APPEND_DELAY through the handler.
            if (lastc!='0' && PredictionEngine.isFidel(lastc)) {
                String last = lastWord();
                ic.deleteSurroundingText(last.length(), 0);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(
                            APPEND_WORD, last), APPEND_DELAY);
            }
        }
    }

    /**
     * Returns '0' when there is no connection or no text before the cursor, so callers compare
     * against '0'.
     */
    public char lastChar() {
        InputConnection ic = getCurrentInputConnection();
        char c = '0';
        if (ic == null) return c;
        CharSequence cs = ic.getTextBeforeCursor(1, 0);
        if (cs!=null && cs.length()>0) return cs.charAt(0);
        return c;
    }

    private boolean replaceLastChar(char c) {
        boolean res = false;
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            char lastc = lastChar();
            // A swap happens only when the two characters differ, at least one is a starter, and
            // both are in the same family. The old character is taken from the composing text if
            // there is any, otherwise from the editor, and the new one is committed after
            // APPEND_DELAY. Returns true when the swap was queued.
            if (lastc!='0' && c != lastc && 
                (PredictionEngine.isStarterFidel(lastc) ||
                PredictionEngine.isStarterFidel(c)) &&
                PredictionEngine.isSameFidelFamily(lastc, c)) {
                    int composingLen = mComposing.length();
                    if (composingLen > 1) {
                        mComposing.delete(composingLen-1, composingLen);
                        ic.setComposingText(mComposing, 1);
                    } else if (composingLen == 1) {
                        mComposing.setLength(0);
                        ic.commitText("", 0);
                    } else {
                        ic.deleteSurroundingText(1, 0);
                    }
                    String last = String.valueOf(c);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(
                                APPEND_WORD, last), APPEND_DELAY);
                    res = true;
            }
        }
        return res;
    }

    // handles a word separator key
    private void handleWordSeparator(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        char c = (char) primaryCode;
        char lastc = lastChar();
        // A space before punctuation is removed, so "word " plus "," gives "word," and the space
        // committed below yields "word, ".
        if (lastc==' ' && PredictionEngine.isPunctuation(c))
            ic.deleteSurroundingText(1, 0);

        // Newline goes out as an Enter key event instead of a committed character.
        if (primaryCode == '\n') sendKey(primaryCode);
        else {
            // This separator gets a space committed before it.
            if (c == '\u1361') commitText(' ');
            commitText(primaryCode);    //default action 

            if (PredictionEngine.isPunctuation(c)) 
                commitText(' ');
        }

        // A separator ends the word, so any composing text is flushed and the suggestion strip is
        // cleared.
        ic.commitText(mComposing, mComposing.length());
        mComposing.setLength(0);
        clearSuggestions();
    }

    private void handleCharacter(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        char inserted = (char) primaryCode;

        if (mPredictionOn) { //replacing on prediction mode
            //check for possible replacements
            char lastc = lastChar();
            // On a row-insert keyboard, a non-starter typed right after a starter of the same
            // family replaces that starter instead of following it.
            if (mCurKeyboard.isRowInsertKeyboard() && lastc!='0' && 
                inserted!=lastc && PredictionEngine.isStarterFidel(lastc) &&
                !PredictionEngine.isStarterFidel(inserted) && 
                PredictionEngine.isSameFidelFamily(lastc, inserted)) {
                ic.deleteSurroundingText(1, 0);
            }
            ic.commitText(String.valueOf(inserted), 1);
            updateCandidates(); 
        }
        else {
            // Outside prediction mode the character is committed with no candidate search.
            ic.commitText(String.valueOf(inserted), 1);
        }
    }

    private void handleClose() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // Composing text is committed before the window hides so it is not lost.
        commitTyped(ic);
        requestHideSelf(0);
        mInputView.closing();
    }

    private void commitText(int primaryCode) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.commitText(String.valueOf((char) primaryCode), 1);
    }

    /**
     * Commits the suggestion at index with a trailing space, then resets composing and refreshes
     * candidates; an index past the end does nothing.
     */
    private void commitSelection(InputConnection inputConnection, int index) {
        if (mSuggestions != null && mSuggestions.size() > index) {
            String selected = mSuggestions.get(index);
            inputConnection.commitText(selected+" ", 1);
            mComposing.setLength(0);
            updateCandidates();
        }
    }

    /**
     * Returns the IME window's token, or null when the dialog or its window is absent.
     */
    private IBinder getToken() {
        final Dialog dialog = getWindow();
        if (dialog == null) return null;
        final Window window = dialog.getWindow();
        if (window == null) return null;
        return window.getAttributes().token;
    }

    private void handleLanguageSwitch() {
        // With false, switching is not limited to this service's own subtypes.
        mInputMethodManager.switchToNextInputMethod(getToken(), false);
    }

    public void showInputMethodPicker() {
        mInputMethodManager.showInputMethodPicker();
    }

    public void onPress(int primaryCode) {
    }

    public void onRelease(int primaryCode) {
    }

    // Implementation of KeyboardViewListener
    public void swipeLeft() {
        handleBackspace(false);
    }
    public void swipeRight() {
        if (mCompletionOn) pickDefaultCandidate();
    }
    public void swipeDown() { handleClose(); }
    public void swipeUp() {
    }
    
    /**
     * Two calls within 800 ms toggle caps lock. Resetting the time to 0 makes a third tap start a
     * new pair.
     */
    private void checkToggleCapsLock() {
        long now = System.currentTimeMillis();
        if (mLastShiftTime + 800 > now) {
            mCapsLock = !mCapsLock;
            mLastShiftTime = 0;
        } else {
            mLastShiftTime = now;
        }
    }

    /**
     * Collects characters back from the cursor until a word separator, looking at no more than 20
     * characters: "hello wor" gives "wor". An empty word clears the stop flag and the search
     * cache, so the next word starts fresh.
     */
    public String lastWord() {
        String s = "";
        String text = getBeforeText(20);
        if (text==null || text.length()==0) return s;

        for (int i=text.length()-1;i>=0;i--) {
            char c = text.charAt(i);
            if (PredictionEngine.isWordSeparator(c)) break;
            s = c+s;
        }

        if (mInputView!=null && s.length()==0) {
            mInputView.mStopSpaceCloseMatch = false;
            PredictionEngine.clearSearchCache();
        }
        return s;
    }

    public String prevWord() {
        String s = "";
        String text = getBeforeText(20);
        // The previous word counts only when the cursor follows exactly one space after a
        // non-punctuation character, and at least 3 characters are before the cursor: "ab "
        // qualifies, but "ab  " and "ab, " do not.
        if (text==null || text.length()<3) return s;

        int len = text.length();
        char lastc = text.charAt(len-1), prevc = text.charAt(len-2);
        if (lastc != ' ' || prevc==' ' || 
            PredictionEngine.isPunctuation(prevc)) return s;

        List<String> prevs = prevWords();
        if (prevs.size()>0) s = prevs.get(0);
        return s;
    }

    /**
     * Splits up to 50 characters before the cursor; prevWord takes entry 0 of this reversed split.
     */
    public List<String> prevWords() {
        String text = getBeforeText(50);
        return PredictionEngine.splitTextReversed(text);
    }

    // text to the left of cursor
    public String getBeforeText(int num) {
        String text = "";
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return text;
        CharSequence cs = ic.getTextBeforeCursor(num, 0);
        if (cs!=null && cs.length()>0) text = cs.toString();
        return text;
    }

    private String mLastEditorText = "";
    // get all text before and after cursor
    public String getAllText() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return "";
        CharSequence cs1 = ic.getTextBeforeCursor(9999, 0);
        CharSequence cs2 = ic.getTextAfterCursor(9999, 0);

        String t1 = cs1!=null ? cs1.toString() : "";
        String t2 = cs2!=null ? cs2.toString() : "";
        return t1+t2;
    }

    // replaces the last word with the picked one
    public void pickSuggestionManually(String picked) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null || picked==null || picked.length()==0) return;
        String last = lastWord();
        ic.deleteSurroundingText(last.length(), 0);
        ic.commitText(picked+" ", 1);
        updateCandidates();
    }

    public void pickDefaultCandidate() {
        pickSuggestionManually(0);
    }

    public void pickSuggestionManually(int index) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;

        // Editor completions take priority when enabled and the index is in range. Otherwise the
        // stored suggestion is committed, and if there is none, the composing text is.
        if (mCompletionOn && mCompletions != null && index>=0 
                && index < mCompletions.length) {
            CompletionInfo ci = mCompletions[index];
            ic.commitCompletion(ci);
        } else {
            if (mSuggestions != null && mSuggestions.size() > index) 
                commitSelection(ic, index);
            else if (mComposing.length() > 0) commitTyped(ic);
        }
    }

}
