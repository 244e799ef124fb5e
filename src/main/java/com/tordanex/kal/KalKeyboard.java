/*
 * Turns keyboard layout XML into keys of its own Key subclass, and indexes them by row, by label
 * and by role: enter, space, prediction, mode change and language switch. Each key's codes array
 * holds more than a key code: slot 0 is the code, slot 1 a key type, slot 2 an on/off flag and
 * slot 3 an active flag, and the static helpers read these slots. On row-insert layouts,
 * openSetRow fills the hidden row above a pressed key with that key's popup characters, placed by
 * leftOffset and popIndex. calcTotalHeight then moves every row, and the overridden getHeight
 * reports the new total; closeSetRow collapses the row again. Static per-theme colour tables are
 * filled once by loadTheme, and the window height is measured once and shared by all instances.
 */
package com.tordanex.kal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The keys, rows and label index are built while the superclass constructor parses the layout, so
 * every other method depends on that parse having run.
 */
public class KalKeyboard extends Keyboard {

    /**
     * changeKeyboard uses the ordinal as an index into R.array.key_group, so the order of these
     * constants must match that array.
     */
    public enum Mode {
        FIDEL, NUM
    }

    /**
     * Stored in codes[0] of prediction keys; they count as prediction keys only when codes[1] also
     * holds KEYTYPE_PRIDICT.
     */
    public static final int KEYCODE_PRIDICT_FIRST = 0;
    public static final int KEYCODE_PRIDICT_CENTER = 1;
    public static final int KEYCODE_MORE_PRIDICT = 30;
    public static final int KEYCODE_FOURPOINT = 4962;

    public static final int KEYCODE_DOWNKB = -3;
    public static final int KEYCODE_NUM = -21;
    public static final int KEYCODE_SETTINGS = -22;
    public static final int KEYCODE_NEXTKBD = -23;

    public static final int KEYCODE_SPACE = 32;
    public static final int KEYCODE_DELETE = -5;
    public static final int KEYCODE_RETURN = 10;

    /**
     * Key types are stored in codes[1]. Type 0 marks an ordinary character key, and only those
     * keys are relabelled by changeKeyboard and indexed by label.
     */
    public static final int KEYTYPE_KEY = 0;
    public static final int KEYTYPE_PRIDICT = 2;
    public static final int KEYTYPE_MOD3 = 3;
    public static final int KEYTYPE_MOD4 = 4;
    public static final int KEYTYPE_MOD5 = 5;
    public static final int KEYTYPE_MSG = 6;
    public static final int KEYTYPE_SET = 11;

    /**
     * Indexed by theme number, from 0 to Pref.mThemeCount - 1. They are static, so every keyboard
     * instance sees the colours filled by the first loadTheme call.
     */
    static int[] mKeyboardColor = new int[Pref.mThemeCount];
    static int[] mKeyColorList = new int[Pref.mThemeCount];
    static int[] mKeyTextColorList = new int[Pref.mThemeCount];
    static int[] mModkeyColor = new int[Pref.mThemeCount];
    static int[] mModkeyTextColor = new int[Pref.mThemeCount];
    static int[] mSpacekeyColor = new int[Pref.mThemeCount];
    static int[] mSpacekeyTextColor = new int[Pref.mThemeCount];
    static int[] mHighlightKeyColor = new int[Pref.mThemeCount];
    static int[] mHighlightTextColor = new int[Pref.mThemeCount];
    static int[] mPopupKeyColor = new int[Pref.mThemeCount];
    static int[] mPopupTextColor = new int[Pref.mThemeCount];
    static int[] mPredictTextColor = new int[Pref.mThemeCount];


