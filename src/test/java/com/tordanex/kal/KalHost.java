package com.tordanex.kal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.vending.billing.StandInStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowSystemVibrator;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the keyboard: creates the input method, runs the PredictionEngine
 * service it starts, binds an EditText of a plain activity as the editor, lays the keyboard out
 * at the screen width, delivers onUpdateSelection after each edit and moves a finger on it.
 */
class KalHost {
    /** Records the key sounds the keyboard plays. */
    @Implements(AudioManager.class)
    public static class Sounds extends ShadowAudioManager {
        static List<Integer> played = new ArrayList<>();

        @Implementation
        protected void playSoundEffect(int effectType) {
            played.add(effectType);
        }
    }

    /** Records each vibration the keyboard asks for, in ms. */
    @Implements(className = "android.os.SystemVibrator")
    public static class Vibrations extends ShadowSystemVibrator {
        static List<Long> ms = new ArrayList<>();

        @Implementation(minSdk = 31)
        protected void vibrate(int uid, String opPkg, @ClassName("android.os.VibrationEffect") Object effect,
                String reason, @ClassName("android.os.VibrationAttributes") Object attributes) {
            super.vibrate(uid, opPkg, effect, reason, attributes);
            ms.add(getMilliseconds());
        }
    }

    /** Records the input method switches and pickers that the keyboard asks for. */
    @Implements(InputMethodManager.class)
    public static class Pickers extends ShadowInputMethodManager {
        static int switches;
        static int pickers;

        @Implementation
        protected boolean switchToNextInputMethod(IBinder imeToken, boolean onlyCurrentIme) {
            switches++;
            return true;
        }

