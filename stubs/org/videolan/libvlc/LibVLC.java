// Stand-in for LibVLC's Android library (org.videolan.libvlc): its native player cannot load here.
// Holds the options and context so that MediaPlayer and Media can be built on it; nothing else.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }
}