    /**
     * Layout resource id that the is*Keyboard checks compare against.
     */
    private int mResID;
    private Context mContext;
    private KalKeyboard.Key mModeChangeKey;
    private KalKeyboard.Key mLanguageSwitchKey;
    /**
     * Second keys parsed from the same XML element. They keep the original width, x and icons so
     * that setLanguageSwitchKeyVisibility can restore them after the live keys were changed.
     */
    private KalKeyboard.Key mSavedModeChangeKey;
    private KalKeyboard.Key mSavedLanguageSwitchKey;
    /**
     * Key whose popup characters currently fill the set row; null when no row is open.
     */
    private KalKeyboard.Key mLastOpenKey;
    private List<KalKeyboard.Key> mKeys;
    /**
     * Rows in the order their first key was parsed, which is top to bottom; indexes into this list
     * are the row indexes used everywhere else.
     */
    private List<Keyboard.Row> mRows;
    private Map<Keyboard.Row, ArrayList<KalKeyboard.Key>> mRowKeys;
    /**
     * Maps a label to a type-0 key. A later key with the same label replaces the earlier one.
     */
    private Map<String, KalKeyboard.Key> mLabelKey;
    private static final int NOT_A_KEY = -1;
    /**
     * Role keys found during parsing; each stays null if the layout has no such key.
     */
    KalKeyboard.Key enterKey;
    KalKeyboard.Key spaceKey;
    KalKeyboard.Key moreKey;
    KalKeyboard.Key predictFirstKey;
    KalKeyboard.Key predictCenterKey;

    public KalKeyboard.Mode mMode = null;
    /**
     * Fraction of the window height used for winRatioKeyHeight; for a 1920-pixel window it gives
     * (int) 100.6 = 100.
     */
    private static final float mHeightRatio = 0.0524F;
    public static Boolean themeLoaded = false;
    /**
     * -1 means not measured yet. The full constructor fills it once from the default display, and
     * later keyboards reuse it.
     */
    public static float mWindowHeight = -1;
    /**
     * Static, so each full-constructor call overwrites both values for all instances.
     */
    private static int minKeyHeight;
    private static int winRatioKeyHeight;
    /**
     * 0 means no height has been computed yet, so getHeight falls back to the superclass height.
     * Opening or closing a set row stores the recalculated total here.
     */
    private int mNewHeight = 0;
    /**
     * Row that openSetRow last filled. It starts at 2 and is -1 after closeSetRow(int) closes a
     * valid row.
     */
    private int mLastSetRowIndex = 2;
    /**
     * Superclass height, captured on the first getHeight call while mNewHeight is still 0.
     */
    private int mBaseHeight = 0;


