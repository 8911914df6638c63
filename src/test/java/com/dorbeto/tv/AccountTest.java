/*
 * Drives the sign-in, refusal, server-settings and profile flows through ScreenTest's helpers
 * against a test server, checking the page and server the activity reaches. Some steps use touch
 * and others use remote keys, and restart() checks what survives a relaunch.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class AccountTest extends ScreenTest {
    /**
     * Signs in by touch on the default server, then signs out and signs in on the second server
     * with the remote alone.
     */
    @Test public void signsInOnEitherServerByTouchOrRemote() {
        launch();
        signIn(USER, PASSWORD);
        assertTrue(shows("Connecting…"));
        waitFor("home", () -> app.page.equals("home"));
        assertEquals("https://server-one.example", app.server);

        restart();
        click("Profile");
        click("Sign out");
        click("Server 2");
        get(EditText.class, "Username").requestFocus();
        type("Username", USER);
        // DPAD_DOWN moves focus from username to password and then to the sign-in control, which
        // ENTER presses.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(get(EditText.class, "Password").isFocused());
        get(EditText.class, "Password").setText(PASSWORD);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        waitFor("home on server 2", () -> app.page.equals("home"));
        assertEquals("https://server-two.example", app.server);
    }

    /**
     * The empty password is rejected at once without a server call, so no wait is needed; the
     * wrong-password and disabled refusals come back from the server.
     */
    @Test public void refusesMissingWrongAndDisabledAccounts() {
        launch();
        signIn(USER, "");
        assertTrue(shows("Enter your username and password."));
        signIn(USER, "wrong");
        waitFor("refusal", () -> shows("Account login was not accepted."));
        signIn("lapsed", "lapsed-pass");
        waitFor("disabled", () -> shows("Account is Disabled."));
        assertEquals("login", app.page);
    }

    /**
     * An ftp address is refused and leaves the server unchanged. An http address is accepted with
     * its trailing slash removed, as the assertion below shows.
     */
    @Test public void serverSettingsTakeAValidAddressOnly() {
        launch();
        click("Server settings");
        get(EditText.class, "https://").setText("ftp://x");
        click("Save");
        assertTrue(shows("Enter a valid http or https server address."));
        assertEquals("https://server-one.example", app.server);
        click("Server settings");
        get(EditText.class, "https://").setText("http://127.0.0.1:" + port + "/");
        click("Save");
        assertEquals("http://127.0.0.1:" + port, app.server);
        signIn(USER, PASSWORD);
        waitFor("home", () -> app.page.equals("home"));
        assertEquals("http://127.0.0.1:" + port, app.server);
    }

    @Test public void remembersTheAccountAndShowsItsProfile() throws Exception {
        launchSignedIn();
        restart();
        assertEquals("home", app.page);
        click("Profile");
        // These are the expiry and creation moments, 45 days ahead and 400 days back, that the
        // profile is expected to show. Days remaining may read 44 or 45 depending on how the count
        // rounds.
        long expires = System.currentTimeMillis() / 1000 + 45 * 86400L, created = System.currentTimeMillis() / 1000 - 400 * 86400L;
        SimpleDateFormat day = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        for (String text : new String[] {"●   Active", "days remaining", day.format(new Date(expires * 1000)), "Subscription", "1 active of 2", USER, "Server 1", day.format(new Date(created * 1000))})
            assertTrue(text, shows(text));
        assertTrue(shows("44") || shows("45"));
    }

    /**
     * A blank name is ignored, and Switch account keeps the username filled in. After Sign out, a
     * restart still lands on login without the profile name.
     */
    @Test public void profileEditsTheNameSwitchesAndSignsOut() {
        launchSignedIn();
        click("Profile");
        click("Edit name");
        get(EditText.class, "Profile name").setText("Living room");
        click("Save");
        assertTrue(shows("Living room"));
        click("Edit name");
        get(EditText.class, "Profile name").setText("   ");
        click("Save");
        assertTrue(shows("Living room"));
        click("Switch account");
        assertEquals("login", app.page);
        assertEquals(USER, get(EditText.class, "Username").getText().toString());
        signIn(USER, PASSWORD);
        waitFor("home", () -> app.page.equals("home"));
        click("Profile");
        click("Sign out");
        assertEquals("login", app.page);
        restart();
        assertEquals("login", app.page);
        assertFalse(shows("Living room"));
    }
}
