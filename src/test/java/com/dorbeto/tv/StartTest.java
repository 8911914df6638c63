/*
 * Launches the app signed out and checks the login page's greeting, both server labels, fields and
 * buttons, and that signing in with nothing typed asks for credentials.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends ScreenTest {
    @Test public void startShowsSignInAndAsksForCredentials() {
        launch();
        assertEquals("login", app.page);
        for (String text : new String[] {"Welcome back", "Server 1", "Server 2", "Username", "Password", "Sign in", "Server settings"}) assertTrue(text, shows(text));
        click("Sign in");
        assertTrue(shows("Enter your username and password."));
    }
}