    /**
     * The superclass constructor parses the XML and calls createKeyFromXml before the assignments
     * below run, so mResID and mContext are still unset during parsing.
     */
    public KalKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
        mResID = xmlLayoutResId;
        mContext = context;
        mMode = Mode.FIDEL;
        if (mWindowHeight == -1) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            mWindowHeight = size.y;
        }
        minKeyHeight = (int) mContext.getResources().getDimension(R.dimen.key_height);
        winRatioKeyHeight = (int) (mHeightRatio * mWindowHeight);

    }

    /**
     * Used for keyboards built from a character template. It does not measure the window or set
     * the static key heights, so those keep the values from earlier full-constructor calls.
     */
    public KalKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
        mResID = layoutTemplateResId;
        mContext = context;
        mMode = Mode.FIDEL;
    }


    @Override
    protected KalKeyboard.Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        KalKeyboard.Key key = new KalKeyboard.Key(res, parent, x, y, parser);
        if (key.isReturnKey())
            enterKey = key;
        else if (key.isSpaceKey())
            spaceKey = key;
        else if (key.isPredictMoreKey())
            moreKey = key;
        else if (key.isPredictFirstKey()) {
            predictFirstKey = key;
        } else if (key.isPredictCenterKey())
            predictCenterKey = key;
        else if (key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
            mModeChangeKey = key;
            mSavedModeChangeKey = new KalKeyboard.Key(res, parent, x, y, parser);
        } else if (key.codes[0] == KEYCODE_NEXTKBD) {
            mLanguageSwitchKey = key;
            mSavedLanguageSwitchKey = new KalKeyboard.Key(res, parent, x, y, parser);
        }

        // The collections are created lazily because this method runs inside the superclass
        // constructor, before this class's field initializers. An initializer would replace the
        // lists built here.
        if (mKeys == null)
            mKeys = new ArrayList<KalKeyboard.Key>();

        if (mRows == null)
            mRows = new ArrayList<Keyboard.Row>();
        // The check keeps one entry per row, even though the method is called once per key.
        if (!mRows.contains(parent))
            mRows.add(parent);

        if (mRowKeys == null)
            mRowKeys = new HashMap<Keyboard.Row, ArrayList<KalKeyboard.Key>>();

        if (mLabelKey == null)
            mLabelKey = new HashMap<String, KalKeyboard.Key>();

        // Each row's key list stays in parse order, which is left to right; openSetRow lays keys
        // out in this order.
        ArrayList<KalKeyboard.Key> keys = mRowKeys.get(parent);
        if (keys == null) {
            keys = new ArrayList<KalKeyboard.Key>();
            mRowKeys.put(parent, keys);
        }
        keys.add(key);
        mKeys.add(key);
        String s = "";
        if (key.label != null)
            s = key.label.toString();
        // codes[1] is read with no length check, so every key in these layouts must define at
        // least two codes. Only type-0 keys with a non-empty label go into the label index.
        if ((key.codes[1] == 0) && (s.length() > 0))
            mLabelKey.put(s, key);

        return key;
    }


    /**
     * Both the mode-change key and the language-switch key must exist in the layout. Hiding gives
     * the switch key's width to the mode-change key; for example, widths 100 and 80 become 180 and
     * 0. Showing copies back the saved widths, the saved mode-change x and the saved icons.
     */
    void setLanguageSwitchKeyVisibility(boolean visible) {
        if (visible) {
            mModeChangeKey.width = mSavedModeChangeKey.width;
            mModeChangeKey.x = mSavedModeChangeKey.x;

            mLanguageSwitchKey.width = mSavedLanguageSwitchKey.width;
            mLanguageSwitchKey.icon = mSavedLanguageSwitchKey.icon;
            mLanguageSwitchKey.iconPreview = mSavedLanguageSwitchKey.iconPreview;
        } else {
            mModeChangeKey.width = mSavedModeChangeKey.width
                    + mSavedLanguageSwitchKey.width;
            mLanguageSwitchKey.width = 0;
            mLanguageSwitchKey.icon = null;
            mLanguageSwitchKey.iconPreview = null;
        }
    }

    //==============================================================

    @Override
    public int getHeight() {
        // mBaseHeight is taken only on the first call. After that, the stored value set by
        // openSetRow or closeSetRow is returned, so the view sees the height with the inserted row
        // open or closed.
        if (mNewHeight == 0) {
            mBaseHeight = super.getHeight();
        }
        mNewHeight = (mNewHeight == 0) ? super.getHeight() : mNewHeight;
        return mNewHeight;
    }

    //==============================================================
    final boolean openSetRow(KalKeyboard.Key key) {
        boolean ret = false;
        boolean ret0 = false;
        boolean ret1 = false;
        if ((mMode == Mode.FIDEL) && (isRowInsertKeyboard())) {
            Keyboard.Row keyrow = key.row();
            int ix = mRows.indexOf(keyrow);
            if (key != mLastOpenKey) {
                // The offset must be computed before closing, because it only reads the key and
                // the row geometry.
                int x_off = leftOffset(key);
                ret0 = closeSetRow(mLastSetRowIndex);
                ret1 = openSetRow(ix - 1, key.popupCharacters, x_off);
                if (mLastOpenKey != null) {
                    mLastOpenKey.codes[1] = KalKeyboard.KEYTYPE_KEY;
                    mLastOpenKey = null;
                }
                // The key is marked on (codes[2] = 1) only when its row was filled, so a key on
                // the top row, whose index minus 1 is negative, never becomes the open key.
                if (ret1) {
                    mLastOpenKey = key;
                    mLastOpenKey.on();
                }
            }

            if (ret0 || ret1)
                ret = true;
        }
        return ret;
    }


    /**
     * The row's height is restored from key_height and its keys are laid left to right from x_off.
     * For example, with x_off 40, width 90 and gap 10 the keys get x = 40, 140 and 240. The first
     * s.length() keys take one character each as label and code; extra keys keep their cleared
     * values, and extra characters are ignored. s must not be null.
     */
    final boolean openSetRow(int ix, CharSequence s, int x_off) {
        boolean ret = false;
        if (isRowInsertKeyboard()) {
            if ((ix >= 0) && (ix < mRows.size())) {
                int hgt = (int) mContext.getResources().getDimension(R.dimen.key_height);
                int vgap = getVerticalGap();
                Keyboard.Row setrow = mRows.get(ix);
                setrow.defaultHeight = hgt;
                setrow.verticalGap = vgap;
                int x = x_off;
                int l = mRowKeys.get(setrow).size();
                for (int sx = 0; sx < l; sx++) {
                    KalKeyboard.Key setrkey = mRowKeys.get(setrow).get(sx);
                    setrkey.height = hgt;
                    setrkey.x = x;
                    x = x + setrkey.width + setrkey.gap;
                    // Every key in the row gets type SET, including keys left without a character,
                    // so isSetKey holds for the whole row.
                    setrkey.codes[1] = KalKeyboard.KEYTYPE_SET;
                    if (sx < s.length()) {
                        char c = s.charAt(sx);
                        setrkey.label = String.valueOf(c);
                        setrkey.codes[0] = c;
                    }
                }
                mNewHeight = calcTotalHeight();
                ret = true;

            }
            // Stored even when ix is out of range; closeSetRow(int) then does nothing for that
            // index.
            mLastSetRowIndex = ix;
        }
        return ret;
    }

    /**
     * Collapses the row to zero height and clears each key's label and code. A row that is already
     * at zero height returns false at once, leaving mLastSetRowIndex and mLastOpenKey unchanged.
     */
    private final boolean closeSetRow(int ix) {
        boolean ret = false;
        if (isRowInsertKeyboard()) {
            if ((ix >= 0) && (ix < mRows.size())) {
                Keyboard.Row setrow = mRows.get(ix);
                int l = mRowKeys.get(setrow).size();
                if (setrow.defaultHeight == 0) {
                    return false;
                }
                setrow.defaultHeight = 0;
                for (int sx = 0; sx < l; sx++) {
                    KalKeyboard.Key setrkey = mRowKeys.get(setrow).get(sx);
                    setrkey.height = 0;
                    setrkey.label = "";
                    setrkey.codes[0] = 0;
                    setrkey.codes[1] = KalKeyboard.KEYTYPE_SET;
                }
                mNewHeight = calcTotalHeight();
                ret = true;
            }
            // Reached even for an out-of-range index, so the open key is turned off (codes[2] = 0)
            // and forgotten either way.
            mLastSetRowIndex = NOT_A_KEY;
            if (mLastOpenKey != null)
                mLastOpenKey.off();
            mLastOpenKey = null;
        }
        return ret;
    }

    /**
     * Closes whatever row is open, then restores row 2 to key_height and makes it the current set
     * row again. Only that row's height is set here; its keys keep the heights and labels
     * closeSetRow(int) left them. Returns true on any row-insert layout.
     */
    final boolean closeSetRow() {
        boolean ret = false;
        if (isRowInsertKeyboard()) {
            ret = closeSetRow(mLastSetRowIndex);
            if ((mRows != null) && (mRows.size() > 2)) {
                Keyboard.Row setrow = mRows.get(2);
                int hgt = (int) mContext.getResources().getDimension(R.dimen.key_height);
                setrow.defaultHeight = hgt;
                mNewHeight = calcTotalHeight();
            }
            mLastSetRowIndex = 2;
            ret = true;
        }
        return ret;
    }


    /**
     * Sums row heights plus the vertical gap of each row after the first, and gives every key the
     * running y of its row. For example, rows of height 0, 50 and 50 with gap 5 give key y values
     * 0, 5 and 60 and a total of 100 + 10 = 110. The gap of a collapsed row still counts.
     */
    final int calcTotalHeight() {
        int hgt = 0;
        int y = 0;
        int nr = mRows.size();
        int vgap = 0;
        Keyboard.Row setrow;
        KalKeyboard.Key setrkey;
        for (int sx = 0; sx < nr; sx++) {
            setrow = mRows.get(sx);
            int l = mRowKeys.get(setrow).size();
            if (sx > 0)
                vgap = vgap + setrow.verticalGap;
            hgt = hgt + setrow.defaultHeight;
            for (int sk = 0; sk < l; sk++) {
                setrkey = mRowKeys.get(setrow).get(sk);
                setrkey.y = y;
            }
            y = y + setrow.defaultHeight + setrow.verticalGap;
        }
        hgt = hgt + vgap;
        return hgt;
    }


    //==============================================================================

    public int leftOffset(KalKeyboard.Key key) {
        int left = 0;
        if ((key != null) && (key.popupCharacters.length() > 0)) {
            Keyboard.Row keyrow = key.row();
            int ix = mRows.indexOf(keyrow);
            if (ix - 1 >= 0) {
                int pi = popIndex(key);
                int ge = getHorizontalGap();
                int leftwidth = pi * (key.width + ge);
                left = key.x - leftwidth - ge / 4;
            }
        }
        return left;
    }

    /**
     * Picks which popup slot lines up with the key. It counts how many key-width slots fit left of
     * the key (l2) and right of it (s2) inside the minimum width, less 3-pixel margins. With width
     * 1080, key.x 500, key width 90 and gap 10: pw = 1074, l0 = 487, s0 = 487, l2 = s2 = 4. With 8
     * characters this gives index 7 - 4 = 3; neither correction applies and 3 < 8.
     */
    public int popIndex(KalKeyboard.Key key) {
        int px = 3;
        int pw = getMinWidth();
        pw = pw - px - 3;
        int bw = key.width;
        int ge = getHorizontalGap();
        int l = key.popupCharacters.length();

        int l0 = key.x;
        l0 = l0 - px - ge;
        int s0 = pw - l0 - bw - ge;

        int l2 = l0 / (ge + bw);
        int s2 = s0 / (ge + bw);

        int index;
        // With fewer slots on the left, the slot index equals the left count. Otherwise it is
        // counted back from the end of a 7- or 8-character row, so the row still fits on the
        // right.
        if (l2 < s2) index = l2;
        else {
            if (l == 8) {
                index = 7 - s2;
            } else {
                index = 6 - s2;
            }
        }

        // Moves the index one step left when the left slots, plus one gap, reach past the key's
        // start. Moves it one step right when the right slots reach past the room on the right.
        // The result is then capped at the last character.
        int sl = (ge + bw) * l2 + ge;
        if ((index > 0) && (sl >= l0)) index = index - 1;
        int ss = (ge + bw) * s2 + ge;
        if ((l2 >= s2) && (s0 > 0) && (ss >= s0))
            index = index + 1;
        if (index >= l)
            index = l - 1;
        return index;

    }

    /**
     * The flag IME_FLAG_NO_ENTER_ACTION is kept in the mask, so any options with it set match no
     * action case and get the return icon. The search and default cases set the icon but leave
     * iconPreview as it was. Does nothing if the layout has no enter key.
     */
    void setImeOptions(Resources res, int options) {
        if (enterKey != null) {
            switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                case EditorInfo.IME_ACTION_GO:
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_go_key);
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_next_key);
                    break;
                case EditorInfo.IME_ACTION_SEARCH:
                    enterKey.icon = ResourcesCompat.getDrawable(res, R.drawable.sym_keyboard_search, null);
                    enterKey.label = null;
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    enterKey.iconPreview = null;
                    enterKey.icon = null;
                    enterKey.label = res.getText(R.string.label_send_key);
                    break;
                default:
                    enterKey.icon = ResourcesCompat.getDrawable(res, R.drawable.sym_keyboard_return, null);
                    enterKey.label = null;
                    break;
            }
        }
    }

    int getSetViewRowIndex() {
        return mLastSetRowIndex;
    }

    /**
     * Returns a new empty list when no row is open or the index is out of range, so callers can
     * iterate without a null check.
     */
    List getSetRowKeys() {
        return (mRows == null) || (mRowKeys == null) || (mLastSetRowIndex < 0) || (mLastSetRowIndex >= mRows.size()) ?
                new ArrayList<KalKeyboard.Key>() : mRowKeys.get(mRows.get(mLastSetRowIndex));
    }

    List getRowKeys(int rowIndex) {
        return (mRows == null) || (mRowKeys == null) || (rowIndex < 0) || (rowIndex >= mRows.size()) ?
                new ArrayList<Keyboard.Key>() : mRowKeys.get(mRows.get(rowIndex));
    }


    /**
     * Switching to the current mode does nothing. Otherwise type-0 keys are relabelled in getKeys
     * order, one character each from the mode's entry in key_group, which must have at least as
     * many characters as there are such keys. Codes and the label index keep the values they got
     * when the layout was parsed.
     */
    void changeKeyboard(KalKeyboard.Mode mode) {
        if (mode != mMode) {
            mMode = mode;
            String[] str = mContext.getResources().getStringArray(R.array.key_group);
            char[] chs = str[mode.ordinal()].toCharArray();
            int i = 0;
            for (Keyboard.Key key : getKeys()) {
                int t = keyType(key);
                if (t == KEYTYPE_KEY) {
                    key.label = String.valueOf(chs[i]);
                    i++;
                }
            }
        }
    }

    KalKeyboard.Key getKey(String label) {
        // Returns null for a label with no type-0 key.
        return mLabelKey.get(label);
    }

    public int getResourceID() {
        return mResID;
    }

    /**
     * Only these two layouts contain the collapsible set row that openSetRow and closeSetRow act
     * on.
     */
    public boolean isRowInsertKeyboard() {
        return getResourceID() == R.xml.kbd_fidel_set || getResourceID() == R.xml.kbd_fidel_qwerty_set;
    }

    public boolean isPopupKeyboard() {
        return getResourceID() == R.xml.kbd_fidel || getResourceID() == R.xml.kbd_fidel_qwerty;
    }

    public boolean isSetKeyboard() {
        return getResourceID() == R.xml.popup;
    }

    public boolean isNumKeyboard() {
        return getResourceID() == R.xml.kbd_num;
    }

    public boolean isSuggestionKeyboard() {
        return getResourceID() == R.xml.more_suggestions;
    }


    //========================================================Statics


    static class Key extends Keyboard.Key {
        private Keyboard.Row row;

        public Key(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            row = parent;
        }


        @Override
        public boolean isInside(int x, int y) {
            int g = row.defaultHorizontalGap / 2;
            int v = row.verticalGap;
            boolean leftEdge = (edgeFlags & EDGE_LEFT) > 0;
            boolean rightEdge = (edgeFlags & EDGE_RIGHT) > 0;
            boolean topEdge = (edgeFlags & EDGE_TOP) > 0;
            boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) > 0;
            return (leftEdge && x <= this.x + this.width || x >= this.x - g) &&
                    (rightEdge && x >= this.x - g || x < this.x + this.width + g) &&
                    (topEdge && y <= this.y + this.height + v || y >= this.y) &&
                    (bottomEdge && y >= this.y || y < this.y + this.height + v);
        }

        /**
         * on and off write codes[2] and do nothing for keys that define two or fewer codes.
         */
        public void on() {
            setKeyOn(this);
        }

        public void off() {
            setKeyOff(this);
        }

        public Row row() {
            return row;
        }

        public int code() {
            return keyCode(this);
        }

        public int type() {
            return keyType(this);
        }

        public boolean isOn() {
            return isKeyOn(this);
        } //button on or off
        public boolean isActive() {
            return isKeyActive(this);
        } //key exists in one screen and not another
        public boolean isFidelKey() {
            return KalKeyboard.isFidelKey(this);
        }
        public boolean isPredictKey() {
            return KalKeyboard.isPredictKey(this);
        }
        public boolean isPredictFirstKey() {
            return KalKeyboard.isPredictFirstKey(this);
        }
        public boolean isPredictCenterKey() {
            return KalKeyboard.isPredictCenterKey(this);
        }
        public boolean isPredictMoreKey() {
            return KalKeyboard.isPredictMoreKey(this);
        }
        public boolean isMoreSuggestionKey() {
            return KalKeyboard.isMoreSuggestionKey(this);
        }
        public boolean isMessageKey() {
            return KalKeyboard.isMessageKey(this);
        }
        public boolean isSetKey() {
            return KalKeyboard.isSetKey(this);
        }
        public boolean isMod3Key() {
            return KalKeyboard.isMod3Key(this);
        }
        public boolean isMod4Key() {
            return KalKeyboard.isMod4Key(this);
        }
        public boolean isMod5Key() {
            return KalKeyboard.isMod5Key(this);
        }
        public boolean isMod34Key() {
            return KalKeyboard.isMod34Key(this);
        }
        public boolean isModKey() {
            return KalKeyboard.isModKey(this);
        }
        /**
         * Each of these checks compares codes[0], which is -1 when the key has no codes.
         */
        public boolean isNumKey() {
            return code() == KalKeyboard.KEYCODE_NUM;
        }
        public boolean isDeleteKey() {
            return code() == KalKeyboard.KEYCODE_DELETE;
        }
        public boolean isSpaceKey() {
            return code() == KalKeyboard.KEYCODE_SPACE;
        }
        public boolean isFourpointKey() {
            return code() == KalKeyboard.KEYCODE_FOURPOINT;
        }
        public boolean isDownKey() {
            return code() == KalKeyboard.KEYCODE_DOWNKB;
        }
        public boolean isSettingKey() {
            return code() == KalKeyboard.KEYCODE_SETTINGS;
        }
        public boolean isNextKey() {
            return code() == KalKeyboard.KEYCODE_NEXTKBD;
        }
        public boolean isReturnKey() {
            return code() == KalKeyboard.KEYCODE_RETURN;
        }
    }


    public static void setKeyOn(Keyboard.Key key) {
        if ((key != null) && (key.codes.length > 2))
            key.codes[2] = 1;
    }

    public static void setKeyOff(Keyboard.Key key) {
        if ((key != null) && (key.codes.length > 2))
            key.codes[2] = 0;
    }

    /**
     * Returns NOT_A_KEY (-1) for a null key or an empty codes array. A real code of -1 therefore
     * looks the same as no key.
     */
    public static int keyCode(Keyboard.Key key) {
        return (key != null) && (key.codes.length > 0) ? key.codes[0] : NOT_A_KEY;
    }

    /**
     * Returns -1 when slot 1 is missing, which matches no KEYTYPE value.
     */
    public static int keyType(Keyboard.Key key) {
        return (key != null) && (key.codes.length > 1) ? key.codes[1] : NOT_A_KEY;
    }

    public static boolean isKeyOn(Keyboard.Key key) {
        return (key != null) && (key.codes.length > 2) ? (key.codes[2] == 1) : false;
    } //button on or off

    /**
     * Keys with fewer than four codes, and null keys, count as active; otherwise only a 0 in
     * codes[3] means active.
     */
    public static boolean isKeyActive(Keyboard.Key key) {
        return (key == null) || (key.codes.length <= 3) ? true : (key.codes[3] == 0);
    } //key exists in one screen and not another

    public static boolean isFidelKey(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_KEY;
    }

    public static boolean isPredictKey(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_PRIDICT;
    }

    public static boolean isPredictFirstKey(Keyboard.Key key) {
        return isPredictKey(key) && keyCode(key) == KalKeyboard.KEYCODE_PRIDICT_FIRST;
    }

    public static boolean isPredictCenterKey(Keyboard.Key key) {
        return isPredictKey(key) && keyCode(key) == KalKeyboard.KEYCODE_PRIDICT_CENTER;
    }

    public static boolean isPredictMoreKey(Keyboard.Key key) {
        return isPredictKey(key) && keyCode(key) == KalKeyboard.KEYCODE_MORE_PRIDICT;
    }


    public static boolean isMoreSuggestionKey(Keyboard.Key key) {
        // Prediction keys with codes 3 to 14 are the extra suggestion slots; 0, 1 and 30 are the
        // first, centre and more keys.
        return isPredictKey(key) && keyCode(key) > 2 && keyCode(key) < 15;
    }

    public static boolean isMessageKey(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_MSG;
    }

    public static boolean isSetKey(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_SET;
    }

    public static boolean isMod3Key(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_MOD3;
    }

    public static boolean isMod4Key(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_MOD4;
    }

    public static boolean isMod5Key(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_MOD5;
    }

    public static boolean isMod34Key(Keyboard.Key key) {
        return keyType(key) == KalKeyboard.KEYTYPE_MOD3 || keyType(key) == KalKeyboard.KEYTYPE_MOD4;
    }

    public static boolean isModKey(Keyboard.Key key) {
        return isMod34Key(key) || keyType(key) == KalKeyboard.KEYTYPE_MOD5;
    }

    public static boolean isDeleteKey(Keyboard.Key key) {
        return keyCode(key) == KalKeyboard.KEYCODE_DELETE;
    }

    public static boolean isSpaceKey(Keyboard.Key key) {
        return keyCode(key) == KalKeyboard.KEYCODE_SPACE;
    }

    public static boolean isFourpointKey(Keyboard.Key key) {
        return keyCode(key) == KalKeyboard.KEYCODE_FOURPOINT;
    }

    // gets resource id by name and type ("color", "drawable", "string" etc.), -1 on failure
    public static int getResourceId(Context context, String pVariableName, String pResourcename) {
        int id = -1;
        try {
            // getIdentifier returns 0 when no resource has that name, so -1 comes back only when
            // the lookup throws.
            id = context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Looks up colour resources named like keyboard_0, key_text_0 and so on for each theme index.
     * ContextCompat.getColor throws Resources.NotFoundException for an id that does not resolve,
     * so one missing name aborts the load and leaves themeLoaded false.
     */
    public static void loadTheme(Context context) {
        if (!themeLoaded) {
            int id = -1;
            for ( int i=0; i<Pref.mThemeCount; i++) {
                id = getResourceId(context, "keyboard_" + i, "color");
                mKeyboardColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "key_" + i, "color");
                mKeyColorList[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "key_text_" + i, "color");
                mKeyTextColorList[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "modkey_" + i, "color");
                mModkeyColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "modkey_text_" + i, "color");
                mModkeyTextColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "spacekey_" + i, "color");
                mSpacekeyColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "spacekey_text_" + i, "color");
                mSpacekeyTextColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "highlight_" + i, "color");
                mHighlightKeyColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "highlight_text_" + i, "color");
                mHighlightTextColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "popup_" + i, "color");
                mPopupKeyColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "popup_text_" + i, "color");
                mPopupTextColor[i] = ContextCompat.getColor(context, id);

                id = getResourceId(context, "predict_text_" + i, "color");
                mPredictTextColor[i] = ContextCompat.getColor(context, id);
            }
            // Set only after every theme index has loaded, so later calls skip the lookups.
            themeLoaded = true;
        }
    }


}
