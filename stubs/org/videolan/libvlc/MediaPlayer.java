// Stand-in for LibVLC's MediaPlayer (org.videolan.libvlc): the native player cannot load here.
// play() opens the media's address with an HTTP GET on a background thread: a 200 answer sends
// Playing on the main looper, anything else EncounteredError. The length comes from the answer's
// X-Content-Duration (seconds; -1 when absent), the time runs with the Android clock while playing,
// and reaching the length sends EndReached. Two audio tracks (ids 1, 2) and one subtitle track (3).
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public final int type;

        Event(int type) { this.type = type; }

        /**
         * Always 100 here; LibVLC gives the buffering percentage carried by the Buffering event.
         */
        public float getBuffering() { return 100f; }
    }

    public interface EventListener { void onEvent(Event event); }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    final Handler main = new Handler(Looper.getMainLooper());
    final Output output = new Output();
    final Runnable end = this::reachEnd;
    Media media;
    EventListener listener;
    boolean opened, opening, playing, stopped;
    long base, started, length = -1;
    float rate = 1f;
    int volume = 100, audioTrack = 1, spuTrack = -1;

    /**
     * The library argument is ignored here; no native player is created.
     */
    public MediaPlayer(LibVLC library) {}

    public void setMedia(IMedia media) { this.media = (Media) media; }

    public IMedia getMedia() { return media; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public IVLCVout getVLCVout() { return output; }

    /**
     * Always true here, whatever the output supports.
     */
    public boolean setAudioDigitalOutputEnabled(boolean enabled) { return true; }

    public void setVideoTitleDisplay(int position, int timeout) {}

    public synchronized void play() {
        if (stopped || media == null || playing || opening) return;
        if (opened) { resume(); return; }
        opening = true;
        Media target = media;
        new Thread(() -> {
            int status = -1;
            long duration = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(target.uri.toString()).openConnection();
                for (String option : target.options) if (option.startsWith(":http-user-agent=")) connection.setRequestProperty("User-Agent", option.substring(17));
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                status = connection.getResponseCode();
                String header = connection.getHeaderField("X-Content-Duration");
                if (header != null) duration = (long) (Double.parseDouble(header) * 1000);
                if (status == 200) try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) target.bytesRead += count;
                }
                connection.disconnect();
            } catch (Exception ignored) {
            }
            final int answer = status;
            final long total = duration;
            main.post(() -> opened(answer, total));
        }).start();
    }

    synchronized void opened(int status, long total) {
        opening = false;
        if (stopped) return;
        if (status != 200) { send(Event.EncounteredError); return; }
        opened = true;
        length = total;
        resume();
    }

    synchronized void resume() {
        started = SystemClock.uptimeMillis();
        playing = true;
        schedule();
        send(Event.Playing);
    }

    void send(int type) {
        EventListener target = listener;
        if (target != null) target.onEvent(new Event(type));
    }

    synchronized void schedule() {
        main.removeCallbacks(end);
        if (playing && length > 0) main.postDelayed(end, Math.max(0, (long) ((length - getTime()) / rate)));
    }

    synchronized void reachEnd() {
        if (!playing || length <= 0) return;
        if (getTime() < length) { schedule(); return; }
        base = length;
        playing = false;
        send(Event.EndReached);
    }

    public synchronized boolean isPlaying() { return playing; }

    public synchronized void pause() {
        if (!playing) return;
        base = getTime();
        playing = false;
        main.removeCallbacks(end);
        send(Event.Paused);
    }

    /**
     * LibVLC sends a Stopped event and lets a later play() start the media again. This stub sends
     * no event, and its stopped flag makes every later play() return at once.
     */
    public synchronized void stop() {
        if (playing) base = getTime();
        playing = false;
        stopped = true;
        main.removeCallbacks(end);
    }

    public void release() { stop(); }

    public synchronized long getTime() {
        long time = playing ? base + (long) ((SystemClock.uptimeMillis() - started) * rate) : base;
        return length > 0 ? Math.min(time, length) : time;
    }

    public synchronized long getLength() { return length; }

    public synchronized void setTime(long time) {
        base = Math.max(0, length > 0 ? Math.min(time, length) : time);
        started = SystemClock.uptimeMillis();
        schedule();
    }

    public synchronized float getRate() { return rate; }

    public synchronized void setRate(float rate) {
        base = getTime();
        started = SystemClock.uptimeMillis();
        this.rate = rate;
        schedule();
    }

    /**
     * Stores any value and always returns 0; LibVLC returns -1 when the volume cannot be set.
     */
    public int setVolume(int volume) { this.volume = volume; return 0; }

    public int getVolume() { return volume; }

    /**
     * Always null here, even while playing, where LibVLC gives the current video track.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }

    public TrackDescription[] getAudioTracks() { return new TrackDescription[] {new TrackDescription(1, "Audio 1"), new TrackDescription(2, "Audio 2")}; }

    public TrackDescription[] getSpuTracks() { return new TrackDescription[] {new TrackDescription(3, "Subtitles 1")}; }

    public int getAudioTrack() { return audioTrack; }

    public boolean setAudioTrack(int id) { audioTrack = id; return true; }

    public int getSpuTrack() { return spuTrack; }

    public boolean setSpuTrack(int id) { spuTrack = id; return true; }

    final class Output implements IVLCVout {
        SurfaceView view;
        int width = 1, height = 1;

        public void setVideoView(SurfaceView view) { this.view = view; }

        public void setSubtitlesView(SurfaceView view) {}

        public void setWindowSize(int width, int height) { this.width = width; this.height = height; }

        public void attachViews(OnNewVideoLayoutListener listener) {
            main.post(() -> {
                int w = view != null && view.getWidth() > 0 ? view.getWidth() : width;
                int h = view != null && view.getHeight() > 0 ? view.getHeight() : height;
                listener.onNewVideoLayout(this, w, h, w, h, 1, 1);
            });
        }

        public void detachViews() {}
    }
}
