/*
 * Covers the Profile tools: refreshing cached catalogs, manual and automatic update checks, the
 * version dialog, the mute setting and back-key navigation. feed rewrites the update entry the
 * panel serves. checkForUpdates clicks the button and returns the toast text, or null when an
 * update dialog appeared instead.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileToolsTest extends ScreenTest {
    /**
     * Sets versionCode, versionName and message in the panel's update entry; versionCode takes any
     * value, so non-numbers can be tested.
     */
    void feed(Object versionCode, String message) throws Exception {
        JSONObject data = Panel.data();
        data.getJSONObject("update").put("versionCode", versionCode).put("versionName", "0.8").put("message", message);
        Panel.write(data);
    }

    String checkForUpdates() {
        // Resetting toasts first keeps an earlier toast from being read as this answer.
        ShadowToast.reset();
        click("Check for updates");
        waitFor("update answer", () -> ShadowToast.getTextOfLatestToast() != null || shows("Update available"));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void refreshDeletesCachedListsSoChangesLoad() throws Exception {
        launchSignedIn();
        open("Live TV", "live");
        JSONObject data = Panel.data();
        data.getJSONArray("live").getJSONObject(0).put("name", "City News HD");
        Panel.write(data);
        app.onBackPressed();
        open("Live TV", "live");
        // The renamed channel is not seen yet because the list comes from the app's catalog cache.
        assertEquals("City News", app.catalog.names[0]);
        click("Profile");
        click("Refresh Live TV");
        assertTrue(shows("Refresh content"));
        click("OK");
        // Confirming the refresh deletes every file under catalogs in the cache directory, and the
        // next open fetches the new name.
        waitFor("cache emptied", () -> new File(app.getCacheDir(), "catalogs").listFiles().length == 0);
        open("Live TV", "live");
        assertEquals("City News HD", app.catalog.names[0]);
    }

    @Test public void checksForUpdatesByHand() throws Exception {
        launchSignedIn();
        click("Profile");
        feed(8, "Faster guide loading.");
        // Version code 8 is newer, so a dialog with name and message shows instead of a toast;
        // Download then opens a view intent for the download page.
        assertNull(checkForUpdates());
        assertTrue(shows("Lumacast 0.8 is available.") && shows("Faster guide loading."));
        click("Download");
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://lumacast.example/app-download/", download.getDataString());
        feed(7, "");
        // 7 is reported as current and a non-numeric code as unavailable. A 9000-character message
        // or a stopped panel is reported as a failed check.
        assertEquals("You have the latest Lumacast version.", checkForUpdates());
        feed("soon", "");
        assertEquals("Update information is unavailable.", checkForUpdates());
        feed(9, new String(new char[9000]).replace('\0', 'x'));
        assertEquals("Could not check for updates. Try again later.", checkForUpdates());
        Panel.stop();
        assertEquals("Could not check for updates. Try again later.", checkForUpdates());
    }

    @Test public void checksAutomaticallyAtMostTwiceADay() throws Exception {
        feed(8, "");
        launch();
        // At launch the app checks on its own and prompts for code 8.
        waitFor("prompt", () -> shows("Update available"));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        restart();
        later(2000);
        // A restart right after does not check again, so no prompt appears.
        assertFalse(shows("Update available"));
        // Backdating the last check by 13 hours makes the next launch check again. With code 7
        // there is no prompt, but updateCheckedAt is renewed to within the last minute.
        app.prefs.edit().putLong("updateCheckedAt", System.currentTimeMillis() - 13 * 3600 * 1000L).commit();
        feed(7, "");
        restart();
        later(2000);
        assertFalse(shows("Update available"));
        assertTrue(System.currentTimeMillis() - app.prefs.getLong("updateCheckedAt", 0) < 60000);
    }

    @Test public void showsTheVersionAndKeepsTheMuteSetting() {
        launchSignedIn();
        click("Profile");
        assertTrue(shows("DorbeTo 0.7"));
        click("App version");
        // The version dialog lists the app name and version, the platforms and the current display
        // mode.
        assertEquals("DorbeTo 0.7\nAndroid TV and mobile\nDisplay mode: Tablet",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        click("OK");
        click("Playback settings");
        get(CheckBox.class, "Mute player audio").performClick();
        click("Done");
        assertTrue(app.prefs.getBoolean("playerMuted", false));
        playMovie("Harbor Lights");
        assertEquals(0, app.media.volume);
    }

    @Test public void backKeyWalksBackToHomeAndLeaves() {
        launchSignedIn();
        open("TV Shows", "series");
        tile("Garden Club").performClick();
        assertEquals("detail", app.page);
        // Back steps out one level at a time: detail to browse, player to episodes, episodes to
        // the series browse, browse to home, and Profile to home. Back on home finishes the
        // activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("browse", app.page);
        tile("Garden Club").performClick();
        click("▶   Play");
        waitFor("episodes", () -> shows("Seeds"));
        click("E1");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("episodes", app.page);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("browse", app.page);
        assertEquals("series", app.kind);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("home", app.page);
        click("Profile");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("home", app.page);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(app.isFinishing());
    }
}
