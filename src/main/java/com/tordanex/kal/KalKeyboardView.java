/*
 * Draws a keyboard's keys into an offscreen bitmap and handles touches itself, in place of the
 * drawing and touch handling of the base KeyboardView. setKeyboard caches the keys in an array.
 * invalidateAllKeys schedules a full repaint of that bitmap at the next onDraw, while
 * invalidateKey repaints one key into it at once, and onDraw then copies the bitmap to the screen.
 * onTouchEvent finds the touched key and posts preview, repeat, long-press and click messages to
 * mHandler. On release it sends the resolved key code to the listener, which is the Context cast
 * to KalIMEKeyboard. Popup characters and the more-suggestions panel are further instances of this
 * class inside PopupWindows, whose mParentView points back at the owning view, so much of the
 * shared state is read and written through getParentView().
 */
package com.tordanex.kal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class KalKeyboardView extends KeyboardView {

    /**
     * Static, so every instance shares it; each init overwrites it with the display density, which
     * scales all text sizes.
     */
    private static float mDensity = 0;
    /**
     * Offscreen copy of the whole view. It stays null until the first onDraw creates it, and it is
     * replaced whenever a full repaint runs.
     */
    private Bitmap mBuffer = null;
    private Context mContext = null;
    private Canvas mCanvas = null;
    private Paint mPaint = null;
    private KalKeyboard mKeyboard = null;
    /**
     * Area of the single key being repainted; onBufferDraw clips to it and then empties it.
     */
    private Rect mDirtyRect = new Rect();
    /**
     * Cleared when the buffer is recreated; resetTouch skips its repaint of the released key while
     * this is true.
     */
    private boolean mKeyboardChanged = false;
    private boolean mReDrawAll = false;
    /**
     * The one key the next onBufferDraw should paint; null means a full pass over mKeys.
     */
    private Keyboard.Key mInvalidatedKey = null;
    /**
     * True while a set row opened by openSet is shown; fidel keys stay pressed and draw a taller
     * background during that time.
     */
    private boolean mSetRowOnScreen = false;

    /**
     * Makes the centre prediction key draw once in the highlight colour; drawText clears it after
     * that one draw.
     */
    public boolean mCloseMatch = false;
    /**
     * While true, the space key gets the matched background and releasing space commits the centre
     * prediction instead of a space; resetTouch clears it.
     */
    public boolean mSpaceCloseMatch = false;
    /**
     * Set by resetTouch when a delete key is released while mSpaceCloseMatch is on, and cleared
     * when a space or prediction key is released.
     */
    public boolean mStopSpaceCloseMatch = false;

    /**
     * Key under the last ACTION_DOWN. It is null between touches, and while it is non-null a new
     * down keeps the first mDownX.
     */
    private Keyboard.Key mCurrentKey = null;
    /**
     * In a popup child view, the popup key now selected by sliding; the parent reads it through
     * mPopupKeyboardView on release.
     */
    private Keyboard.Key mCurSetKey = null;

    private static final int NOT_A_KEY = -1;
    private int mCurrentKeyIndex = NOT_A_KEY;
    private KalIMEKeyboard mKeyboardActionListener;

    /**
     * Child view inside mPopupKeyboardWindow that shows the popup characters of the long-pressed
     * or slid-out key.
     */
    private KalKeyboardView mPopupKeyboardView;
    private PopupWindow mPopupKeyboardWindow;
    private boolean mPopupKeyboardOnScreen;
    /**
     * Left edge of the popup window, clamped at 0, added to popup key x values to compare them
     * with touch x in this view.
     */
    private int mPopupOffsetX;
    /**
     * Array copy of the keyboard's keys. Its indexes are the key indexes used by getKey,
     * getKeyIndices and the handler messages.
     */
    private Keyboard.Key[] mKeys;
    private AudioManager mAudioManager;

    /**
     * Only the top-level view's list is read, because getSuggestions always goes through the
     * parent.
     */
    private List<String> mSuggestions;
    /**
     * x of the first down of a touch. ACTION_MOVE measures the slide out of the key from it, and 0
     * disables that slide test.
     */
    private int mDownX;
    private int mHeightlightColor;

    /**
     * Index whose key MSG_REPEAT resends; NOT_A_KEY stops nothing by itself, since repeating ends
     * only when the message is removed.
     */
    private int mRepeatKeyIndex = NOT_A_KEY;
    /**
     * Index last sent or tapped. A second tap counts as a double tap only when it is on this same
     * index.
     */
    private int mLastSentIndex = NOT_A_KEY;

    private long mLastTapTime;
    private boolean mDoubleTapped = false;
    private boolean mLongPressed = false;

    /**
     * True while this view's Add/Delete message popup is up. ACTION_UP then does nothing, and
     * dismissMoreSuggestion keeps the panel open.
     */
    private boolean mMessageViewOn = false;
    private KalKeyboard.Key mPreviewKey = null;
    private int mPreviewKeyIndex = NOT_A_KEY;
    private View mPreview;
    private PopupWindow mPreviewWindow;

    /**
     * The more-suggestions panel: an inflated container holding a child KalKeyboardView, shown in
     * its own PopupWindow.
     */
    private View mMoreSuggestionContainer;
    private KalKeyboardView mMoreSuggestionView;
    private PopupWindow mMoreSuggestionWindow;
    private boolean mMoreSuggestionOnScreen = false;
    /**
     * True when the current down opened the more panel, so the release of that same touch does not
     * close it again.
     */
    private boolean mMoreShown = false;

    /**
     * Static, so one Add/Delete message window serves all instances. mMessageView is the view that
     * last opened it, and the click handler calls back into that view.
     */
    private static KalKeyboard.Key mMessageKey = null;
    private static KalKeyboardView mMessageView = null;
    private static Button mMessageButton;
    private static PopupWindow mMessageWindow;

    /**
     * Cached popup containers, one for 7-character popup strings and one shared by all other
     * lengths.
     */
    private View mPopup7Container;
    private View mPopup8Container;

    /**
     * This view for a top-level keyboard; the owning view for popup and more-suggestion child
     * views.
     */
    private KalKeyboardView mParentView;
    private TextView mPreviewButton;
    private TextView mPreviewBottom;

    /**
     * Message codes for mHandler. The delays are in milliseconds: a preview closes 240 after
     * release, a long press fires after 300, and repeating starts after 400 and then runs every
     * 50.
     */
    private static final int MSG_SHOW_PREVIEW = 1;
    private static final int MSG_REMOVE_PREVIEW = 2;
    private static final int MSG_REPEAT = 3;
    private static final int MSG_LONGPRESS = 4;
    private static final int MSG_CLICK = 5;
    private static final int MSG_WRITE = 0;
    private static final int DELAY_AFTER_PREVIEW = 240;
    private static final int DELAY_BEFORE_PREVIEW = 0;
    private static final int LONGPRESS_TIMEOUT = 300;
    private static final int REPEAT_START_DELAY = 400;
    private static final int REPEAT_INTERVAL = 50;
    /**
     * Window within which a second tap on the same repeatable key counts as a double tap.
     */
    private static final int MULTITAP_INTERVAL = 800;

    private int mPreviewHeight;
    private int mPreviewWidth;

    /**
     * Settings shared by all instances. getSharedPreferences reloads mClick, mVibrate,
     * mQwertyLayout and mThemeIndex; the theme index picks the entry in every colour array of
     * KalKeyboard.
     */
    static boolean mQwertyLayout = true;
    static boolean mClick = true;
    static boolean mVibrate = true;
    static boolean mShowPreview = true;
    static boolean mPredict = true;
    private static int mThemeIndex = Pref.mDefaultThemeIndex;


    /**
     * **********************************************************************************************
     * CONSTRUCTORS
     * ***********************************************************************************************
     **/

    public KalKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        // Both constructors run init, which requires the context to be a KalIMEKeyboard.
        super(context, attrs, defStyle);
        init(context);
    }

    public KalKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Sets up the listener, audio, colours, paint and preview window. The popup windows are
     * created empty here and receive content and size only when they are shown.
     */
    private void init(Context context) {
        mContext = context;
        // The view must be created with a KalIMEKeyboard context; any other context throws
        // ClassCastException here.
        mKeyboardActionListener = (KalIMEKeyboard) context;

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mHeightlightColor = ContextCompat.getColor(mContext, R.color.kal_Primary);
        mDensity = mContext.getResources().getDisplayMetrics().density;

        // Loads the theme tables before the first draw reads KalKeyboard's colour arrays.
        KalKeyboard.loadTheme(context);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setAlpha(255);
        mPaint.setTypeface(Pref.mKeyTextFont);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFlags(Paint.LINEAR_TEXT_FLAG);

        // Setup preview
        LayoutInflater inflate = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mPreview = inflate.inflate(R.layout.key_preview, null);

        mPreviewWindow = new PopupWindow(mPreview,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The preview does not take touches, so moves and releases keep reaching this view under
        // it.
        mPreviewWindow.setTouchable(false);

        mPreviewButton = (TextView) mPreview.findViewById(R.id.preview_btn);
        mPreviewBottom = (TextView) mPreview.findViewById(R.id.preview_bottom);

        mPreviewButton.setTypeface(Pref.mKeyTextFont);
        mPreviewBottom.setTypeface(Typeface.DEFAULT);

        int keysetH = (int) mContext.getResources().getDimension(R.dimen.keyset_height);
        int keysetW = (int) mContext.getResources().getDimension(R.dimen.keyset_width);

        // The preview is larger than a keyset key; for example, a keyset width of 40 px gives a 56
        // px preview width, and a height of 60 px gives 78 px.
        mPreviewWidth = (int) (1.4 * keysetW);
        mPreviewHeight = (int) (1.3 * keysetH);

        mPreviewWindow.setHeight(mPreviewHeight);
        mPreviewWindow.setWidth(mPreviewWidth);

        // Top-level views are their own parent; buildPopupKeyboard and buildMoreSuggestionView
        // overwrite this in their child views.
        mParentView = this;
        mMoreSuggestionWindow = new PopupWindow(context);
        mPopupKeyboardWindow = new PopupWindow(context);
        mPopupKeyboardWindow.setBackgroundDrawable(null);

    }

    /**
     * Reloads the click, vibrate, layout and theme settings into the static fields, so the change
     * applies to every instance at once.
     */
    public static void getSharedPreferences(Context context) {

        String click_key = context.getResources().getString(R.string.pref_click_key);
        String vibrate_key = context.getResources().getString(R.string.pref_vibrate_key);
        String fidelFamilyLayout = context.getResources().getString(R.string.pref_layout_key);

        mClick = Pref.getBoolean(click_key, true);
        mVibrate = Pref.getBoolean(vibrate_key, true);
        mQwertyLayout = Pref.getBoolean(fidelFamilyLayout, true);

        mThemeIndex = Pref.getThemeIndex();

    }

    /**
     * Cancels pending repeat and long press first, so a held key cannot fire into the new layout.
     */
    @Override
    public void setKeyboard(Keyboard keyboard) {
        removeMessages();

        // When both keyboards have an enter key, the label and icon set on the old one carry over,
        // so a custom enter label survives a layout switch.
        if (mKeyboard != null && keyboard instanceof KalKeyboard &&
                ((KalKeyboard) keyboard).enterKey != null &&
                mKeyboard.enterKey != null) {
            // carry the enter key's label and icon over to the new keyboard
            ((KalKeyboard) keyboard).enterKey.label = mKeyboard.enterKey.label;
            ((KalKeyboard) keyboard).enterKey.icon = mKeyboard.enterKey.icon;
        }
        // Only KalKeyboard instances are accepted; any other Keyboard throws ClassCastException
        // here.
        mKeyboard = (KalKeyboard) keyboard;

        // draw new keyboard-background
        if (!mKeyboard.isSetKeyboard())
            setBackgroundColor(KalKeyboard.mKeyboardColor[mThemeIndex]);

        // Settings are reloaded only when a popup or row-insert keyboard is set.
        if (mKeyboard.isPopupKeyboard() || mKeyboard.isRowInsertKeyboard())
            getSharedPreferences(mContext);

        List<Keyboard.Key> keys = mKeyboard.getKeys();
        // Copied in getKeys order, so the indexes match the ones the base class and the handler
        // messages use.
        mKeys = keys.toArray(new Keyboard.Key[keys.size()]);

        // The base class is given the keyboard before invalidateAllKeys, so the full repaint at
        // the next onDraw already sees the new size and keys.
        requestLayout();
        super.setKeyboard(keyboard);
        invalidateAllKeys();
    }

    /**
     * **********************************************************************************************
     * MAIN DRAWING
     * ***********************************************************************************************
     **/

    public KalKeyboardView getParentView() {
        // Child popup views use this to reach the owning view's flags, suggestions and popup
        // windows.
        return mParentView;
    }

    /**
     * Creates the buffer on first use or repaints it fully when one is pending; otherwise it only
     * copies the bitmap, since single keys were already painted into it by invalidateKey.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mBuffer == null || mReDrawAll) {
            // Forces onBufferDraw to allocate the buffer when it is still null.
            mReDrawAll = true;
            onBufferDraw();
        }
        canvas.drawBitmap(mBuffer, 0, 0, null);
    }

    /**
     * Runs either a full pass or a single-key pass. A full pass allocates a fresh bitmap and
     * canvas, so the clip left by an earlier single-key pass never limits it. When a key is
     * pending, a pending full redraw is not consumed and still runs at the next onDraw.
     */
    private void onBufferDraw() {
        if (mInvalidatedKey == null && mReDrawAll) {
            // createBitmap throws on a zero width or height, which the view has before layout, so
            // both are at least 1.
            int width = Math.max(1, getWidth());
            int height = Math.max(1, getHeight());
            mBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBuffer);
            mKeyboardChanged = false;
            mReDrawAll = false;
        }

        // mCanvas stays null until the first full pass; single-key repaints before that draw
        // nothing.
        if (mCanvas != null) {
            final Keyboard.Key[] keys = mKeys;
            final Keyboard.Key invalidatedKey = mInvalidatedKey;
            final Canvas canvas = mCanvas;

            if (invalidatedKey != null) {
                // REPLACE drops any earlier clip, so each single-key pass draws only inside this
                // key's dirty rectangle.
                canvas.clipRect(mDirtyRect, Region.Op.REPLACE);
                drawKey(invalidatedKey);
            } else {
                for (Keyboard.Key key : keys) {
                    drawKey(key);
                }
            }
        }

        // Both are reset after every pass, so the next invalidateKey starts with an empty dirty
        // rectangle.
        mInvalidatedKey = null;
        mDirtyRect.setEmpty();

    }

    /**
     * Paints one key: it refreshes prediction labels, then draws the popup underlay, the normal
     * background, the text and the icon, in that order.
     */
    private void drawKey(Keyboard.Key key) {
        if (KalKeyboard.isPredictKey(key)) {
            // Prediction labels are rebuilt on every draw from the parent's suggestion list. The
            // key code is the list index; for example, a code of 2 with only 2 suggestions gives
            // an empty label.
            List<String> suggesion = getSuggestions();

            if (!KalKeyboard.isPredictMoreKey(key)) {
                int keyCode = KalKeyboard.keyCode(key);
                key.label = (suggesion != null && keyCode < suggesion.size())
                        ? suggesion.get(keyCode) : "";
            } else {
                // The more key shows a glyph only when there are more than 3 suggestions, and
                // which glyph it shows depends on whether the panel is open.
                key.label = (suggesion != null && suggesion.size() > 3)
                        ? (mMoreSuggestionOnScreen ? "︿" : "﹀")
                        : "";
            }
            // codes[3] is set from the label, so prediction keys need at least 4 codes; it becomes
            // -1 for an empty label and 0 otherwise.
            if (key.label == "") {
                key.codes[3] = -1;
            }
            else {
                key.codes[3] = 0;
            }
        }

        if (mKeyboard.isPopupKeyboard()) {
            // While a set row or popup is open, fidel keys on a popup keyboard first get a square
            // keyboard-coloured background raised by the row gap, and the normal background is
            // then drawn over it.
            if (KalKeyboard.isFidelKey(key)
                    && (mSetRowOnScreen || mPopupKeyboardOnScreen)) {
                int res = R.drawable.key_bg_square;
                Drawable keyBackground = ContextCompat.getDrawable(mContext, res);
                int bgcolor = KalKeyboard.mKeyboardColor[mThemeIndex];
                keyBackground.setColorFilter(new PorterDuffColorFilter(bgcolor, PorterDuff.Mode.SRC_ATOP));
                drawBackground(key, keyBackground, true);
            }
        }

        // A set key with an empty label gets no background, so empty set slots show the keyboard
        // background behind them.
        if (!KalKeyboard.isSetKey(key)
                || (key.label != null && key.label.length() > 0)) {
            Drawable keyBackground = getKeyDrawable(key);
            drawBackground(key, keyBackground, false);
        }

        // The icon is drawn after the text, so it sits on top of any label.
        drawText(key);
        drawIcon(key);
    }

    /**
     * Paints the drawable over the key rectangle. The top is raised by the row's vertical gap when
     * asked to, or for a pressed fidel key while a set row or popup is open; for example, y 100
     * with gap 8 gives a top of 92.
     */
    private void drawBackground(Keyboard.Key key, Drawable keyBackground, boolean withVerGap) {
        final int keyLeft = key.x;
        int keyTop = key.y;
        final int keyRight = key.x + key.width;
        final int keyBottom = key.y + key.height;

        if (key instanceof KalKeyboard.Key) {
            KalKeyboard.Key pkey = (KalKeyboard.Key) key;
            // && binds tighter than ||, so withVerGap alone is enough to raise the top.
            if (withVerGap
                    || pkey.isOn() && pkey.isFidelKey()
                    && (mSetRowOnScreen || mPopupKeyboardOnScreen))
                keyTop -= pkey.row().verticalGap;
        }
        keyBackground.setBounds(keyLeft, keyTop, keyRight, keyBottom);
        keyBackground.draw(mCanvas);
    }

    /**
     * Draws the label centred at x, with a baseline at 70% of the key height; for example, y 100
     * and height 60 give a baseline of 142. Text size and font vary by key type, and each size is
     * in dp times density.
     */
    private void drawText(Keyboard.Key key) {

        if (key.label != null) {

            final int keyCode = KalKeyboard.keyCode(key);
            final float X = (key.x + key.width / 2);
            float Y = (float) (key.y + key.height * 0.7);

            final Paint paint = mPaint;
            final Canvas canvas = mCanvas;

            int textColor = getKeyTextColor(key);

            paint.setColor(textColor);
            paint.setTypeface(Pref.mKeyTextFont);
            // Default text size; for example, at density 2 this is 48 px. The branches below
            // override it for special keys.
            paint.setTextSize(24.0F * mDensity);

            // The 123 key gets its label rewritten on every draw. On the number keyboard
            // mQwertyLayout picks one of two script labels; on other keyboards it shows "123".
            if (keyCode == KalKeyboard.KEYCODE_NUM) {
                paint.setTypeface(Typeface.SANS_SERIF);
                paint.setTextSize(18.0F * mDensity);
                if (mKeyboard.isNumKeyboard()) {
                    key.label = mQwertyLayout ? "ቀወረ" : "ሀለሐ";
                    paint.setTypeface(Pref.mKeyTextFont);
                } else {
                    key.label = "123";
                }
            } else if (KalKeyboard.isSetKey(key)) {

                paint.setTextSize(26.0F * mDensity);

            } else if (keyCode == KalKeyboard.KEYCODE_SETTINGS) {
                paint.setTypeface(Pref.mSymbolaFont);
                paint.setTextSize(20.0F * mDensity);
            } else if (keyCode == Keyboard.KEYCODE_DELETE) {
                // The delete key swaps its label for an icon, so the drawText call below draws an
                // empty string and drawIcon draws the symbol.
                key.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_delete);
                key.label = null;
            } else if (keyCode == KalKeyboard.KEYCODE_RETURN
                    && !KalKeyboard.isPredictKey(key)) {
                paint.setTypeface(Typeface.SANS_SERIF);
                paint.setTextSize(18.0F * mDensity);
                // The return icon is used only when the key has neither an icon nor a label, so a
                // label carried over by setKeyboard takes precedence.
                if (key.icon == null && (key.label == null || key.label == "")) {
                    key.icon = ContextCompat.getDrawable(mContext, R.drawable.sym_keyboard_return);
                    key.label = null;
                }
            } else if (keyCode == KalKeyboard.KEYCODE_NEXTKBD) {

                key.label = "\uD83C\uDF10"; // globe symbol
                paint.setTypeface(Pref.mSymbolaFont);
                // The globe sits a little higher than other labels, at 65% of the key height.
                Y = (float) (key.y + key.height * 0.65);
                paint.setTextSize(18.0F * mDensity);
            } else if (KalKeyboard.isPredictKey(key)) {
                paint.setTextSize(16.0F * mDensity);
                paint.setColor(KalKeyboard.mPredictTextColor[mThemeIndex]);
                if (KalKeyboard.isPredictMoreKey(key)) {
                    paint.setTextSize(24.0F * mDensity);
                    // The more key's glyph sits at 60% of the height while the panel is open and
                    // at the key's bottom edge while it is closed.
                    double rate = mMoreSuggestionOnScreen ? 0.6 : 1;
                    Y = (float) (key.y + key.height * rate);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);

                } else if (mCloseMatch && KalKeyboard.isPredictCenterKey(key)) {
                    paint.setColor(mHeightlightColor);
                    mCloseMatch = false;
                }
            } else if (KalKeyboard.isMessageKey(key)) {
                // Message keys are laid out with StaticLayout: the first word is 1.1 times larger
                // and white, and the rest is in the highlight colour, wrapped to the key width and
                // centred.
                if (key.label != null && key.label.length() > 0) {
                    String text = key.label.toString();
                    // need to set text in parts
                    String[] splited_string = text.split(" ");
                    String word1 = splited_string[0];
                    Spannable wordtoSpan = new SpannableString(text);

                    wordtoSpan.setSpan(new RelativeSizeSpan(1.1f), 0, word1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordtoSpan.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, word1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    TextPaint tpaint = new TextPaint();
                    tpaint.setTextSize(16.0F * mDensity);
                    tpaint.setColor(mHeightlightColor);
                    tpaint.setTypeface(Pref.mKeyTextFont);
                    StaticLayout layout = new StaticLayout(
                            wordtoSpan, tpaint, key.width,
                            Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);

                    float pos = (float) (key.y + key.height * 0.2);
                    Canvas tcanvas;

                    // A separate canvas on the same bitmap is used, so the clip on mCanvas does
                    // not apply to this text.
                    tcanvas = new Canvas(mBuffer);
                    tcanvas.translate(0, pos);
                    layout.draw(tcanvas);
                    // Returns here so the plain drawText below does not draw the label a second
                    // time.
                    return;
                }
            }

            canvas.drawText((key.label != null) ? key.label.toString() : "", X, Y, paint);

        }
    }

    /**
     * Centres the icon at its intrinsic size; for example, a key at x 0 with width 100 and a 40 px
     * icon gives drawableX 30.
     */
    private void drawIcon(Keyboard.Key key) {
        if (key != null && key.icon != null) {
            final Canvas canvas = mCanvas;
            int drawableX = (key.x + key.width / 2)
                    - (key.icon.getIntrinsicWidth() / 2);
            int drawableY = (key.y + key.height / 2)
                    - (key.icon.getIntrinsicHeight() / 2);

            // The translate is undone after drawing, because mCanvas is reused for every key in a
            // pass.
            canvas.translate(drawableX, drawableY);
            key.icon.setBounds(0, 0, key.icon.getIntrinsicWidth(),
                    key.icon.getIntrinsicHeight());
            key.icon.draw(canvas);
            canvas.translate(-drawableX, -drawableY);
        }
    }

    /**
     * Only marks the buffer for a full repaint; the work happens in the next onDraw.
     */
    @Override
    public void invalidateAllKeys() {
        mReDrawAll = true;
        invalidate();
    }

    @Override
    public void invalidateKey(int keyIndex) {
        // Out-of-range indexes map to null through getKey and are ignored.
        invalidateKey(getKey(keyIndex));
    }

    /**
     * Repaints each key of the given row one at a time, each with its own single-key pass.
     */
    public void invalidateRow(int row) {
        if (mKeyboard != null) {
            List<Keyboard.Key> keys = mKeyboard.getRowKeys(row);
            for (Keyboard.Key key : keys) {
                invalidateKey(key);
            }
        }
    }

    /**
     * Paints the key into the buffer at once, then asks for a screen update of only its rectangle.
     * For fidel keys the rectangle is raised by the row gap to match the taller background
     * drawBackground may paint.
     */
    public void invalidateKey(Keyboard.Key key) {
        if (key != null) {
            final int keyLeft = key.x;
            int keyTop = key.y;
            final int keyRight = key.x + key.width;
            final int keyBottom = key.y + key.height;

            mInvalidatedKey = key;
            if (key instanceof KalKeyboard.Key) {
                KalKeyboard.Key pkey = (KalKeyboard.Key) key;
                if (pkey.isFidelKey())
                    keyTop -= pkey.row().verticalGap;
            }
            // mDirtyRect is empty here because every onBufferDraw empties it, so the union sets it
            // to exactly this key's rectangle.
            mDirtyRect.union(keyLeft, keyTop, keyRight, keyBottom);
            onBufferDraw();
            invalidate(keyLeft, keyTop, keyRight, keyBottom);
        }
    }

    /**
     * **********************************************************************************************
     * TOUCH CONTROL
     * ***********************************************************************************************
     **/

    @Override
    public boolean onTouchEvent(MotionEvent me) {

        // The action is not masked, so secondary-pointer actions match no case below and are
        // ignored.
        int action = me.getAction();
        int x = (int) me.getX();
        int y = (int) me.getY();
        long eventTime = me.getEventTime();

        // Hit test against mKeys; NOT_A_KEY when the point is on no key.
        int keyIndex = getKeyIndices(x, y, null);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // getKeyIndices returns the first key whose area contains the point, or NOT_A_KEY,
                // which getKey maps to null.
                if (mCurrentKey == null) { // keep the first down position while a key is held
                    mDownX = x;
                }

                mCurrentKey = getKey(keyIndex);
                mCurrentKeyIndex = keyIndex;

                Keyboard.Key pressedKey = mCurrentKey;
                // Inactive keys and touches outside all keys skip every step below except closing
                // the message popup.
                if (pressedKey != null && KalKeyboard.isKeyActive(pressedKey)) {
                    final int keyCode = KalKeyboard.keyCode(pressedKey);
                    // Repeat and double-tap tracking apply only to repeatable keys. For example,
                    // taps on the same key at 1000 and 1500 ms count as a double tap, because 1500
                    // is less than 1000 + 800.
                    if (keyIndex >= 0 && pressedKey.repeatable) {
                        mRepeatKeyIndex = keyIndex;
                        Message msg = mHandler.obtainMessage(MSG_REPEAT);
                        mHandler.sendMessageDelayed(msg, REPEAT_START_DELAY);

                        // Detect double tap
                        if (eventTime < mLastTapTime + MULTITAP_INTERVAL
                                && keyIndex == mLastSentIndex) {
                            // A second tap on space within 800 ms sends a delete. mDoubleTapped
                            // then makes the release send ። instead of a space.
                            if (keyCode == KalKeyboard.KEYCODE_SPACE) {
                                mDoubleTapped = true;
                                mKeyboardActionListener.onKey(
                                        Keyboard.KEYCODE_DELETE,
                                        new int[] { Keyboard.KEYCODE_DELETE, KalKeyboard.KEYTYPE_MOD4 });
                            }
                        } else {
                            resetMultiTap();
                        }

                        mLastTapTime = eventTime;
                        mLastSentIndex = keyIndex;
                    }

                    // A long press is posted for every active key with its index and y; resetTouch
                    // removes it if the finger lifts within 300 ms.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_LONGPRESS,
                            keyIndex, y, 0), LONGPRESS_TIMEOUT);

                    // The click is posted rather than played inline, so the sound and vibration
                    // come from the handler right after this event.
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CLICK, keyIndex, 0));

                    sendPreviewMsg(keyIndex);

                    // On a row-insert keyboard, pressing a fidel key opens its set row at once.
                    if (mKeyboard.isRowInsertKeyboard()
                            && pressedKey instanceof KalKeyboard.Key) {
                        openSet((KalKeyboard.Key) pressedKey);
                    }

                    // Prediction and message keys with an empty label are not marked pressed and
                    // do not close the panel.
                    if ((!KalKeyboard.isPredictKey(pressedKey)
                            && !KalKeyboard.isMessageKey(pressedKey))
                            || pressedKey.label.length() > 0) {

                        // On a row-insert keyboard, only set keys are repainted here; openSet has
                        // already repainted everything for fidel keys.
                        if (!mKeyboard.isRowInsertKeyboard()
                                || KalKeyboard.isSetKey(pressedKey)) {

                            // invalidate first key-bg
                            KalKeyboard.setKeyOn(pressedKey);
                            invalidateKey(pressedKey);
                        }

                        // Pressing any key other than a prediction key closes the more-suggestions
                        // panel, whose flag lives on the parent, so this works from child views
                        // too.
                        if (getParentView().mMoreSuggestionOnScreen
                                && !KalKeyboard.isPredictKey(pressedKey)) {
                            dismissMoreSuggestion();
                        }
                        KalKeyboard.setKeyOn(pressedKey);
                    }

                    // The panel is opened on the parent; mMoreShown stops the release of this same
                    // touch from closing it.
                    if (KalKeyboard.isPredictMoreKey(pressedKey)
                            && !getParentView().mMoreSuggestionOnScreen) {
                        getParentView().showMoreSuggestion();
                        mMoreShown = true;
                    }
                }

                // Every down closes any open Add/Delete message.
                dismissMessage();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Sliding is tracked only for an active key that is a fidel key, a set key or
                // already pressed.
                final Keyboard.Key currentKey = mCurrentKey;

                if (KalKeyboard.isKeyActive(currentKey)
                        && (KalKeyboard.isFidelKey(currentKey)
                        || KalKeyboard.isSetKey(currentKey) || KalKeyboard
                        .isKeyOn(currentKey))) {
                    // The slide-out band is one key width centred on the down point; for example,
                    // mDownX 200 and width 60 give 170 to 230, and reaching x 170 or less counts
                    // as leaving.
                    int keyleft = mDownX - mCurrentKey.width / 2;
                    int keyright = mDownX + mCurrentKey.width / 2;

                    // The key now selected, either in the open popup or in the open set row.
                    Keyboard.Key ckey = null;
                    if (mPopupKeyboardOnScreen)
                        ckey = mPopupKeyboardView.mCurSetKey;
                    else if (mSetRowOnScreen)
                        ckey = mCurSetKey;

                    if (mKeyboard.isPopupKeyboard()
                            || mKeyboard.isRowInsertKeyboard()) {
                        if (mPopupKeyboardOnScreen
                                && mPopupKeyboardView != null) {
                            if (ckey != null
                                    || (mDownX > 0 && (x <= keyleft || x >= keyright))) {
                                // Only x decides which popup key is under the finger; popup key x
                                // values are shifted by mPopupOffsetX into this view's
                                // coordinates.
                                List<Keyboard.Key> keyset = mPopupKeyboardView
                                        .getKeyboard().getKeys();
                                for (Keyboard.Key key : keyset) {
                                    int kx = key.x + mPopupOffsetX;
                                    int kw = key.width;
                                    // Moving onto a different popup key switches the pressed
                                    // state, repaints both keys, records the selection and stops
                                    // at the first match.
                                    if (ckey != key && x >= kx && x <= kx + kw) {
                                        Keyboard.Key lkey = mPopupKeyboardView.mCurSetKey;
                                        KalKeyboard.setKeyOff(lkey);
                                        KalKeyboard.setKeyOn(key);
                                        mPopupKeyboardView.invalidateKey(lkey);
                                        mPopupKeyboardView.invalidateKey(key);
                                        mPopupKeyboardView.mCurSetKey = key;
                                        // The click uses this view's key index, but with the popup
                                        // on screen playClick just vibrates briefly.
                                        mHandler.sendMessage(mHandler
                                                .obtainMessage(MSG_CLICK,
                                                        keyIndex, 0));
                                        break;
                                    }
                                }
                            }
                        } else if (ckey == null
                                && mDownX > 0
                                && (x <= keyleft || x >= keyright)
                                && mCurrentKey instanceof KalKeyboard.Key) {
                            // sliding out of the pressed key opens its popup keyboard
                            showPopupKeyboard((KalKeyboard.Key) mCurrentKey);
                        }
                    }
                }

                // On the number keyboard, the pressed key follows the finger, so the key released
                // over is the one sent.
                if (mShowPreview && mKeyboard.isNumKeyboard()) {
                    mCurrentKey = getKey(keyIndex);
                    sendPreviewMsg(keyIndex);
                }

                break;
            }
            case MotionEvent.ACTION_UP: {
                // While a message popup is up, the release does nothing, not even resetTouch.
                if (!mMessageViewOn) {
                    // On the number keyboard the removal uses NOT_A_KEY, so it closes whatever
                    // preview is showing.
                    if (mKeyboard.isNumKeyboard())
                        mCurrentKeyIndex = NOT_A_KEY;
                    // The preview closes 240 ms after release, so a quick tap still shows it
                    // briefly.
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(MSG_REMOVE_PREVIEW, mCurrentKeyIndex),
                            DELAY_AFTER_PREVIEW);

                    // The key sent is the popup selection first, then the pressed set-row key, and
                    // otherwise the key first pressed.
                    Keyboard.Key realKey = mCurrentKey;
                    if (mPopupKeyboardOnScreen
                            && mPopupKeyboardView.mCurSetKey != null) {
                        realKey = mPopupKeyboardView.mCurSetKey;
                    } else if (mSetRowOnScreen && mCurSetKey != null
                            && KalKeyboard.isKeyOn(mCurSetKey)) {
                        realKey = mCurSetKey;
                    }

                    final int keyCode = KalKeyboard.keyCode(realKey);

                    // Code -1 keys send nothing. After a long press on the next-keyboard or settings
                    // key, the release sends nothing either, since the long press already acted.
                    if (keyCode != -1
                            && KalKeyboard.isKeyActive(realKey)
                            && !(mLongPressed
                            && (keyCode == KalKeyboard.KEYCODE_NEXTKBD
                            || keyCode == KalKeyboard.KEYCODE_SETTINGS))) {

                        // Releasing a repeatable key stops its repeat; the first repeat fires only
                        // after 400 ms, so a short tap sends once.
                        if (realKey.repeatable) {
                            mRepeatKeyIndex = NOT_A_KEY;
                            mHandler.removeMessages(MSG_REPEAT);
                        }

                        // Picking a prediction goes through the parent's listener, since
                        // prediction keys can live in the panel's child view; quotes are trimmed
                        // from the label before it is committed.
                        if (KalKeyboard.isPredictKey(realKey)) {
                            if (realKey.label != null
                                    && realKey.label.length() > 0) {

                                if (!KalKeyboard.isPredictMoreKey(realKey)) {
                                    String best = realKey.label.toString();
                                    best = trimQuote(best);
                                    KalKeyboardView parent = getParentView();
                                    parent.mKeyboardActionListener.pickSuggestionManually(best);

                                    parent.mMoreSuggestionOnScreen = false;
                                    parent.updateLastWord();
                                    parent.dismissMoreSuggestion();
                                }
                                else if (!mMoreShown && mMoreSuggestionOnScreen) {
                                    getParentView().dismissMoreSuggestion();
                                }
                            }
                        }

                        // Releasing any key other than a fidel, set or more key closes the open
                        // set row on the parent.
                        if (getParentView().mSetRowOnScreen
                                    && !KalKeyboard.isFidelKey(realKey)
                                    && !KalKeyboard.isSetKey(realKey)
                                    && !KalKeyboard.isPredictMoreKey(realKey)) {
                            getParentView().closeSet();
                        }

                        // Exactly one output is chosen per release: the double-tap character, the
                        // centre prediction on space, or the key's own code; prediction keys were
                        // handled above and send no code here.
                        if (mDoubleTapped && keyCode == KalKeyboard.KEYCODE_SPACE)
                            mKeyboardActionListener.onKey(KalKeyboard.KEYCODE_FOURPOINT,
                                    new int[] { KalKeyboard.KEYCODE_FOURPOINT,
                                            KalKeyboard.KEYTYPE_MOD5 });

                        else if (mSpaceCloseMatch
                                && keyCode == KalKeyboard.KEYCODE_SPACE) {
                            // With a close match, releasing space commits the centre prediction
                            // label as it is, instead of a space.
                            String best = mKeyboard.predictCenterKey.label.toString();
                            mKeyboardActionListener
                                    .pickSuggestionManually(best);

                        } else if (!KalKeyboard.isPredictKey(realKey)) {
                            mKeyboardActionListener.onKey(keyCode,
                                    realKey.codes);

                            // after key is written
                            if (isWordSeparator(realKey))
                                updateLastWord();

                        }
                    }
                    // Runs after every release outside the message state, whether or not a key was
                    // sent.
                    resetTouch();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A gesture the system cancels sends no key; the touch state and pending repeat
                // and long press end here as on a release.
                dismissPreviewPopup(NOT_A_KEY);
                resetTouch();
                break;
            }

        }

        // super is not called, so the base KeyboardView's own touch handling does not run from
        // here; returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * On a row-insert keyboard, reopens the set row for the last typed character when it is a
     * starter fidel. A '0' is skipped, and a character with no key gives null, which openSet
     * ignores.
     */
    public void openSetForLastChar() {
        if (mKeyboard.isRowInsertKeyboard()) {
            char ch = mKeyboardActionListener.lastChar();
            if (ch != '0' && PredictionEngine.isStarterFidel(ch)) {
                KalKeyboard.Key last = mKeyboard.getKey(String.valueOf(ch));
                openSet(last);
            }
        }
    }

    /**
     * Only fidel keys can open a set row, and only when the keyboard's openSetRow reports success;
     * the key then stays pressed and the whole keyboard is repainted.
     */
    public void openSet(KalKeyboard.Key key) {
        if (key != null && key.isFidelKey()) {
            if (mKeyboard.openSetRow(key)) {
                key.on();
                invalidateAllKeys();
                mSetRowOnScreen = true;
            }
        }
    }

    /**
     * The parent's set-row flag is cleared even when closeSetRow reports nothing to close.
     */
    public void closeSet() {
        if (mKeyboard.closeSetRow())
            invalidateAllKeys();
        getParentView().mSetRowOnScreen = false;

    }

    private void updateLastWord() {
        mKeyboardActionListener.searchFollowing();
    }

    /**
     * Handles MSG_WRITE: sends the key's code and codes when the index names a key with at least
     * one code.
     */
    private void write(int message) {
        KalKeyboard.Key key = getKey(message);
        if (key != null && key.codes.length > 0) {
            mKeyboardActionListener.onKey(key.code(), key.codes);
        }
    }

    /**
     * Sends the held key once more; delete goes through handleBackspace(true) instead of onKey. It
     * returns true in every case, so repeating goes on until MSG_REPEAT is removed.
     */
    private boolean repeatKey() {
        KalKeyboard.Key key = getKey(mRepeatKeyIndex);
        if (key != null && key.codes.length > 0) {
            int code = key.code();
            if (code == Keyboard.KEYCODE_DELETE) {
                mKeyboardActionListener.handleBackspace(true);
            } else {
                mKeyboardActionListener.onKey(code, key.codes);
            }
        }
        mLastSentIndex = mRepeatKeyIndex;
        return true;
    }

    /**
     * Clears double-tap tracking, so the next tap is treated as a first tap.
     */
    private void resetMultiTap() {
        mLastSentIndex = NOT_A_KEY;
        mDoubleTapped = false;
        mLastTapTime = -1;
    }

    public List<String> getSuggestions() {
        // Always the top-level view's list, so popup and panel child views show the same
        // suggestions.
        return getParentView().mSuggestions;
    }

    /**
     * Stores the list on this view and repaints only what changed. One suggestion repaints the
     * first prediction key; otherwise row 1 is repainted, plus the space key during a close match.
     * Nothing is repainted on a suggestion keyboard or while a popup is up.
     */
    public void setSuggestions(List<String> result) {
        mSuggestions = result;
        if (!mKeyboard.isSuggestionKeyboard() && !mPopupKeyboardOnScreen) {
            if (mSuggestions != null && mSuggestions.size() == 1) {
                invalidateKey(mKeyboard.predictFirstKey);
            } else {
                invalidateRow(1);
                if (mSpaceCloseMatch) {
                    invalidateKey(mKeyboard.spaceKey);
                }
            }
        }
    }

    /**
     * Linear scan in mKeys order; when keys overlap, the first one containing the point wins.
     */
    private int getKeyIndices(int x, int y, int[] allKeys) {
        final Keyboard.Key[] keys = mKeys;
        int primaryIndex = NOT_A_KEY;
        int i = 0;
        for (Keyboard.Key key : keys) {
            if (key.isInside(x, y)) {
                primaryIndex = i;
                break;
            }
            i++;
        }
        return primaryIndex;
    }

    /**
     * Resets everything when the keyboard closes: the set row, the suggestions, all popups and the
     * match flags.
     */
    @Override
    public void closing() {
        super.closing();
        mKeyboard.closeSetRow();
        // Passing null clears the suggestions and repaints the prediction row with empty labels.
        setSuggestions(null);
        getParentView().mMoreSuggestionOnScreen = false;
        getParentView().mMoreShown = false;
        dismissPreviewPopup(NOT_A_KEY);
        dismissPopupKeyboard();
        dismissMoreSuggestion();
        dismissMessage();
        mCloseMatch = false;
        mSpaceCloseMatch = false;
        mStopSpaceCloseMatch = false;
    }

    /**
     * Ends a touch: it releases pressed keys, updates the match flags, clears the touch fields,
     * cancels the repeat and long press, and closes the popup keyboard.
     */
    private void resetTouch() {

        Keyboard.Key current = mCurrentKey;
        Keyboard.Key setkey = mCurSetKey;

        if (current != null && KalKeyboard.isKeyOn(current)) {
            // A fidel key stays pressed while its set row is open, keeping the row's anchor
            // highlighted.
            if (!KalKeyboard.isFidelKey(current) || !mSetRowOnScreen) {

                KalKeyboard.setKeyOff(current);
                if (!mKeyboardChanged
                        && (!mSetRowOnScreen || !KalKeyboard
                        .isFidelKey(current))) {

                    invalidateKey(current);
                }
            }
        }

        if (setkey != null && KalKeyboard.isKeyOn(setkey)) {
            KalKeyboard.setKeyOff(setkey);
            invalidateKey(setkey);
        }
        // && binds tighter than ||, so this reads as a non-null key that is either space or a
        // prediction key.
        if (current != null && KalKeyboard.isSpaceKey(current) || current != null
                && KalKeyboard.isPredictKey(current)) {
            mStopSpaceCloseMatch = false;
        }
        if (mSpaceCloseMatch && current != null
                && KalKeyboard.isDeleteKey(current)) {
            mStopSpaceCloseMatch = true;
        }

        if (mCloseMatch) {
            mCloseMatch = false;
        }
        // Clearing the close match repaints space so the matched background goes away.
        if (mSpaceCloseMatch) {
            mSpaceCloseMatch = false;
            invalidateKey(mKeyboard.spaceKey);
        }
        mCurrentKey = null;
        mCurSetKey = null;
        mDownX = 0;
        mDoubleTapped = false;
        mMoreShown = false;
        removeMessages();
        dismissPopupKeyboard();
        // A release on the more key leaves the panel open; any other release closes it.
        if (!KalKeyboard.isPredictMoreKey(current))
            getParentView().dismissMoreSuggestion();
    }

    /**
     * Also clears mLongPressed, so ACTION_UP must read that flag before calling resetTouch.
     */
    private void removeMessages() {
        mLongPressed = false;
        mHandler.removeMessages(MSG_REPEAT);
        mHandler.removeMessages(MSG_LONGPRESS);
    }

    /**
     * isPopupShowing tests this view's own window, while the flags and popup view changed belong
     * to the parent; for a top-level view these are the same objects.
     */
    private void dismissPopupKeyboard() {
        KalKeyboardView parent = getParentView();
        if (parent != null && isPopupShowing()) {
            parent.mPopupKeyboardOnScreen = false;
            KalKeyboard.setKeyOff(parent.mPopupKeyboardView.mCurSetKey);
            parent.mPopupKeyboardView.invalidateAllKeys();
            parent.mPopupKeyboardView.mCurSetKey = null;
            parent.mPopupKeyboardWindow.dismiss();
        }
    }

    /**
     * Empties the panel's key labels before hiding it, so old words do not flash when it reopens.
     * While a message is up the window stays open, but the more key is still repainted and the
     * flag cleared.
     */
    private void dismissMoreSuggestion() {
        KalKeyboardView parent = getParentView();
        if (isMoreSuggestionShowing() && !mMessageViewOn) {
            List<Keyboard.Key> keys = parent.mMoreSuggestionView.getKeyboard().getKeys();
            for (Keyboard.Key key : keys) {
                key.label = "";
            }
            parent.mMoreSuggestionWindow.dismiss();
            dismissMessage();
        }
        invalidateKey(mKeyboard.moreKey);
        parent.mMoreSuggestionOnScreen = false;
    }

    /**
     * The window is dismissed before the nested dismissMoreSuggestion call, so the dismissMessage
     * that call makes finds no message showing and the recursion stops.
     */
    private void dismissMessage() {
        if (isMessageShowing()) {
            mMessageWindow.dismiss();
            if (mMessageKey != null) {
                mMessageKey.off();
                // A message from a panel key closes the whole panel, unless the current touch is
                // itself on a panel key.
                if (mMessageKey.isMoreSuggestionKey()
                        && !KalKeyboard.isMoreSuggestionKey(mCurrentKey)) {
                    dismissMoreSuggestion();
                } else {
                    invalidateKey(mMessageKey);
                }
                mMessageKey = null;
            }
        }
        mMessageViewOn = false;
    }

    /**
     * Closes the preview only when the request is NOT_A_KEY or names the key now shown, then
     * forgets that key.
     */
    private void dismissPreviewPopup(int keyIndex) {
        if (isPreviewShowing()
                && (keyIndex == NOT_A_KEY || keyIndex == mPreviewKeyIndex)) {
            mPreviewWindow.dismiss();
            // With NOT_A_KEY on an ordinary keyboard the previewed key is left on, so a key marked
            // on by other paths is not switched off here.
            if ((keyIndex != NOT_A_KEY || KalKeyboard.isSetKey(mPreviewKey) || mKeyboard.isNumKeyboard())
                    && mPreviewKey.isOn()) {
                mPreviewKey.off();
                invalidateKey(mPreviewKey);
            }
            mPreviewKey = null;
            mPreviewKeyIndex = NOT_A_KEY;
        }
    }

    /* DISCOVERING LONGCLICKS AND MESSAGES */
    protected boolean onLongPress(int keyIndex) {

        // The settings key sends KEYCODE_SETTINGS with null codes, the next-keyboard key opens the
        // input method picker, a prediction key shows the Add/Delete message, and every other key
        // opens its popup keyboard.
        KalKeyboard.Key popkey = getKey(keyIndex);

        // This overloads rather than overrides the base onLongPress(Key), so the base class never
        // calls it; it runs only from MSG_LONGPRESS. It returns true for every existing key, but
        // only the next-keyboard and settings keys use that flag later to suppress their release.
        mLongPressed = false;

        if (popkey != null) {
            if (popkey.isSettingKey()) {
                mKeyboardActionListener.onKey(KalKeyboard.KEYCODE_SETTINGS, null);
                mLongPressed = true;
            } else if (popkey.isNextKey()) {
                mKeyboardActionListener.showInputMethodPicker();
                mLongPressed = true;
            } else if (popkey.isPredictKey()) {
                showMessage(popkey);
                mLongPressed = true;
            } else {
                showPopupKeyboard(popkey);
                mLongPressed = true;
            }
        }

        return mLongPressed;
    }

    /* PreviewPopup
     * Requests a preview for fidel and set keys
     */

    private void sendPreviewMsg(int keyIndex) {
        // Only fidel and set keys get a preview; it is posted to the handler instead of shown
        // inline.
        KalKeyboard.Key key = getKey(keyIndex);
        if ((key != null && key.isFidelKey()) || KalKeyboard.isSetKey(key)) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SHOW_PREVIEW, keyIndex, 0));
        }
    }

    /* PreviewPopup
     * Shown above a touched fidel or set key
     */
    public void showPreview(int keyIndex) {

        // Shows the preview only when previews are on and the key differs from the one already
        // shown; on row-insert keyboards only set keys qualify.
        KalKeyboard.Key key = getKey(keyIndex);

        if (mShowPreview && key != null && key != mPreviewKey)
            if (KalKeyboard.isSetKey(key) || !mKeyboard.isRowInsertKeyboard()) {
                if ((key.isFidelKey() || KalKeyboard.isSetKey(key))) {
                    // The previous preview key is released and repainted before the new one is
                    // marked pressed.
                    if (mPreviewKey != null && mPreviewKey.isOn()) {
                        mPreviewKey.off();
                        invalidateKey(mPreviewKey);
                    }
                    key.on();
                    invalidateKey(key);
                    mPreviewKey = key;
                    mPreviewKeyIndex = keyIndex;

                    int popupWidth = mPreviewWidth;
                    int popupHeight = mPreviewHeight;

                    // The preview is centred over the key and its bottom sits a quarter key height
                    // above the key top. For example, x 100, width 60 and preview width 84 give
                    // 88; y 200, height 60 and preview height 78 give 107.
                    int popupPreviewX = key.x
                            + (popupWidth == 0 ? 0 : key.width / 2
                            - popupWidth / 2);
                    int popupPreviewY = key.y - key.height / 4 - popupHeight;

                    mPreviewButton.setText(key.label);
                    mPreviewBottom.setText("");

                    mPreviewButton
                            .setTextColor(KalKeyboard.mPopupTextColor[mThemeIndex]);
                    mPreview.setBackgroundColor(KalKeyboard.mPopupKeyColor[mThemeIndex]);

                    // On popup keyboards an ellipsis is shown under the preview label.
                    if (mKeyboard.isPopupKeyboard())
                        mPreviewBottom.setText("…");

                    // The window is shown once and then moved with update while the preview stays
                    // open.
                    if (!isPreviewShowing()) {

                        mPreviewWindow
                                .showAtLocation(this, 0, popupPreviewX, popupPreviewY);

                    } else {
                        mPreviewWindow.update(popupPreviewX, popupPreviewY,
                                popupWidth, popupHeight);

                    }
                }
            }

    }

    /* POPUP KEYBOARD) */

    @SuppressLint("InflateParams")
    private View buildPopupKeyboard(String popup) {
        // Strings of length 7 use one cached container and all other lengths share the second. Its
        // keyboard is built from the first string of that kind and reused after that; it returns
        // null when nothing is cached and this keyboard is neither a popup nor a row-insert
        // keyboard.
        View container;
        if (popup.length() == 7) {
            container = mPopup7Container;
        } else {
            container = mPopup8Container;
        }

        if (container == null
                && (mKeyboard.isPopupKeyboard() || mKeyboard
                .isRowInsertKeyboard())) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            container = inflater.inflate(R.layout.key_setview, null);
            KalKeyboardView keyboardView = (KalKeyboardView) container
                    .findViewById(R.id.kalkeyboardview);

            keyboardView
                    .setBackgroundColor(KalKeyboard.mKeyboardColor[mThemeIndex]);
            Context context = getContext();
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();
            Keyboard keyboard = new KalKeyboard(context, R.xml.popup, popup,
                    -1, paddingLeft + paddingRight);
            keyboardView.setKeyboard(keyboard);
            // The child view points back at this view, so its flags and suggestions resolve
            // through getParentView to here.
            keyboardView.setPopupParent(this);
            keyboardView.mParentView = this;
            if (popup.length() == 7) {
                mPopup7Container = container;
            } else {
                mPopup8Container = container;
            }
        }
        return container;
    }

    /**
     * Builds the more-suggestions panel once and caches it; it returns null when nothing is cached
     * and this keyboard is neither a popup nor a row-insert keyboard.
     */
    @SuppressLint("InflateParams")
    private View buildMoreSuggestionView() {
        View container = mMoreSuggestionContainer;
        if (container == null
                && (mKeyboard.isPopupKeyboard() || mKeyboard
                .isRowInsertKeyboard())) {
            LayoutInflater inflate = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = inflate.inflate(R.layout.key_setview, null);

            KalKeyboardView keyboardView = (KalKeyboardView) container
                    .findViewById(R.id.kalkeyboardview);
            keyboardView
                    .setBackgroundColor(KalKeyboard.mPopupKeyColor[mThemeIndex]);

            Keyboard keyboard = new KalKeyboard(mKeyboardActionListener, R.xml.more_suggestions);
            keyboardView.setKeyboard(keyboard);
            keyboardView.setPopupParent(this);
            keyboardView.mParentView = this;
            mMoreSuggestionContainer = container;
        }
        return container;
    }

    /* POPUP KEYBOARD */

    private void showPopupKeyboard(KalKeyboard.Key popkey) {
        // Works only on popup or row-insert keyboards. A set key is first mapped to the starter
        // fidel key of its first code, so the popup shows that fidel's family.
        if (popkey != null && (mKeyboard.isPopupKeyboard() || mKeyboard
                .isRowInsertKeyboard())) {

            if (KalKeyboard.isSetKey(popkey)) {
                char base = (char) popkey.codes[0];
                String fidel = PredictionEngine.starterFidel(base);
                popkey = mKeyboard.getKey(fidel);
            }

            if (popkey != null && popkey.popupCharacters != null) {
                View container = buildPopupKeyboard(popkey.popupCharacters
                        .toString());
                if (container != null) {
                    mPopupKeyboardView = (KalKeyboardView) container
                            .findViewById(R.id.kalkeyboardview);

                    Keyboard keyboard = mPopupKeyboardView.getKeyboard();

                    mPopupKeyboardView
                            .setBackgroundColor(KalKeyboard.mPopupKeyColor[mThemeIndex]);
                    int i = 0;
                    List<Keyboard.Key> keys = keyboard.getKeys();
                    // Key i of the popup gets character i as a set key; the popup keyboard must
                    // have no more keys than the string has characters.
                    for (Keyboard.Key key : keys) {
                        char c = popkey.popupCharacters.charAt(i);
                        key.codes = new int[] { c, KalKeyboard.KEYTYPE_SET, 0 };
                        key.label = String.valueOf(c);
                        i++;
                    }

                    Keyboard.Row row = popkey.row();
                    int keyH = (int) mContext.getResources().getDimension(R.dimen.keyset_height);
                    // The window is one keyset key tall plus two row gaps and overlaps the pressed
                    // key by one gap. For example, y 300, key height 50 and gap 10 give height 70
                    // and y 240.
                    int popupH = keyH + row.verticalGap * 2;
                    // handle width etc manually
                    int popupX = mKeyboard.leftOffset(popkey);
                    int popupY = popkey.y - popupH + row.verticalGap;

                    // The window itself is shown at the raw popupX, but touch mapping uses 0 when
                    // popupX is negative.
                    mPopupOffsetX = (popupX < 0) ? 0 : popupX;

                    View keyboardView = container.findViewById(R.id.kalkeyboardview);
                    keyboardView.setBackgroundColor(Color.TRANSPARENT);
                    container.setBackgroundColor(Color.TRANSPARENT);

                    int fw = mKeyboard.getMinWidth();
                    // Each character gets a tenth of the keyboard width; for example, a 1080 px
                    // width with 7 characters gives 756 px.
                    int popupW = fw / 10 * popkey.popupCharacters.length();

                    mPopupKeyboardWindow.setWidth(popupW);
                    mPopupKeyboardWindow.setHeight(popupH);
                    mPopupKeyboardWindow.setContentView(container);

                    // The flag is set before showing, so the repaints below already draw the
                    // joined background and popup colours.
                    mPopupKeyboardOnScreen = true;
                    mPopupKeyboardWindow.showAtLocation(this, 0, popupX, popupY);

                    // The popup replaces the preview, and the pressed key is repainted with its
                    // taller background.
                    dismissPreviewPopup(NOT_A_KEY);

                    // update key and screen
                    invalidateKey(mCurrentKey);

                    vibrateShort();
                }
            }
        }
    }

    /* MORE_SUGGESTION */

    private void showMoreSuggestion() {

        // Builds the panel if needed and shows it across the width left of the more key, starting
        // just below the prediction row.
        mMoreSuggestionContainer = buildMoreSuggestionView();

        if (mMoreSuggestionContainer != null) {
            mMoreSuggestionView = (KalKeyboardView) mMoreSuggestionContainer
                    .findViewById(R.id.kalkeyboardview);

            KalKeyboard.Key key = mKeyboard.moreKey;
            Keyboard.Row row = key.row();
            int popupW, popupH;

            // popupH first holds the row height plus 4, which becomes the y position; for example,
            // a row height of 50 gives y 54 and then a height of 185.
            popupH = row.defaultHeight + 4;

            int popupX = 0;
            int popupY = popupH;

            popupW = this.getWidth() - key.width;
            popupH = (int) (row.defaultHeight * 3.7);
            mMoreSuggestionView
                    .setBackgroundColor(KalKeyboard.mKeyColorList[mThemeIndex]);
            // The panel view reads this view's suggestions through mParentView, and
            // invalidateAllKeys makes drawKey fill its labels from them.
            mMoreSuggestionView.mParentView = this;

            mMoreSuggestionWindow.setWidth(popupW);
            mMoreSuggestionWindow.setHeight(popupH);
            mMoreSuggestionWindow.setContentView(mMoreSuggestionContainer);

            mMoreSuggestionOnScreen = true;
            mMoreSuggestionWindow.showAtLocation(this, 0, popupX, popupY);
            mMoreSuggestionView.invalidateAllKeys();

            vibrateShort();
        }
    }

    /**
     * Builds the single static message window on first use; later calls reuse it for every
     * instance.
     */
    private void buildMessageView() {
        if (mMessageWindow == null) {
            LayoutInflater inflate = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View container = inflate.inflate(R.layout.key_message, null);

            mMessageButton = (Button) container.findViewById(R.id.TextMessage);
            mMessageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button text set by showMessage decides the action. Delete removes the
                    // word from the dictionary and erases a character through
                    // handleBackspace(false); Add adds the word.
                    String text = String.valueOf(((Button) v).getText());
                    if (mMessageKey != null) {
                        String word = trimQuote(mMessageKey.label.toString());
                        // The search cache is cleared before the dictionary changes, so the next
                        // lookups reflect the change.
                        PredictionEngine.clearSearchCache();
                        if (text.equals("Delete")) {
                            PredictionEngine.deleteKal(word);
                            mMessageView.mKeyboardActionListener.handleBackspace(false);
                        } else if (text.equals("Add")) {
                            PredictionEngine.addKal(word);
                        }
                    }
                    // The message closes first, so that the panel it came from closes too.
                    mMessageView.dismissMessage();
                    mMessageView.dismissMoreSuggestion();
                }
            });
            mMessageWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mMessageWindow.setBackgroundDrawable(null);
        }
    }

    /**
     * Opens the Add/Delete message for a non-empty prediction key other than the more key. Add is
     * offered for words not in the dictionary and Delete for words in it.
     */
    private void showMessage(KalKeyboard.Key key) {
        buildMessageView();
        if (mMessageWindow != null && key.isPredictKey()
                && !key.isPredictMoreKey() && key.label.length() > 0) {
            int moreH = 0;
            // A first message from a prediction-row key closes the panel; a panel key's message is
            // moved down by the more key's height.
            if (mMessageKey == null && !key.isMoreSuggestionKey())
                dismissMoreSuggestion();
            if (isMoreSuggestionShowing() && key.isMoreSuggestionKey())
                moreH = getParentView().mKeyboard.moreKey.height;

            int x = key.x;
            int y = key.y + moreH;
            int w = key.width;
            int h = (int) mContext.getResources().getDimension(R.dimen.key_height_40);
            String word = trimQuote(key.label.toString());

            boolean suggested = !PredictionEngine.isInDictionary(word);

            String suggestion = suggested ? "Add" : "Delete";

            mMessageKey = key;
            mMessageView = this;
            mMessageButton.setText(suggestion);
            mMessageWindow.setWidth(w);
            mMessageWindow.setHeight((int) (1.3 * h));
            // Placed a quarter of the key width in and a third of its height down; for example, x
            // 0, width 200 and height 80 give 50 and 26 past the key top, with a window height of
            // 104.
            mMessageWindow.showAtLocation(getParentView(), 0, x + w / 4, y + h / 3);
            mMessageViewOn = true;
        }
    }

    // removes surrounding double quotes from a word label
    public static String trimQuote(String str) {
        // Only strings longer than 2 characters that start and end with a double quote lose them;
        // a quoted abc (5 characters) becomes abc. A lone pair of quotes and null come back
        // unchanged.
        if (str != null && str.length() > 2) {
            int strlen = str.length();

            String str1 = str.substring(0, 1);
            String str2 = str.substring(strlen - 1, strlen);

            if (str1.equals("\"") && str2.equals("\""))
                return str.substring(1, strlen - 1);
        }
        return str;
    }

    /**
     * **********************************************************************************************
     * PLAYBACK OF SOUND AND VIBRATION
     * ***********************************************************************************************
     **/

    private void playClick(int index) {
        // Handles MSG_CLICK; an index with no key gives null and no feedback.
        KalKeyboard.Key key = getKey(index);
        playClick(key);
    }

    /**
     * While a popup is on screen, every key only vibrates briefly. Delete, space and return get a
     * longer vibration and their own sound, prediction and message keys get a click sound without
     * vibration, and all other keys get a short vibration and the standard sound.
     */
    private void playClick(KalKeyboard.Key key) {
        if (key != null) {
            if (mPopupKeyboardOnScreen) {
                vibrateShort();
            } else if (key.isDeleteKey()) {
                vibrateLong();
                clickDelete();
            } else if (key.isSpaceKey()) {
                vibrateLong();
                clickSpacebar();
            } else if (key.isReturnKey()) {
                vibrateLong();
                clickReturn();
            } else if (key.isPredictKey() || key.isMessageKey()) {
                click();
            } else {
                vibrateShort();
                clickStandard();
            }
        }
    }

    /**
     * Short and long vibrations last 9 and 13 ms, and both are skipped when vibration is off.
     */
    private void vibrateShort() {
        if (mVibrate) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(9);
        }
    }

    private void vibrateLong() {
        if (mVibrate) {
            Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(13);
        }
    }

    /**
     * Each sound is played through the system sound effects and only when clicks are on.
     */
    private void click() {
        if (mClick) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    private void clickStandard() {
        if (mClick) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    private void clickDelete() {
        if (mClick) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
        }
    }

    private void clickReturn() {
        if (mClick) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
        }
    }

    private void clickSpacebar() {
        if (mClick) {
            mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
        }
    }

    /**
     * Keys are cast to KalKeyboard.Key, so mKeys must hold only that type; out-of-range indexes,
     * including NOT_A_KEY, give null.
     */
    private KalKeyboard.Key getKey(int keyIndex) {
        if (mKeys != null && keyIndex >= 0 && keyIndex < mKeys.length) {
            return (KalKeyboard.Key) mKeys[keyIndex];
        }
        return null;
    }

    private boolean isPreviewShowing() {
        return (mPreviewWindow != null && mPreviewWindow.isShowing());
    }

    private boolean isPopupShowing() {
        return (mPopupKeyboardWindow != null && mPopupKeyboardWindow
                .isShowing());
    }

    private boolean isMessageShowing() {
        return (mMessageWindow != null && mMessageWindow.isShowing());
    }

    /**
     * Reads the parent's window, so child views see the same panel state as the top-level view.
     */
    private boolean isMoreSuggestionShowing() {
        return (getParentView().mMoreSuggestionWindow != null && getParentView().mMoreSuggestionWindow
                .isShowing());
    }

    private boolean isWordSeparator(Keyboard.Key key) {
        final int keyCode = KalKeyboard.keyCode(key);
        return PredictionEngine.isWordSeparator(keyCode);
    }

    /* GETTING BUTTON COLOR */
    private int getKeyTextColor(Keyboard.Key key) {
        // The base colour comes from the key type. A pressed key that is not a modifier takes the
        // highlight text colour, or the popup text colour while a popup is up or on a row-insert
        // keyboard.
        int textColor = KalKeyboard.mKeyTextColorList[mThemeIndex];

        if (KalKeyboard.isMod34Key(key)) {
            textColor = KalKeyboard.mModkeyTextColor[mThemeIndex];
        } else if (KalKeyboard.isMod5Key(key)) {
            textColor = KalKeyboard.mSpacekeyTextColor[mThemeIndex];
        } else if (KalKeyboard.isSetKey(key)) {
            textColor = KalKeyboard.mPopupTextColor[mThemeIndex];
        }

        if (KalKeyboard.isKeyOn(key) && !KalKeyboard.isModKey(key)) {
            textColor = KalKeyboard.mHighlightTextColor[mThemeIndex];
            if (mPopupKeyboardOnScreen || mKeyboard.isRowInsertKeyboard()) {
                textColor = KalKeyboard.mPopupTextColor[mThemeIndex];
            }
        }

        return textColor;
    }

    /**
     * The background tint comes from the key type; a pressed key then takes the popup key colour,
     * and a pressed set key the highlight key colour.
     */
    private int getKeyColor(Keyboard.Key key) {
        int keyColor = KalKeyboard.mKeyColorList[mThemeIndex];

        if (KalKeyboard.isMod34Key(key)) {
            keyColor = KalKeyboard.mModkeyColor[mThemeIndex];
        }
        else if (KalKeyboard.isMod5Key(key)) {
            if (mSpaceCloseMatch && KalKeyboard.isSpaceKey(key))
                keyColor = R.drawable.key_matched;
            else
                keyColor = KalKeyboard.mSpacekeyColor[mThemeIndex];
        }
        else if (KalKeyboard.isSetKey(key)) {
            keyColor = KalKeyboard.mPopupKeyColor[mThemeIndex];
        }
        else if (KalKeyboard.isPredictKey(key)) {
            keyColor = KalKeyboard.mKeyboardColor[mThemeIndex];
        }
        // pressed keys take the popup color, pressed set keys the highlight color
        if (KalKeyboard.isKeyOn(key)) {
            keyColor = KalKeyboard.mPopupKeyColor[mThemeIndex];
            if (KalKeyboard.isSetKey(key)) {
                keyColor = KalKeyboard.mHighlightKeyColor[mThemeIndex];
            }
        }
        return keyColor;
    }

    /* GETTING BUTTON BACKGROUND */
    private Drawable getKeyDrawable(Keyboard.Key key) {
        // Set keys, prediction keys and keys pressed while a popup or row-insert keyboard is up
        // are square; the others are round. During a close match, space uses its matched drawable
        // without a tint.
        Drawable keyBackground;
        int res = R.drawable.key_bg_round;
        if (KalKeyboard.isSetKey(key) || KalKeyboard.isPredictKey(key)
                || (KalKeyboard.isKeyOn(key) && (mPopupKeyboardOnScreen || mKeyboard.isRowInsertKeyboard()))) {
            res = R.drawable.key_bg_square;
        }

        if (mSpaceCloseMatch && KalKeyboard.isSpaceKey(key))
            keyBackground = ContextCompat.getDrawable(mContext, R.drawable.key_matched);
        else {
            int bgcolor = getKeyColor(key);
            keyBackground = ContextCompat.getDrawable(mContext, res);
            keyBackground.setColorFilter(new PorterDuffColorFilter(
                    bgcolor, PorterDuff.Mode.SRC_ATOP));
        }

        return keyBackground;
    }

    /**
     * Converts dp to pixels with the density from init, plus half a pixel; 16 at density 2.5 gives
     * 40.5.
     */
    private float getTextSize(int dpSize) {
        return (dpSize * mDensity + 0.5f);
    }

    /******** MESSAGE HANDLER ********/

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        // Runs every posted touch event on the handler's thread. MSG_REPEAT reposts itself every
        // 50 ms while repeatKey returns true, and MSG_LONGPRESS, MSG_CLICK and MSG_WRITE carry the
        // key index in arg1.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_PREVIEW:
                    showPreview(msg.arg1);
                    break;
                case MSG_REMOVE_PREVIEW:
                    // msg.obj must be an Integer, as ACTION_UP posts it. NOT_A_KEY closes any preview,
                    // while an older index leaves a newer key's preview open.
                    dismissPreviewPopup((Integer) msg.obj);
                    break;
                case MSG_REPEAT:
                    if (repeatKey()) {
                        Message repeat = Message.obtain(this, MSG_REPEAT);
                        sendMessageDelayed(repeat, REPEAT_INTERVAL);
                    }
                    break;
                case MSG_LONGPRESS:
                    onLongPress(msg.arg1);
                    break;
                case MSG_CLICK:
                    playClick(msg.arg1);
                    break;
                case MSG_WRITE:
                    write(msg.arg1);
                    break;

            }
        }
    };
}
