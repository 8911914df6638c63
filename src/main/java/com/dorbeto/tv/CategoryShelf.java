/*
 * Turns the activity's current matches into a list made of an optional hero entry followed by one
 * shelf per category. rebuild must run after the activity's catalog, matches or category names
 * change. It groups the matching rows by category_id and caps each group. Shelves come first in
 * the key order of categoryNames, then any unknown categories in the order they were first seen.
 * getView asks ReferenceStyle for the hero or shelf view, and each shelf's callback selects its
 * category.
 */
package com.dorbeto.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class CategoryShelf extends BaseAdapter {
    /**
     * ids and rows are parallel lists, so ids.get(i) names rows.get(i). Adapter position p reads
     * index p - 1 because position 0 is the hero.
     */
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<ArrayList<JSONObject>> rows = new ArrayList<>();
    final MainActivity activity;
    final ReferenceStyle style;
    /**
     * The first matched row. It is null when nothing matched, and then getCount leaves the hero
     * out.
     */
    JSONObject featured;
    CategoryShelf(MainActivity activity) {
        this.activity = activity;
        style = new ReferenceStyle(activity);
    }

    void rebuild() {
        ids.clear();
        rows.clear();
        featured = null;
        LinkedHashMap<String, ArrayList<JSONObject>> groups = new LinkedHashMap<>();
        // matches holds indexes into catalog.rows. Indexes that don't resolve to an object are
        // skipped.
        if (activity.catalog != null) for (int index : activity.matches) {
            JSONObject item = activity.catalog.rows.optJSONObject(index);
            if (item == null) continue;
            if (featured == null) featured = item;
            // Rows with no category_id are grouped under the empty string.
            String id = item.optString("category_id", "");
            ArrayList<JSONObject> group = groups.get(id);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(id, group);
            }
            // Only the first 16 matches of a category are kept, so 40 matches in one category give
            // a shelf of 16.
            if (group.size() < 16) group.add(item);
        }
        for (String id : activity.categoryNames.keySet()) {
            // Removing each named group here leaves only unnamed categories for the next loop. No
            // group can appear twice.
            ArrayList<JSONObject> group = groups.remove(id);
            if (group != null) {
                ids.add(id);
                rows.add(group);
            }
        }
        // The LinkedHashMap keeps leftover categories in the order their first row appeared.
        for (Map.Entry<String, ArrayList<JSONObject>> entry : groups.entrySet()) {
            ids.add(entry.getKey());
            rows.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size() + (featured == null ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? featured : rows.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) return style.hero(featured, activity.kind);
        String id = ids.get(position - 1);
        // Categories missing from categoryNames, including the empty id, are labelled "What's
        // New". The lambda captures id, so each shelf selects its own category.
        String label = activity.categoryNames.get(id);
        return style.shelf(label == null ? "What's New" : label, rows.get(position - 1),
                activity.kind, () -> activity.selectCategory(id));
    }
}
