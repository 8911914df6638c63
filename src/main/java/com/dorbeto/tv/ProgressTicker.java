/*
 * Runs every 15 seconds on the activity's ui handler, saving playback progress each time. For live
 * items that are playing past 10 seconds, it records the item's key in the "workingLive"
 * preference set and drops it from failedLive. It stops rescheduling once the activity's
 * generation changes, the video is gone or the activity is paused.
 */
package com.dorbeto.tv;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class ProgressTicker implements Runnable {
    final MainActivity activity;
    private final int generation;
    private final JSONObject item;

    ProgressTicker(MainActivity activity, int generation, JSONObject item) {
        this.activity = activity;
        this.generation = generation;
        this.item = item;
    }

    @Override
    public void run() {
        if (this.generation != this.activity.generation || this.activity.video == null || this.activity.paused) {
            return;
        }
        this.activity.saveProgress();
        if (this.activity.kind.equals("live") && this.activity.video.isPlaying() && this.activity.video.getCurrentPosition() > 10000) {
            // The set from getStringSet is copied so the stored instance is never changed in
            // place.
            Set<String> working = new HashSet<>(this.activity.prefs.getStringSet("workingLive", new HashSet<>()));
            String key = this.activity.itemKey(this.item);
            if (working.add(key)) {
                // When the set grows past 256 keys it is cleared and refilled with just this key,
                // so a 257th key leaves one entry.
                if (working.size() > 256) {
                    working.clear();
                }
                working.add(key);
                this.activity.prefs.edit().putStringSet("workingLive", working).apply();
            }
            // Runs even when the key was already present.
            this.activity.failedLive.remove(key);
        }
        this.activity.ui.postDelayed(this, 15000L);
    }
}
