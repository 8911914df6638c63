/*
 * Each test reaches the session through play(), which signs in, starts a movie and returns
 * app.media. It then calls the session's track and volume methods and the controls' stamp
 * directly, not through the buttons.
 */
package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;

import android.media.AudioManager;

import org.junit.Test;

/** The rules under the player: tracks, volume and time stamps, on a movie from the panel. */
public class CinemaTest extends ScreenTest {
    /**
     * Every test needs a playing session, so this is the shared setup.
     */
    CinemaVideoView.Session play() {
        launchSignedIn();
        playMovie("Harbor Lights");
        return app.media;
    }

    @Test public void listsAudioThenSubtitlesAndSelectsByIndex() {
        CinemaVideoView.Session session = play();
        CinemaVideoView.Track[] tracks = session.getTrackInfo();
        assertEquals(3, tracks.length);
        // 2 and 4 are the MediaPlayer audio and subtitle track types. Index 0 is also audio, as
        // getSelectedTrack(2) returning 0 shows.
        assertEquals(2, tracks[1].getTrackType());
        assertEquals(4, tracks[2].getTrackType());
        // Selecting index 5, past the three tracks, and deselecting audio index 0 both leave audio
        // on 0. Only the subtitle can be turned off, which gives -1.
        session.selectTrack(5);
        session.deselectTrack(0);
        assertEquals(0, session.getSelectedTrack(2));
        session.selectTrack(2);
        assertEquals(2, session.getSelectedTrack(4));
        session.deselectTrack(2);
        assertEquals(-1, session.getSelectedTrack(4));
    }

    @Test public void volumeTakesTheQuieterSideAndDucksToAFifth() {
        CinemaVideoView.Session session = play();
        session.setVolume(0.5f, 0.8f);
        // Backend volume is a percent of the quieter channel, so min(0.5, 0.8) gives 50. A
        // duckable focus loss drops it to a fifth, 10, and regaining focus restores 50.
        assertEquals(50, session.backend.getVolume());
        app.video.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(10, session.backend.getVolume());
        app.video.focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(50, session.backend.getVolume());
    }

    @Test public void stampsTimesWithHoursOnlyWhenNeeded() {
        play();
        // 65000 ms is 1:05; 3725000 ms needs hours, 1:02:05; a negative time shows as 0:00.
        assertEquals("1:05", app.controls.stamp(65000));
        assertEquals("1:02:05", app.controls.stamp(3725000));
        assertEquals("0:00", app.controls.stamp(-400));
    }
}
