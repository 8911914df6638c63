/*
 * Checks plain helpers of MainActivity: guide text decoding and time format, panel API addresses,
 * item keys and the choice of artwork.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own set-up
     * activity.
     */
    final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test public void guideTextIsDecodedOnlyWhenItIsBase64() {
        // Guide text that is valid Base64 is decoded as UTF-8, and plain text like News passes
        // through. A time string that does not parse is shown as given.
        assertEquals("Météo à 9h", app.guideTitle(Base64.encodeToString("Météo à 9h".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
        assertEquals("News", app.guideTitle("News"));
        assertEquals("1:05 PM", app.guideTime("2026-01-02 13:05:00"));
        assertEquals("tonight", app.guideTime("tonight"));
    }

    @Test public void panelAddressesAndKeysFollowTheKind() throws Exception {
        app.server = "http://h";
        app.user = "a b";
        app.pass = "p&q";
        // User and password are form-encoded, a space as + and & as %26, and an empty action
        // leaves off the action parameter.
        assertEquals("http://h/player_api.php?username=a+b&password=p%26q&action=get_series", app.api("get_series"));
        assertEquals("http://h/player_api.php?username=a+b&password=p%26q", app.api(""));
        app.kind = "series";
        // A key is the kind plus an id, preferring series_id over stream_id and falling back to
        // id.
        assertEquals("series:7", app.itemKey(new JSONObject().put("series_id", "7").put("stream_id", "9")));
        assertEquals("series:3", app.itemKey(new JSONObject().put("id", "3")));
        // An empty stream_icon does not count, so the cover is used.
        assertEquals("cover.png", app.artwork(new JSONObject().put("stream_icon", "").put("cover", "cover.png")));
    }
}