        @Implementation
        protected void showInputMethodPicker() {
            pickers++;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final StandInStore store = new StandInStore();
    KalIMEKeyboard ime;
    KalKeyboardView view;
    Activity activity;
    EditText edit;
    private int selStart, selEnd;
    private String lastText = "";
    private KalKeyboardView touched;
    private long downTime;

    KalHost() {
        bindStore(store);
        // Android gives each service a context of its own, whose inflater builds views for the
        // service; Robolectric attaches the application's.
        ServiceController<KalIMEKeyboard> controller = Robolectric.buildService(KalIMEKeyboard.class);
        ime = controller.get();
        freshProcess();
        Context base = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, ime));
        ReflectionHelpers.setField(ContextWrapper.class, ime, "mBase", base);
        controller.create();
        // The system hands the input method's window a token before it shows.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken",
                ClassParameter.from(android.os.IBinder.class, new android.os.Binder()));
        runStartedServices();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A SIM in a charge country: the purchase check is in force.
        sim("us");
        clearReceived();
    }

    /** Forgets the sounds, vibrations, switches and pickers recorded so far. */
    static void clearReceived() {
        Sounds.played.clear();
        Vibrations.ms.clear();
        Pickers.switches = Pickers.pickers = 0;
    }

    /** Binds the stand-in store where Android would bind the app store's billing service. */
    static void bindStore(StandInStore store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** The SIM's country, lower case as TelephonyManager reports it. */
    static void sim(String country) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso(country);
    }

    /** Each test starts as a new process would, on this application's fresh data. */
    static void freshProcess() {
        io.objectbox.BoxStore store = ReflectionHelpers.getStaticField(SettingsActivity.class, "boxStore");
        if (store != null) {
            store.close();
        }
        ReflectionHelpers.setStaticField(SettingsActivity.class, "boxStore", null);
        ReflectionHelpers.setStaticField(PredictionEngine.class, "_this", null);
        ReflectionHelpers.setStaticField(Pref.class, "pref", null);
        ReflectionHelpers.setStaticField(KalKeyboardView.class, "mMessageWindow", null);
        PredictionEngine.clearSearchCache();
        for (String field : new String[]{"mActivity", "mOwnedList", "mProductList"}) {
            ReflectionHelpers.setStaticField(BillingService.class, field, null);
        }
    }

    /** Starts an activity from an intent the app sent, as Android would. */
    static <T extends Activity> T startActivity(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The preference screen that the activity shows. */
    static android.preference.PreferenceFragment fragment(Activity activity) {
        android.preference.PreferenceFragment shown = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof android.preference.PreferenceFragment) {
                shown = (android.preference.PreferenceFragment) f;
            }
        }
        return shown;
    }

    /** A tap on the preference with this title, as the screen's list hands it on. */
    static void click(android.preference.PreferenceFragment fragment, String title) {
        android.widget.ListView list = fragment.getView().findViewById(android.R.id.list);
        android.widget.ListAdapter adapter = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference
                    && title.equals(String.valueOf(((android.preference.Preference) item).getTitle()))) {
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalArgumentException("no preference " + title);
    }

    /** Types a word through the keyboard: a starter by a tap, another form from its key's popup. */
    void type(String word) {
        for (char c : word.toCharArray()) {
            String s = String.valueOf(c);
            if (c == ' ') {
                tap("#32");
            } else if (PredictionEngine.isStarterFidel(c)) {
                tap(s);
            } else {
                down(PredictionEngine.starterFidel(c));
                waitMs(300);
                move(s);
                up();
            }
        }
    }

    /** Runs each PredictionEngine intent that the app started, as the system would. */
    static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(PredictionEngine.class.getName())) {
                Robolectric.buildIntentService(PredictionEngine.class, intent).create().get()
                        .onHandleIntent(intent);
            }
        }
    }

    /** Starts input in a fresh EditText of the given type, as a focused editor does. */
    void open(int inputType, int imeOptions) {
        edit = new EditText(activity);
        edit.setInputType(inputType);
        edit.setImeOptions(imeOptions);
        activity.setContentView(edit);
        edit.requestFocus();
        // The editor's window has the focus, so key events that the input method sends reach it.
        ReflectionHelpers.callInstanceMethod(edit.getViewRootImpl(), "windowFocusChanged",
                ClassParameter.from(boolean.class, true));
        EditorInfo info = new EditorInfo();
        InputConnection ic = edit.onCreateInputConnection(info);
        InputMethod im = (InputMethod) ime.onCreateInputMethodInterface();
        im.bindInput(new InputBinding(ic, null, 0, 0));
        im.startInput(ic, info);
        if (view == null) {
            view = (KalKeyboardView) ime.onCreateInputView();
        }
        ime.onStartInputView(info, false);
        layout();
        lastText = "";
        selStart = selEnd = 0;
        settle();
    }

    void openText() {
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
    }

    void layout() {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /** Empties the editor, as sending a message does. */
    void clear() {
        edit.setText("");
        settle();
    }

    String text() {
        return edit.getText().toString();
    }

    KalKeyboard keyboard() {
        return (KalKeyboard) view.getKeyboard();
    }

    KalKeyboardView popupView() {
        return ReflectionHelpers.getField(view, "mPopupKeyboardView");
    }

    KalKeyboardView moreView() {
        return ReflectionHelpers.getField(view, "mMoreSuggestionView");
    }

    boolean isShowing(String window) {
        android.widget.PopupWindow w = ReflectionHelpers.getField(view, window);
        return w != null && w.isShowing();
    }

    /** A key of the keyboard by label, "#CODE", or "#pN" for predict slot N. */
    static Keyboard.Key find(Keyboard keyboard, String name) {
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (name.startsWith("#p") ? KalKeyboard.isPredictKey(key) && !KalKeyboard.isPredictMoreKey(key)
                    && key.codes[0] == Integer.parseInt(name.substring(2))
                    : name.startsWith("#") && name.length() > 1 ? key.codes[0] == Integer.parseInt(name.substring(1))
                    : key.label != null && key.label.toString().equals(name)) {
                return key;
            }
        }
        return null;
    }

    Keyboard.Key key(String name) {
        Keyboard.Key key = find(keyboard(), name);
        if (key == null && isShowing("mMoreSuggestionWindow")) {
            key = find(moreView().getKeyboard(), name);
        }
        if (key == null && !isShowing("mPopupKeyboardWindow")) {
            throw new IllegalArgumentException("no key " + name);
        }
        return key;
    }

    void down(String name) {
        Keyboard.Key key = key(name);
        touched = view;
        if (isShowing("mMoreSuggestionWindow") && find(moreView().getKeyboard(), name) == key) {
            touched = moreView();
        }
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, key.x + key.width / 2, key.y + key.height / 2);
    }

    /** Moves the finger onto a key, or onto a form of the open popup (hit-tested along x). */
    void move(String name) {
        Keyboard.Key key = key(name);
        int x, y;
        if (isShowing("mPopupKeyboardWindow") && (key == null || find(popupView().getKeyboard(), name) != null)) {
            // A slide selects a form only once the finger has left the pressed key's band.
            List<Keyboard.Key> forms = popupView().getKeyboard().getKeys();
            if (ReflectionHelpers.getField(popupView(), "mCurSetKey") == null) {
                int downX = ReflectionHelpers.getField(view, "mDownX");
                Keyboard.Key far = forms.get(0);
                for (Keyboard.Key form : forms) {
                    if (Math.abs(popupX(form) - downX) > Math.abs(popupX(far) - downX)) {
                        far = form;
                    }
                }
                touch(MotionEvent.ACTION_MOVE, popupX(far), 1);
            }
            key = find(popupView().getKeyboard(), name);
            x = popupX(key);
            y = 1;
        } else {
            x = key.x + key.width / 2;
            y = key.y + key.height / 2;
        }
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    private int popupX(Keyboard.Key form) {
        return form.x + form.width / 2 + (Integer) ReflectionHelpers.getField(view, "mPopupOffsetX");
    }

    void up() {
        touch(MotionEvent.ACTION_UP, 0, 0);
        settle();
    }

    void tap(String name) {
        down(name);
        up();
    }

    void hold(String name, long ms) {
        down(name);
        waitMs(ms);
        up();
    }

    void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    void touch(int action, int x, int y) {
        MotionEvent me = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        touched.onTouchEvent(me);
        me.recycle();
        shadowOf(Looper.getMainLooper()).idle();
        deliverSelection();
    }

    /** Lets the search threads finish and the main looper run what they posted, then draws. */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverSelection();
            boolean waited = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof KalIMEKeyboard.SearchThread) {
                    try {
                        t.join(5000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    waited = true;
                }
            }
            if (!waited && shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
        }
        frame();
    }

    /** Draws the keyboard, as the screen does on each frame. */
    android.graphics.Bitmap frame() {
        if (view == null) {
            return null;
        }
        for (String window : new String[]{"mPopupKeyboardWindow", "mMoreSuggestionWindow"}) {
            android.widget.PopupWindow popup = ReflectionHelpers.getField(view, window);
            if (popup.isShowing()) {
                draw(popup.getContentView(), popup.getWidth(), popup.getHeight());
            }
        }
        return draw(view, view.getWidth(), view.getHeight());
    }

    static android.graphics.Bitmap draw(View v, int width, int height) {
        if (v.getWidth() != width || v.getHeight() != height) {
            v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, width, height);
        }
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, width),
                Math.max(1, height), android.graphics.Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Android tells the input method of every change of the editor's text or selection. */
    private void deliverSelection() {
        if (edit == null) {
            return;
        }
        int start = edit.getSelectionStart(), end = edit.getSelectionEnd();
        String text = text();
        if (start != selStart || end != selEnd || !text.equals(lastText)) {
            int oldStart = selStart, oldEnd = selEnd;
            selStart = start;
            selEnd = end;
            lastText = text;
            ime.onUpdateSelection(oldStart, oldEnd, start, end, -1, -1);
        }
    }

    /** The predict row's labels, as drawn. */
    java.util.List<String> predictRow() {
        java.util.List<String> labels = new java.util.ArrayList<>();
        java.util.List<String> suggestions = view.getSuggestions();
        for (Keyboard.Key key : keyboard().getKeys()) {
            if (KalKeyboard.isPredictKey(key) && !KalKeyboard.isPredictMoreKey(key)) {
                int code = key.codes[0];
                labels.add(suggestions != null && code < suggestions.size() ? suggestions.get(code) : "");
            }
        }
        return labels;
    }
}
