// Stand-in for LibVLC's IMedia: only the track and statistics types that the app reads.
package org.videolan.libvlc.interfaces;

public interface IMedia {
    void release();

    Stats getStats();

    class VideoTrack {
        public final int width;
        public final int height;

        public VideoTrack(int width, int height) { this.width = width; this.height = height; }
    }

    class Stats {
        public final int readBytes;

        public Stats(int readBytes) { this.readBytes = readBytes; }
    }
}
