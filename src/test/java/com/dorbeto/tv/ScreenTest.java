package com.dorbeto.tv;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity the way Android does, with the panel stand-in running, and works its screens as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public abstract class ScreenTest {
    static final String USER = "demo", PASSWORD = "demo-pass";
    int port;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void startPanel() throws Exception { port = Panel.start(); }

    @After public void closeApp() { if (controller != null) controller.pause().stop().destroy(); controller = null; }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        later(50);
        return app;
    }

    MainActivity restart() { closeApp(); return launch(); }

    /** Lets the given time pass on the app's clock, running what falls due. */
    void later(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Waits, in step with the app's clock, for work on the worker and the panel to show. */
    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            later(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) if (out.get(i) instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) out.get(i);
            for (int j = 0; j < group.getChildCount(); j++) out.add(group.getChildAt(j));
        }
        return out;
    }

    /** The views of the top window: the newest open dialog, else the activity. */
    List<View> screen() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return views(dialogs.get(i).getWindow().getDecorView());
        return views(app.getWindow().getDecorView());
    }

    /** A shown view whose text or description starts with the given text, or null. */
    <T extends View> T find(Class<T> type, String text) {
        for (View view : screen()) {
            CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
            if ((label == null || label.length() == 0) && !(view instanceof EditText)) label = view.getContentDescription();
            if (view instanceof EditText) label = ((EditText) view).getHint();
            if (type.isInstance(view) && view.isShown() && label != null && label.toString().startsWith(text)) return type.cast(view);
        }
        return null;
    }

    <T extends View> T get(Class<T> type, String text) {
        T view = find(type, text);
        if (view == null) fail("No " + type.getSimpleName() + " \"" + text + "\" on the screen");
        return view;
    }

    /** Whether a shown text on the top window holds the given text. */
    boolean shows(String text) {
        for (View view : screen()) if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        return find(View.class, text) != null;
    }

    void click(String text) { get(View.class, text).performClick(); later(20); }

    /** Scrolls the screen's list until a row shows the text. */
    void scrollTo(BooleanSupplier found) {
        for (int row = 0; !found.getAsBoolean() && row < app.itemList.getCount(); row++) { app.itemList.setSelection(row); later(50); }
    }

    /** Presses and releases a remote key, delivered as Android delivers it to the window. */
    void key(int code) {
        app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        later(20);
    }

    void type(String hint, String value) { get(EditText.class, hint).setText(value); later(20); }

    void signIn(String user, String password) {
        type("Username", user);
        type("Password", password);
        click("Sign in");
    }

    MainActivity.PosterTile findTile(String name) {
        for (View view : screen()) if (view instanceof MainActivity.PosterTile && ((MainActivity.PosterTile) view).caption.getText().toString().equals(name)) return (MainActivity.PosterTile) view;
        return null;
    }

    MainActivity.PosterTile tile(String name) {
        waitFor("titles", () -> app.catalog != null);
        scrollTo(() -> findTile(name) != null);
        assertNotNull("tile " + name, findTile(name));
        return findTile(name);
    }

    void open(String rail, String kind) {
        click(rail);
        waitFor(rail, () -> app.catalog != null && app.kind.equals(kind) && !app.categoryNames.isEmpty());
        later(300);
    }

    void playMovie(String name) {
        open("Movies", "vod");
        tile(name).performClick();
        click("▶   Play");
        playing();
    }

    void playing() { waitFor("playback", () -> app.media != null && app.video.isPlaying()); }

    /** Opens a series' episode list from its tile and waits for the given text. */
    void episodes(String series, String shown) {
        open("TV Shows", "series");
        tile(series).performClick();
        click("▶   Play");
        waitFor("episodes", () -> shows(shown));
    }

    MainActivity launchSignedIn() {
        launch();
        signIn(USER, PASSWORD);
        waitFor("home", () -> app.page.equals("home"));
        return app;
    }
}
