/*
 * Wraps a LibVLC MediaPlayer in a FrameLayout that stacks a video surface under a transparent
 * subtitle surface, and exposes calls shaped like Android's VideoView. setVideoURI releases any
 * current player and bumps a sequence number. It then defers player creation through the single
 * cleanup thread and back to the main looper, so a new player is built only after earlier queued
 * stop work. Callbacks compare their captured sequence number with the current one and check the
 * disposed flag, so events from a replaced player are dropped. A per-player Session holds volume,
 * ducking, speed and track state, and releasePlayer stops a player off the main thread before
 * detaching and releasing it on the main thread.
 */
package com.dorbeto.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

import static android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN;
import static android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END;
import static android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
import static android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE;

final class CinemaVideoView extends FrameLayout {
    /**
     * A single thread runs tasks in submission order, so the stop queued by releasePlayer always
     * runs before the prepare step queued right after it by setVideoURI.
     */
    static final ExecutorService cleanup = Executors.newSingleThreadExecutor();
    /**
     * Unlike main, this handler is never cleared by stopPlayback, so pending detach and release
     * work still runs after playback stops.
     */
    static final Handler lifecycle = new Handler(Looper.getMainLooper());

    interface Prepared { void run(Session player); }
    interface Error { boolean run(Session player, int what, int extra); }
    interface Completion { void run(Session player); }
    interface SeekComplete { void run(Session player); }
    interface Info { boolean run(Session player, int what, int extra); }

    final LibVLC library;
    final SurfaceView surface;
    final SurfaceView subtitles;
    final AudioManager audio;
    final AudioManager.OnAudioFocusChangeListener focus;
    final Handler main = new Handler(Looper.getMainLooper());
    Prepared prepared;
    Error error;
    Completion completion;
    Session session;
    MediaPlayer player;
    Uri address;
    /**
     * Bumped by each setVideoURI and stopPlayback; callbacks and polls capture it and do nothing
     * once it has moved on.
     */
    int sequence = 0;
    /**
     * Last visible size from the layout callback; Session falls back to it when no video track is
     * reported, and onSizeChanged refits with it.
     */
    int width = 0;
    int height = 0;
    int ratioNumber = 1;
    int ratioDenominator = 1;
    boolean ready = false;
    boolean disposed = false;
    /**
     * Set only on a transient focus loss while playing, so that the next focus gain resumes
     * playback.
     */
    boolean focusResume = false;

