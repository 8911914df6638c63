package com.dorbeto.tv;

import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runnable holding the two layouts, item, key and entry list captured at creation, and passing
 * them unchanged to the activity method when run.
 */
public final class MainActivity$$ExternalSyntheticLambda10 implements Runnable {
    public final MainActivity activity;
    public final LinearLayout first;
    public final LinearLayout second;
    public final JSONObject item;
    public final String key;
    public final ArrayList entries;

    public MainActivity$$ExternalSyntheticLambda10(MainActivity activity, LinearLayout first, LinearLayout second, JSONObject item, String key, ArrayList entries) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.item = item;
        this.key = key;
        this.entries = entries;
    }

    @Override
    public final void run() {
        this.activity._lambda$75$com_dorbeto_tv_MainActivity(this.first, this.second, this.item, this.key, this.entries);
    }
}
