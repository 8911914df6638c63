package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerTest extends ScreenTest {
    /**
     * Scrolls the channel into view and clicks it, clicking once more after 20 ms if the first
     * click did not reach the player, then fails unless the player is showing.
     */
    void playChannel(String name) {
        scrollTo(() -> find(Button.class, name) != null);
        for (int i = 0; i < 2 && !app.page.equals("player"); i++) { get(Button.class, name).performClick(); later(20); }
        assertEquals("player", app.page);
    }

    /** Taps the picture, which brings back hidden controls. */
    void tap() {
        // Only an up event is sent, with both down time and event time set to now, at a point
        // inside the video view.
        long now = SystemClock.uptimeMillis();
        app.video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * Clicks a list row of the latest dialog, then lets the app react.
     */
    void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        later(20);
    }

    @Test public void playsMoviesEpisodesAndChannelsFromThePanel() {
        launchSignedIn();
        playMovie("Harbor Lights");
        assertTrue(shows("Harbor Lights"));
        assertTrue(app.video.address.toString().endsWith("/movie/demo/demo-pass/201.mp4"));
        // The loading spinner is hidden once the movie has started.
        assertEquals(View.GONE, app.controls.spinner.getVisibility());
        later(5000);
        // After 5 s the clock reads 0:04 or 0:05, allowing for start-up, against the 10-minute
        // length.
        assertTrue(app.controls.time.getText().toString().matches("0:0[45] / 10:00"));

        app.onBackPressed();
        episodes("Garden Club", "Seeds");
        click("E1");
        playing();
        assertTrue(app.video.address.toString().endsWith("/series/demo/demo-pass/441.mp4") && shows("Seeds"));

        app.onBackPressed();
        // Back from an episode returns to the episodes page, not to browse.
        assertEquals("episodes", app.page);
        app.onBackPressed();
        click("Live TV");
        waitFor("channels", () -> app.catalog != null);
        playChannel("City News");
        playing();
        assertTrue(app.video.address.toString().endsWith("/live/demo/demo-pass/101.ts"));
        // Live streams have no length, so the time label just says LIVE.
        assertEquals("LIVE", app.controls.time.getText().toString());
    }

    @Test public void controlsPauseSeekDragVolumeHideAndGoBack() {
        launchSignedIn();
        playMovie("Mountain Run");
        later(5000);
        tap();
        // At about 5 s, −10s clamps to 0 rather than going negative; +10s then lands near 10000.
        click("−10s");
        assertEquals(0, app.video.getCurrentPosition(), 100);
        click("+10s");
        assertEquals(10000, app.video.getCurrentPosition(), 500);
        SeekBar timeline = app.controls.timeline;
        // The listener calls bracket setProgress as a user drag would. Progress 500 puts the
        // 01:30:00 film at 2700000 ms, its midpoint.
        shadowOf(timeline).getOnSeekBarChangeListener().onStartTrackingTouch(timeline);
        timeline.setProgress(500);
        shadowOf(timeline).getOnSeekBarChangeListener().onStopTrackingTouch(timeline);
        assertEquals(2700000, app.video.getCurrentPosition(), 500);
        click("Play / pause");
        assertFalse(app.video.isPlaying());
        // Pausing writes the current position into history at once.
        assertEquals(2700000, app.history().optJSONObject(0).optInt("position"), 500);
        click("Play / pause");
        assertTrue(app.video.isPlaying());

        click("Volume");
        // The mute state here depends on the saved setting, so these clicks bring it to muted
        // whatever it was.
        click(app.controls.muted() ? "Unmute" : "Mute");
        if (!app.prefs.getBoolean("playerMuted", false)) click("Mute");
        assertTrue(app.prefs.getBoolean("playerMuted", false));
        // Muting sets the session volume to 0 and stores playerMuted. Unmuting clears the setting
        // and leaves a nonzero music stream volume.
        assertEquals(0, app.media.volume);
        click("Unmute");
        assertFalse(app.prefs.getBoolean("playerMuted", false));
        assertTrue(((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        click("Done");

        // After 4.1 s with no input the controls hide, and a tap shows them again.
        later(4100);
        assertEquals(View.INVISIBLE, app.controls.chrome.getVisibility());
        tap();
        assertEquals(View.VISIBLE, app.controls.chrome.getVisibility());
        // Back leaves the player for the movie list it came from.
        click("Back");
        assertEquals("browse", app.page);
        assertEquals("vod", app.kind);
    }

    @Test public void liveStepsThroughChannelsAndMarksFailedAndWorking() {
        launchSignedIn();
        open("Live TV", "live");
        playChannel("City News");
        click("Next");
        // Next and Previous step through the live list, as the stream ids 102 and 101 show.
        assertTrue(app.video.address.toString().endsWith("/102.ts"));
        click("Previous");
        assertTrue(app.video.address.toString().endsWith("/101.ts"));
        playing();
        // After 16 s of playback the channel's key is in workingLive.
        later(16000);
        assertTrue(app.prefs.getStringSet("workingLive", null).contains("live:101"));
        tap();

        app.onBackPressed();
        waitFor("channels", () -> app.catalog != null);
        playChannel("Offline Channel");
        // A stream that cannot play shows an error; after going back, that channel is sorted last
        // in the list.
        waitFor("error", () -> shows("This stream could not be played."));
        app.onBackPressed();
        waitFor("channels", () -> app.catalog != null);
        assertEquals("Offline Channel", app.catalog.names[app.matches[app.matches.length - 1]]);
    }

    @Test public void progressIsSavedAndPlaybackResumes() {
        launchSignedIn();
        playMovie("Quiet Rooms");
        later(16000);
        int saved = app.history().optJSONObject(0).optInt("position");
        // Progress is saved periodically while playing, so after 16 s the saved value lies between
        // 10 and 15 s rather than at the exact position.
        assertTrue(saved > 10000 && saved <= 15000);
        later(5000);
        int left = app.video.getCurrentPosition();
        app.onBackPressed();
        // Leaving the player saves the exact current position, and playing again resumes at or
        // after it.
        assertEquals(left, app.history().optJSONObject(0).optInt("position"));
        tile("Quiet Rooms").performClick();
        click("▶   Play");
        playing();
        assertTrue(app.video.getCurrentPosition() >= left);
    }

    @Test public void anEndedEpisodeStartsTheNextAcrossSeasons() {
        launchSignedIn();
        episodes("Station Nine", "Storm");
        click("E2");
        playing();
        // Advancing 1300 s runs the episode to its end; playback then moves on by itself to the
        // next episode, stream 421.
        later(1300 * 1000L);
        waitFor("next episode", () -> app.video != null && app.video.address.toString().endsWith("/421.mp4"));
    }

    @Test public void moreOptionsOffersTracksSpeedAndStreamInfo() {
        launchSignedIn();
        open("Live TV", "live");
        playChannel("Offline Channel");
        click("More options");
        // Before a live stream starts, the first option answers with a wait message instead of a
        // track list.
        choose(0);
        assertTrue(shows("Wait for playback to start."));
        app.onBackPressed();

        playMovie("Paper Boats");
        click("More options");
        // On a movie, option 0 lists audio tracks with a check on the current one, and option 1
        // lists subtitles with Off checked at first. Option 2 lists speeds, where row 4 is 1.5x,
        // and option 3 shows stream info.
        choose(0);
        assertTrue(shows("✓   Audio 1"));
        click("Audio 2");
        assertEquals("Audio 2", app.media.getTrackInfo()[app.media.getSelectedTrack(2)].getLanguage());
        click("More options");
        choose(1);
        assertTrue(shows("✓   Off"));
        click("Subtitles 1");
        assertEquals(2, app.media.getSelectedTrack(4));
        click("More options");
        choose(1);
        click("Off");
        assertEquals(-1, app.media.getSelectedTrack(4));
        click("More options");
        choose(2);
        choose(4);
        assertEquals(1.5f, app.media.getPlaybackParams().getSpeed(), 0.001f);
        click("More options");
        choose(3);
        assertTrue(shows("Video size: ") && shows("Bytes read: 376"));
        // While the info dialog is open the controls are flagged modal, and its OK button clears
        // the flag.
        assertTrue(app.controls.modal);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(20);
        assertFalse(app.controls.modal);
    }

    @Test public void continueWatchingResumesAndRemoves() {
        launchSignedIn();
        playMovie("Harbor Lights");
        later(20000);
        app.onBackPressed();
        playMovie("The Long Winter");
        app.onBackPressed();
        click("Home");
        click("Continue watching");
        assertEquals("recent", app.page);
        // History is most recent first, so after The Long Winter is played second, Harbor Lights
        // is entry 1, with at least 15 s saved from 20 s of play.
        int position = app.history().optJSONObject(1).optInt("position");
        assertTrue(position >= 15000 && shows("The Long Winter") && shows("Harbor Lights\n" + DateUtils.formatElapsedTime(position / 1000) + " / 10:00"));
        View harbor = get(View.class, "Harbor Lights");
        android.widget.LinearLayout row = (android.widget.LinearLayout) harbor.getParent();
        // The second child of Harbor Lights' row resumes it from the saved position.
        row.getChildAt(1).performClick();
        playing();
        assertTrue(app.video.getCurrentPosition() >= position);
        app.onBackPressed();
        click("Home");
        click("Continue watching");
        // Each Remove deletes one entry; after both, the page shows its empty message and history
        // is empty.
        click("Remove");
        click("Remove");
        assertTrue(shows("Nothing to continue yet."));
        assertEquals(0, app.history().length());
    }
}