    CinemaVideoView(Context context, LibVLC library) {
        super(context);
        this.library = library;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        surface = new SurfaceView(context);
        addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        subtitles = new SurfaceView(context);
        subtitles.setZOrderMediaOverlay(true);
        subtitles.getHolder().setFormat(PixelFormat.TRANSPARENT);
        addView(subtitles, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A full loss just pauses, while a transient loss also remembers whether to resume. A
        // duckable loss lowers volume through the Session, and a gain restores volume and resumes
        // if a transient loss had paused playback.
        focus = change -> {
            if (disposed || player == null || session == null) {
                return;
            }
            if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focusResume = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying();
                pause();
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                session.ducked = true;
                session.applyVolume();
            } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
                session.ducked = false;
                session.applyVolume();
                if (focusResume) {
                    focusResume = false;
                    start();
                }
            }
        };
    }

    void setOnPreparedListener(Prepared listener) {
        prepared = listener;
    }

    void setOnErrorListener(Error listener) {
        error = listener;
    }

    void setOnCompletionListener(Completion listener) {
        completion = listener;
    }

    void setVideoURI(Uri address) {
        setVideoURI(address, Collections.emptyMap());
    }

    /**
     * Of the headers, only User-Agent is read, and it becomes a media option in preparePlayer.
     */
    void setVideoURI(Uri address, Map<String, String> headers) {
        // The old player is released before the sequence is bumped, and clearing disposed here
        // lets a view that was stopped play again.
        releasePlayer();
        disposed = false;
        ready = false;
        this.address = address;
        int id = ++sequence;
        // The task hops through the cleanup thread and back to the main looper, so it runs after
        // any release queued earlier. A later setVideoURI or stopPlayback in the meantime changes
        // sequence or disposed and cancels it.
        cleanup.execute(() -> lifecycle.post(() -> {
            if (!disposed && id == sequence) {
                preparePlayer(address, headers, id);
            }
        }));
    }

    void preparePlayer(Uri address, Map<String, String> headers, int id) {
        player = new MediaPlayer(library);
        MediaPlayer backend = player;
        session = new Session(backend);
        // Captured so listeners receive the Session built for this player even after the session
        // field is replaced or cleared.
        Session owner = session;
        backend.setAudioDigitalOutputEnabled(false);
        backend.setVideoTitleDisplay(0, 0);
        IVLCVout output = backend.getVLCVout();
        output.setVideoView(surface);
        output.setSubtitlesView(subtitles);
        // The view may not be laid out yet, with a width or height of 0, so each dimension is held
        // to at least 1 until fit sets the real size.
        output.setWindowSize(Math.max(1, getWidth()), Math.max(1, getHeight()));
        // The visible size and pixel ratio are stored so that onSizeChanged and Session can reuse
        // them after this callback.
        output.attachViews((views, width, height, visibleWidth, visibleHeight, ratioNumber, ratioDenominator) -> {
            if (id == sequence && !disposed) {
                this.width = visibleWidth;
                this.height = visibleHeight;
                this.ratioNumber = ratioNumber;
                this.ratioDenominator = ratioDenominator;
                fit(width, height, visibleWidth, visibleHeight, ratioNumber, ratioDenominator);
            }
        });
        backend.setEventListener(event -> {
            // The listener is ignored once the view is stopped, a newer URI is set, or this player
            // is no longer the current one.
            if (disposed || id != sequence || backend != player) {
                return;
            }
            // The first Playing event stands in for "prepared". The ready flag makes later Playing
            // events, such as after a pause and resume, do nothing here. Without a prepared
            // listener, start() is called, which requests audio focus again.
            if (event.type == MediaPlayer.Event.Playing && !ready) {
                ready = true;
                if (prepared != null) {
                    prepared.run(owner);
                } else {
                    start();
                }
            } else if (event.type == MediaPlayer.Event.Buffering && owner.info != null) {
                // Any buffering percentage below 100 reports buffering start and exactly 100
                // reports buffering end; for example 42.0 maps to MEDIA_INFO_BUFFERING_START.
                owner.info.run(owner, event.getBuffering() < 100.0f ? MEDIA_INFO_BUFFERING_START : MEDIA_INFO_BUFFERING_END, 0);
            } else if (event.type == MediaPlayer.Event.EndReached) {
                if (completion != null) {
                    completion.run(owner);
                }
            } else if (event.type == MediaPlayer.Event.EncounteredError && error != null) {
                error.run(owner, MEDIA_ERROR_UNKNOWN, 0);
            }
        });
        Media media = new Media(library, address);
        media.setHWDecoderEnabled(true, false);
        media.addOption(":http-user-agent=" + headers.getOrDefault("User-Agent", "DorbeTo/0.7 Android"));
        // Paths ending in ".ts" get a 350 ms network cache and all others get 600 ms.
        media.addOption(":network-caching=" + (address.getPath() != null && address.getPath().endsWith(".ts") ? 350 : 600));
        media.addOption(":http-reconnect");
        media.addOption(":no-video-title-show");
        backend.setMedia(media);
        // The player took the media in setMedia, so the local reference is released here.
        media.release();
        // Focus is requested before play so the listener is registered for the first sound.
        requestAudio();
        backend.play();
    }

    void requestAudio() {
        audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * The surface is sized to the largest box with the video's display aspect that fits the view,
     * and it is centred. For example, a 1920x1080 view with 720x576 video and a 16:15 pixel ratio
     * gives an aspect of 1.333 and a width-first height of 1440. Since 1440 is more than 1080, the
     * height is capped at 1080 and the width becomes 1440.
     */
    void fit(int bufferWidth, int bufferHeight, int videoWidth, int videoHeight, int ratioNumber, int ratioDenominator) {
        if (player == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        player.getVLCVout().setWindowSize(getWidth(), getHeight());
        // An unknown video size makes the surface fill the whole view.
        if (videoWidth <= 0 || videoHeight <= 0) {
            surface.setLayoutParams(new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            return;
        }
        // A non-positive numerator or denominator is treated as square pixels.
        double ratio = ratioNumber > 0 && ratioDenominator > 0 ? (double) ratioNumber / ratioDenominator : 1.0;
        double aspect = (double) videoWidth / videoHeight * ratio;
        int layoutWidth = getWidth();
        int layoutHeight = (int) (layoutWidth / aspect);
        if (layoutHeight > getHeight()) {
            layoutHeight = getHeight();
            layoutWidth = (int) (layoutHeight * aspect);
        }
        surface.setLayoutParams(new FrameLayout.LayoutParams(Math.max(1, layoutWidth), Math.max(1, layoutHeight), Gravity.CENTER));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (player == null || disposed) {
            return;
        }
        // This reuses the last visible size and pixel ratio from the layout callback.
        fit(width, height, width, height, ratioNumber, ratioDenominator);
    }

    /**
     * Focus is requested again on every start, including a resume after a transient loss.
     */
    void start() {
        if (player == null || disposed) {
            return;
        }
        requestAudio();
        player.play();
    }

    void pause() {
        if (player != null && !disposed) {
            player.pause();
        }
    }

    boolean isPlaying() {
        return player != null && !disposed && player.isPlaying();
    }

    int getCurrentPosition() {
        // The player's time is in milliseconds, and negative values, as before playback begins,
        // are clamped to 0.
        return player == null || disposed ? 0 : (int) Math.max(0, player.getTime());
    }

    int getDuration() {
        // Returns -1 when there is no player, otherwise the player's length cast to int.
        return player == null || disposed ? -1 : (int) player.getLength();
    }

    void seekTo(int position) {
        if (player == null || disposed) {
            return;
        }
        int target = Math.max(0, position);
        player.setTime(target);
        // Captured so that a new URI or stopPlayback ends the poll below.
        int token = sequence;
        Session owner = session;
        if (owner.seekComplete != null) {
            // Poll until the position reaches the target (or attempts run out), then report completion
            main.postDelayed(new Runnable() {
                int attempts = 0;

                @Override
                public void run() {
                    if (disposed || token != sequence) {
                        return;
                    }
                    // A position within 2000 ms of the target counts as reached. For example, with
                    // a target of 60000, a position of 58500 completes. After 50 polls at 100 ms,
                    // about 5 seconds, completion is reported anyway.
                    if (Math.abs(getCurrentPosition() - target) < 2000 || ++attempts >= 50) {
                        SeekComplete listener = owner.seekComplete;
                        if (listener != null) {
                            listener.run(owner);
                        }
                    } else {
                        main.postDelayed(this, 100);
                    }
                }
            }, 100);
        }
    }

    /**
     * Setting disposed and bumping sequence first makes every pending callback and poll bail out
     * before the player is released.
     */
    void stopPlayback() {
        disposed = true;
        ++sequence;
        // Pending seek polls are dropped; work on the lifecycle handler is not affected.
        main.removeCallbacksAndMessages(null);
        audio.abandonAudioFocus(focus);
        releasePlayer();
    }

    /**
     * The fields are cleared at once so calls made after this see no player, and the event
     * listener is removed so the old player reports nothing further.
     */
    void releasePlayer() {
        if (player == null) {
            return;
        }
        MediaPlayer backend = player;
        player = null;
        session = null;
        focusResume = false;
        backend.setEventListener(null);
        // stop runs on the cleanup thread, while detaching views and releasing run back on the
        // main looper.
        cleanup.execute(() -> {
            backend.stop();
            lifecycle.post(() -> {
                backend.getVLCVout().detachViews();
                backend.release();
            });
        });
    }

    /**
     * Bound to one MediaPlayer; applyVolume acts only while that player is still current and the
     * view is not disposed.
     */
    final class Session {
        final MediaPlayer backend;
        SeekComplete seekComplete;
        Info info;
        int volume = 100;
        boolean ducked = false;

        Session(MediaPlayer backend) {
            this.backend = backend;
        }

        void setOnSeekCompleteListener(SeekComplete listener) {
            seekComplete = listener;
        }

        void setOnInfoListener(Info listener) {
            info = listener;
        }

        void setVolume(float left, float right) {
            // The quieter channel sets the volume on a 0 to 100 scale, so setVolume(0.5f, 0.8f)
            // stores 50.
            volume = (int) (Math.min(left, right) * 100f);
            applyVolume();
        }

        void applyVolume() {
            if (player == backend && !disposed) {
                // Ducking uses a fifth of the stored volume in integer division, so 50 becomes 10.
                backend.setVolume(ducked ? Math.max(0, volume / 5) : volume);
            }
        }

        PlaybackParams getPlaybackParams() {
            return new PlaybackParams().setSpeed(backend.getRate());
        }

        void setPlaybackParams(PlaybackParams params) {
            backend.setRate(params.getSpeed());
        }

        int getVideoWidth() {
            IMedia.VideoTrack track = backend.getCurrentVideoTrack();
            // Falls back to the size from the last layout callback when the player reports no
            // current video track.
            return track == null ? width : track.width;
        }

        int getVideoHeight() {
            IMedia.VideoTrack track = backend.getCurrentVideoTrack();
            return track == null ? height : track.height;
        }

        /**
         * Audio tracks come first, then subtitle tracks, and entries with negative ids are
         * skipped. The indexes used by selectTrack, getSelectedTrack and deselectTrack refer to
         * this freshly built array.
         */
        Track[] getTrackInfo() {
            List<Track> output = new ArrayList<>();
            MediaPlayer.TrackDescription[] audioTracks = backend.getAudioTracks();
            MediaPlayer.TrackDescription[] subtitleTracks = backend.getSpuTracks();
            if (audioTracks != null) {
                for (MediaPlayer.TrackDescription track : audioTracks) {
                    if (track.id >= 0) {
                        output.add(new Track(MEDIA_TRACK_TYPE_AUDIO, track.id, track.name));
                    }
                }
            }
            if (subtitleTracks != null) {
                for (MediaPlayer.TrackDescription track : subtitleTracks) {
                    if (track.id >= 0) {
                        output.add(new Track(MEDIA_TRACK_TYPE_SUBTITLE, track.id, track.name));
                    }
                }
            }
            return output.toArray(new Track[0]);
        }

        void selectTrack(int index) {
            Track[] tracks = getTrackInfo();
            if (index >= 0 && index < tracks.length) {
                Track track = tracks[index];
                if (track.type == MEDIA_TRACK_TYPE_AUDIO) {
                    backend.setAudioTrack(track.id);
                } else {
                    backend.setSpuTrack(track.id);
                }
            }
        }

        /**
         * Returns the index in getTrackInfo of the track now chosen for the given type, or -1 when
         * none matches.
         */
        int getSelectedTrack(int type) {
            Track[] tracks = getTrackInfo();
            int selected = type == MEDIA_TRACK_TYPE_AUDIO ? backend.getAudioTrack() : backend.getSpuTrack();
            int output = -1;
            for (int index = 0; index < tracks.length; index++) {
                if (tracks[index].type == type && tracks[index].id == selected) {
                    output = index;
                    break;
                }
            }
            return output;
        }

        void deselectTrack(int index) {
            Track[] tracks = getTrackInfo();
            // Only subtitle and timed-text entries can be deselected; this turns subtitle output off
            // entirely.
            if (index >= 0 && index < tracks.length && tracks[index].type != MEDIA_TRACK_TYPE_AUDIO) {
                backend.setSpuTrack(-1);
            }
        }

        /**
         * Returns null when the player has no media. The reference from getMedia is released after
         * reading the stats, even if getStats throws.
         */
        IMedia.Stats statistics() {
            IMedia media = backend.getMedia();
            if (media == null) {
                return null;
            }
            try {
                return media.getStats();
            } finally {
                media.release();
            }
        }
    }

    /**
     * getLanguage returns the track's name as the player reports it, not a language code.
     */
    static final class Track {
        final int type;
        final int id;
        final String label;

        Track(int type, int id, String label) {
            this.type = type;
            this.id = id;
            this.label = label;
        }

        String getLanguage() {
            return label;
        }

        int getTrackType() {
            return type;
        }
    }
}
