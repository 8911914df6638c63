// Stand-in for LibVLC's Media: keeps the address and options that the stand-in MediaPlayer opens.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;
    final List<String> options = new ArrayList<>();
    volatile long bytesRead;

    public Media(LibVLC library, Uri uri) { this.uri = uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) { options.add(option); }

    @Override public void release() {}

    @Override public Stats getStats() { return new Stats((int) bytesRead); }
}
