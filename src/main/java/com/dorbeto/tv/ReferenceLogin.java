/*
 * Builds the sign-in screen inside the activity's root view: a centered, width-capped column with
 * the logo, then a panel holding two server toggle buttons, username and password fields, a hidden
 * remember checkbox, a sign-in button and a server-settings button. Pressing sign in copies the
 * fields into the activity and runs a background request against the activity's API address. The
 * reply's user_info must carry auth 1 and an active status; the account is then stored, in-memory
 * caches are cleared, the saved account is kept or removed, and the home screen opens. wireRemote
 * links the four controls for D-pad and keyboard use, so the form works with a remote as well as
 * touch.
 */
package com.dorbeto.tv;

import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;

final class ReferenceLogin {
    final MainActivity activity;
    final ReferenceStyle style;

    ReferenceLogin(MainActivity activity) {
        this.activity = activity;
        style = new ReferenceStyle(activity);
    }

    void show() {
        activity.screen("login");
        activity.root.setPadding(activity.dp(16), activity.dp(20), activity.dp(16), activity.dp(20));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout page = activity.column();
        page.setGravity(Gravity.CENTER);
        scroll.addView(page);
        // Weight 1 with zero height lets the scroll view take the space left in the root column,
        // and fill-viewport stretches the centered page to that height so a short form sits
        // mid-screen.
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout col = activity.column();
        col.setGravity(Gravity.CENTER);
        // Caps the form at 334dp but keeps 16dp margins on narrow screens: at 360dp wide the width
        // is min(334, 328) = 328dp, while a 960dp screen keeps 334dp.
        int formWidth = Math.min(334, activity.getResources().getConfiguration().screenWidthDp - 32);
        page.addView(col, new LinearLayout.LayoutParams(activity.dp(formWidth), -2));
        col.addView(activity.logo(118));
        TextView welcome = style.label("Welcome back", 22, Color.WHITE);
        welcome.setTypeface(null, android.graphics.Typeface.BOLD);
        col.addView(welcome);
        col.addView(style.label("Your entertainment starts here.", 12, ReferenceStyle.MUTED));
        activity.gap(col, 18);

        LinearLayout form = activity.column();
        form.setPadding(activity.dp(24), activity.dp(20), activity.dp(24), activity.dp(20));
        form.setBackground(style.box(ReferenceStyle.PANEL, 0, 16));
        TextView credentials = style.label("CONNECT TO YOUR ACCOUNT", 11, ReferenceStyle.MUTED);
        credentials.setLetterSpacing(.06f);
        form.addView(credentials);
        activity.gap(form, 10);
        col.addView(form, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout serverRow = activity.row();
        // Both buttons exist before either click handler is attached, so each handler below can
        // restyle the other.
        Button primaryServer = style.action("Server 1", () -> {});
        Button mirrorServer = style.action("Server 2", () -> {});
        // Choosing a server only sets activity.server and swaps which button looks active; nothing
        // is requested until sign in.
        primaryServer.setOnClickListener(v -> {
            activity.server = "https://server-one.example";
            primaryServer.setBackground(style.states(ReferenceStyle.ACTIVE, true, 8));
            mirrorServer.setBackground(style.states(ReferenceStyle.PANEL, false, 8));
        });
        mirrorServer.setOnClickListener(v -> {
            activity.server = "https://server-two.example";
            mirrorServer.setBackground(style.states(ReferenceStyle.ACTIVE, true, 8));
            primaryServer.setBackground(style.states(ReferenceStyle.PANEL, false, 8));
        });
        // The first highlight is taken from the current server; with the second server saved,
        // both buttons start as its click styles them.
        boolean mirror = activity.server.contains("server-two.example");
        // With the second server saved, mirror is true, so the first button gets the panel colour
        // and the next line marks the second active; otherwise only the first button is restyled
        // here.
        primaryServer.setBackground(style.states(mirror ? ReferenceStyle.PANEL : ReferenceStyle.ACTIVE, activity.server.contains("server-one.example"), 8));
        if (mirror) mirrorServer.setBackground(style.states(ReferenceStyle.ACTIVE, true, 8));
        serverRow.addView(primaryServer, new LinearLayout.LayoutParams(0, activity.dp(42), 1));
        // Only the second button gets a left margin, giving an 8dp gap between two equal-weight
        // halves.
        LinearLayout.LayoutParams mirrorParams = new LinearLayout.LayoutParams(0, activity.dp(42), 1);
        mirrorParams.setMargins(activity.dp(8), 0, 0, 0);
        serverRow.addView(mirrorServer, mirrorParams);
        form.addView(serverRow);
        activity.gap(form, 12);
        EditText user = activity.input("Username", false);
        EditText pass = activity.input("Password", true);
        user.setContentDescription("Username");
        pass.setContentDescription("Password");
        // Prefills from the credentials the activity already holds, so returning to this screen
        // shows the last values entered.
        user.setText(activity.user);
        pass.setText(activity.pass);
        user.setBackground(style.box(ReferenceStyle.PANEL, ReferenceStyle.EDGE, 8));
        pass.setBackground(style.box(ReferenceStyle.PANEL, ReferenceStyle.EDGE, 8));
        form.addView(user, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        activity.gap(form, 12);
        form.addView(pass, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        activity.gap(form, 12);
        CheckBox remember = new CheckBox(activity);
        remember.setText("Remember this account");
        remember.setTextColor(ReferenceStyle.MUTED);
        // The checkbox stays hidden, but its checked value, read from the remember preference with
        // true as the default, still decides after a successful login whether the account is
        // saved.
        remember.setChecked(activity.prefs.getBoolean("remember", true));
        remember.setVisibility(View.GONE);
        form.addView(remember);
        Button signin = style.primary("Sign in", () -> {
            // Only the username is trimmed; the password is kept exactly as typed, so spaces stay
            // part of it.
            activity.user = user.getText().toString().trim();
            activity.pass = pass.getText().toString();
            if (activity.user.isEmpty() || activity.pass.isEmpty()) {
                activity.message("Enter your username and password.");
                return;
            }
            activity.message("Connecting…");
            activity.generation++;
            // The URL is computed once here, before the background task starts, and captured as a
            // final value for it.
            final String authUrl = activity.api("");
            ((InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(pass.getWindowToken(), 0);
            // The first lambda may throw to end the attempt; the second receives the userInfo it
            // returns.
            activity.async(() -> {
                JSONObject loginData = new JSONObject(activity.request(authUrl));
                JSONObject userInfo = loginData.optJSONObject("user_info");
                // Rejects a reply with no user_info object or with auth other than 1; optInt
                // yields 0 for a missing or non-numeric auth, so those fail too.
                if (userInfo == null || userInfo.optInt("auth") != 1) throw new IOException("Account login was not accepted.");
                // A missing status counts as Active, and case is ignored, so "active" passes while
                // a status such as "Expired" throws with that word in the message.
                String accountStatus = userInfo.optString("status", "Active");
                if (!"Active".equalsIgnoreCase(accountStatus)) throw new IOException("Account is " + accountStatus + ".");
                return userInfo;
            }, result -> {
                activity.account = (JSONObject) result;
                // Content cached for a previous account is dropped before home is shown.
                activity.memory.clear(); activity.previews.clear();
                activity.prefs.edit().putBoolean("remember", remember.isChecked()).apply();
                // The remember choice is saved first, then either saveAccount runs or the saved
                // entry is removed, so an unchecked box clears an account stored earlier.
                if (remember.isChecked()) activity.saveAccount(); else activity.prefs.edit().remove("saved").apply();
                activity.home();
            });
        });
        signin.setBackground(style.states(ReferenceStyle.AMBER, false, 32));
        signin.setTextColor(Color.WHITE);
        form.addView(signin, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        activity.gap(form, 10);
        Button serverSettings = style.action("Server settings", () -> activity.serverSettings());
        form.addView(serverSettings, new LinearLayout.LayoutParams(-1, activity.dp(30)));
        // activity.status now points at this form's empty label, placed under the buttons.
        activity.status = style.label("", 12, ReferenceStyle.MUTED);
        form.addView(activity.status);
        wireRemote(user, pass, signin, serverSettings);
        // Focus starts on the username so a remote user can type or move down at once.
        user.requestFocus();
    }

    // Chains D-pad focus through the form and lets remote keys submit the sign-in button.
    static void wireRemote(EditText user, EditText pass, Button signin, Button settings) {
        // The controls get fresh ids because the next-focus setters work by id; the loop links
        // each to its successor for down and forward and back for up, so up from settings reaches
        // sign in, while down from settings is left to default focus search.
        View[] ring = {user, pass, signin, settings};
        for (View view : ring) { view.setId(View.generateViewId()); view.setFocusable(true); }
        for (int index = 0; index < ring.length - 1; index++) {
            ring[index].setNextFocusDownId(ring[index + 1].getId());
            ring[index].setNextFocusForwardId(ring[index + 1].getId());
            ring[index + 1].setNextFocusUpId(ring[index].getId());
        }
        // Focus is moved by hand on D-pad down; only the first key-down moves it, and every event
        // for that key, repeats and key-up included, is consumed, so holding the key moves just
        // one field.
        user.setOnKeyListener((view, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) pass.requestFocus();
            return true;
        });
        // Same rule for the password field in both directions: down goes to sign in, up returns to
        // the username, and other keys pass through.
        pass.setOnKeyListener((view, code, event) -> {
            if (code != KeyEvent.KEYCODE_DPAD_DOWN && code != KeyEvent.KEYCODE_DPAD_UP) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                if (code == KeyEvent.KEYCODE_DPAD_DOWN) signin.requestFocus(); else user.requestFocus();
            return true;
        });
        user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The keyboard's Next action moves to the password field.
        user.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) return false;
            pass.requestFocus();
            return true;
        });
        // Done or Go on the password hides the keyboard and submits through performClick, the same
        // path as pressing the button.
        pass.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE && action != EditorInfo.IME_ACTION_GO) return false;
            ((InputMethodManager) view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
            signin.requestFocus();
            signin.performClick();
            return true;
        });
        // Centre, Enter and numpad Enter act as press-and-release: the first key-down shows the
        // pressed state, and key-up clicks only if that state is still set and the event was not
        // canceled, so held repeats click once.
        signin.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                    && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getRepeatCount() == 0) view.setPressed(true);
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_UP) {
                boolean shouldClick = view.isPressed(); view.setPressed(false);
                if (shouldClick && !event.isCanceled()) view.performClick();
                return true;
            }
            return false;
        });
    }
}
