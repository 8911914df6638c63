package com.dorbeto.tv;

import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable holding the list and row layouts, history entry, key and entry list captured at
 * creation, and passing them unchanged to the activity method when run.
 */
public final class RemoveRecent implements Runnable {
    public final MainActivity activity;
    public final LinearLayout list;
    public final LinearLayout row;
    public final JSONObject entry;
    public final String key;
    public final ArrayList entries;

    public RemoveRecent(MainActivity activity, LinearLayout list, LinearLayout row, JSONObject entry, String key, ArrayList entries) {
        this.activity = activity;
        this.list = list;
        this.row = row;
        this.entry = entry;
        this.key = key;
        this.entries = entries;
    }

    @Override
    public final void run() {
        this.activity.removeRecent(this.list, this.row, this.entry, this.key, this.entries);
    }
}
