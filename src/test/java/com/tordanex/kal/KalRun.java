/*
 * Drives the keyboard from a text script of one action per line, with Robolectric standing in for
 * Android. run reads the lines in order, splits each one into an action word and an argument, and
 * hands them to act. It then lets KalHost settle, follows the activities the app started or
 * finished, and prints a report of the text, predict row, keyboard, screen, dialog and the sounds,
 * vibrations and input method calls that were recorded. Open settings screens form a stack in
 * screens, and dialogs, buttons and shots look at its top or, when no screen is open, at the
 * keyboard.
 */
package com.tordanex.kal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the keyboard and its settings on a script of user actions, with Robolectric
 * as the host. Not part of the test run: mvn -q test -Dtest=KalRun -Dkal.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi",
        shadows = {KalHost.Sounds.class, KalHost.Pickers.class, KalHost.Vibrations.class})
public class KalRun {
    // Created at the start of run; every key action goes through it.
    private KalHost host;
    // Controllers of open settings screens, oldest first: follow adds and removes entries, and top
    // reads the last one.
    private final List<ActivityController<SettingsActivity>> screens = new ArrayList<>();
    // Directory that relative script and shot paths resolve against.
    private File base;

    @Test
    public void run() throws Exception {
        // Both values are system properties given with -D; kal.basedir defaults to the working
        // directory and kal.script to example.kal.
        base = new File(System.getProperty("kal.basedir", "."));
        File script = new File(System.getProperty("kal.script", "example.kal"));
        if (!script.isAbsolute()) {
            script = new File(base, script.getPath());
        }
        host = new KalHost();
        for (String line : Files.readAllLines(script.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without a report.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 2 keeps the argument whole, spaces included: "button Buy now" gives the
            // action "button" and the argument "Buy now", and a one-word line gets "".
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            act(words[0], arg);
            // settle lets the search threads finish before follow runs, and report reads the state
            // only after follow has started or closed any screens.
            host.settle();
            follow();
            report();
        }
    }

    private void act(String action, String arg) throws Exception {
        switch (action) {
            // "open email go" splits into ["email", "go"], which gives an email text field with
            // IME_ACTION_GO; without a second word the action is IME_ACTION_NONE.
            case "open":
                String[] parts = arg.split("\\s+");
                host.open(inputType(parts[0]), parts.length > 1 ? imeAction(parts[1]) : EditorInfo.IME_ACTION_NONE);
                break;
            case "tap":
                // A tap whose argument matches the text of the showing message button clicks that
                // button; any other argument is a key name for the host, such as "#32" for space.
                Button message = ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageButton");
                if (message != null && message.isShown() && message.getText().toString().equals(arg)) {
                    message.performClick();
                } else {
                    host.tap(arg);
                }
                break;
            case "down":
                host.down(arg);
                break;
            case "move":
                host.move(arg);
                break;
            case "up":
                host.up();
                break;
            case "wait":
                host.waitMs(Long.parseLong(arg));
                break;
            case "clear":
                host.clear();
                break;
            case "sim":
                KalHost.sim(arg.toLowerCase());
                break;
            case "settings":
                host.app.startActivity(new Intent(host.app, SettingsActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "click":
                KalHost.click(KalHost.fragment(top()), arg);
                break;
            case "theme":
                GridView grid = top().findViewById(R.id.gridview);
                // The argument is a cell index, used as both position and id; getChildAt gives
                // null for a cell that has not been laid out.
                int cell = Integer.parseInt(arg);
                grid.performItemClick(grid.getChildAt(cell), cell, cell);
                break;
            case "button":
                // A row of the shown dialog's list is tried first, then a Button with that text.
                if (!pickRow(arg)) {
                    button(arg).performClick();
                }
                break;
            case "back":
                // Cancels the top screen's dialog if it has one, otherwise presses back on the top
                // screen; with neither, it does nothing.
                if (dialog() != null) {
                    dialog().cancel();
                } else if (top() != null) {
                    top().onBackPressed();
                }
                break;
            case "shot":
                // Relative shot paths go under base, not under the working directory.
                File file = new File(arg).isAbsolute() ? new File(arg) : new File(base, arg);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    shot().compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("shot: " + file);
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
        // Runs what the action posted to the main looper before run calls settle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Any unknown word, "text" included, falls back to multi-line text.
    private static int inputType(String type) {
        switch (type) {
            case "number":
                return InputType.TYPE_CLASS_NUMBER;
            case "phone":
                return InputType.TYPE_CLASS_PHONE;
            case "password":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            case "email":
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            default:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
    }

    // An unknown or missing action word gives IME_ACTION_NONE.
    private static int imeAction(String action) {
        switch (action) {
            case "go":
                return EditorInfo.IME_ACTION_GO;
            case "next":
                return EditorInfo.IME_ACTION_NEXT;
            case "search":
                return EditorInfo.IME_ACTION_SEARCH;
            case "send":
                return EditorInfo.IME_ACTION_SEND;
            default:
                return EditorInfo.IME_ACTION_NONE;
        }
    }

    /** Does the host's part after an action: starts what the app started, ends what it finished. */
    private void follow() {
        // Loops until a pass changes nothing, because a screen that has just started or finished
        // can itself start activities or services.
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent intent;
            while ((intent = shadowOf(host.app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
                    // Only SettingsActivity intents become screens, and setup takes each one
                    // through create, start and resume; other intents are only printed.
                    screens.add(Robolectric.buildActivity(SettingsActivity.class, intent).setup());
                    changed = true;
                } else {
                    System.out.println("started: " + (intent.getAction() != null ? intent.getAction() : intent));
                }
            }
            // Walks from the top down, so remove(i) does not shift entries that are still to be
            // checked.
            for (int i = screens.size() - 1; i >= 0; i--) {
                if (screens.get(i).get().isFinishing()) {
                    // A finishing screen is taken through pause, stop and destroy, as Android
                    // would do after finish.
                    screens.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
            KalHost.runStartedServices();
            host.settle();
        }
    }

    private Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** The dialog that shows over the top screen. */
    private AlertDialog dialog() {
        // Scanned newest first, so the latest matching dialog wins.
        List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            // Unwraps context wrappers until an Activity is reached, to find the screen that owns
            // the dialog.
            while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            // Only a showing AlertDialog owned by the current top screen counts, so dialogs left
            // over from closed screens are ignored.
            if (dialog instanceof AlertDialog && dialog.isShowing() && owner == top()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** A tap on the row with this text in the shown dialog's list, if it has one. */
    private boolean pickRow(String text) {
        // With no dialog, or a dialog without a list, this returns false and the caller looks for
        // a button instead.
        ListView list = dialog() != null ? dialog().getListView() : null;
        for (int i = 0; list != null && i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // The row is matched on String.valueOf of its adapter item and clicked with its
                // own id.
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return true;
            }
        }
        return false;
    }

    private Button button(String text) {
        // Searches the dialog's window first, then the top screen's window, and the keyboard's
        // message button only when neither exists and the button shows.
        View root = dialog() != null ? dialog().getWindow().getDecorView()
                : top() != null ? top().getWindow().getDecorView() : null;
        Button message = ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageButton");
        if (root == null && message != null && message.isShown()) {
            root = message;
        }
        Button found = root == null ? null : find(root, text);
        // A missing button stops the run with an exception naming it.
        if (found == null) {
            throw new IllegalArgumentException("no button " + text);
        }
        return found;
    }

    // Depth-first in child order; the first Button whose text matches wins.
    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private void report() throws IllegalAccessException {
        // Newlines are escaped so the text stays on one report line.
        System.out.println("text: \"" + (host.edit != null ? host.text().replace("\n", "\\n") : "") + "\"");
        System.out.println("predict: " + (host.view != null ? host.predictRow() : "[]"));
        // The keyboard is named by its XML resource entry name, or "-" before any input view
        // exists.
        StringBuilder kb = new StringBuilder(host.view == null ? "-"
                : host.app.getResources().getResourceEntryName(host.keyboard().getResourceID()));
        if (host.view != null) {
            Keyboard.Key enter = host.keyboard().enterKey;
            if (enter != null) {
                // The return key's label, or "icon" when the key has no label.
                kb.append(", return ").append(enter.label != null ? enter.label : "icon");
            }
            if (host.isShowing("mPopupKeyboardWindow")) {
                kb.append(" + popup ").append(labels(host.popupView()));
            }
            if (host.isShowing("mMoreSuggestionWindow")) {
                kb.append(" + more panel ").append(labels(host.moreView()));
            }
            Button message = ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageButton");
            PopupWindow window = ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageWindow");
            if (window != null && window.isShowing()) {
                kb.append(" + message ").append(message.getText());
            }
        }
        System.out.println("keyboard: " + kb);
        System.out.println("screen: " + (top() == null ? "-" : KalHost.fragment(top()).getClass().getSimpleName()));
        AlertDialog dialog = dialog();
        if (dialog != null) {
            System.out.println(("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()).replace("\n", "\\n"));
        }
        List<String> received = new ArrayList<>();
        for (int effect : KalHost.Sounds.played) {
            received.add("sound " + soundName(effect));
        }
        for (long ms : KalHost.Vibrations.ms) {
            received.add("vibrate " + ms + " ms");
        }
        for (int i = 0; i < KalHost.Pickers.switches; i++) {
            received.add("switch input method");
        }
        for (int i = 0; i < KalHost.Pickers.pickers; i++) {
            received.add("input method picker");
        }
        if (!received.isEmpty()) {
            System.out.println("android: " + String.join(", ", received));
        }
        // The recordings are cleared after each report, so each report lists only what its own
        // action caused.
        KalHost.clearReceived();
    }

    /** An AudioManager sound effect by its constant's name, without FX_. */
    private static String soundName(int effect) throws IllegalAccessException {
        // Matches the public int FX_ constants by value; an effect equal to
        // AudioManager.FX_KEY_CLICK prints KEY_CLICK, and a value with no match prints as a
        // number.
        for (java.lang.reflect.Field field : AudioManager.class.getFields()) {
            if (field.getName().startsWith("FX_") && field.getType() == int.class && field.getInt(null) == effect) {
                return field.getName().substring(3);
            }
        }
        return String.valueOf(effect);
    }

    private static String labels(KalKeyboardView view) {
        List<String> labels = new ArrayList<>();
        // Keys without a label, such as icon keys, show as "".
        for (android.inputmethodservice.Keyboard.Key key : view.getKeyboard().getKeys()) {
            labels.add(key.label == null ? "" : key.label.toString());
        }
        return labels.toString();
    }

    /** What shows: the settings screen with its dialog, or the keyboard with its popups. */
    private Bitmap shot() {
        // An open settings screen takes precedence over the keyboard.
        if (top() != null) {
            View decor = top().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog() != null) {
                View d = dialog().getWindow().getDecorView();
                // The dialog is drawn at nine tenths of the screen width and centred: a 720 px
                // decor gives w = 648 and a left offset of 36; its height is capped at the
                // screen's.
                int w = decor.getWidth() * 9 / 10;
                d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
                // Dims the screen behind the dialog before the dialog is drawn on top.
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((decor.getWidth() - w) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
            return bitmap;
        }
        Bitmap keyboard = host.frame();
        // Half a keyboard height of white margin is added above the keys for the popup windows,
        // whose y positions are shifted by the same margin; a 600 px keyboard gives a 900 px
        // image.
        int margin = keyboard.getHeight() / 2;
        Bitmap bitmap = Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(keyboard, 0, margin, null);
        List<PopupWindow> windows = new ArrayList<>();
        // The order sets the stacking: preview first, then the popup keyboard, the more panel and
        // the message window, each drawn over the ones before it.
        for (String name : new String[]{"mPreviewWindow", "mPopupKeyboardWindow", "mMoreSuggestionWindow"}) {
            windows.add(ReflectionHelpers.getField(host.view, name));
        }
        windows.add(ReflectionHelpers.getStaticField(KalKeyboardView.class, "mMessageWindow"));
        for (PopupWindow window : windows) {
            if (window != null && window.isShowing()) {
                View root = window.getContentView().getRootView();
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                // When the window's own width or height is 0 or negative, as with WRAP_CONTENT,
                // the root's laid-out size is used.
                int w = window.getWidth() > 0 ? window.getWidth() : root.getWidth();
                int h = window.getHeight() > 0 ? window.getHeight() : root.getHeight();
                // Placed at the window's layout x and y, moved down by the margin.
                canvas.drawBitmap(KalHost.draw(root, w, h), params.x, params.y + margin, null);
            }
        }
        return bitmap;
    }
}
