/*
 * Builds the detail screen for one selected movie or series: a text column (kind label, title,
 * meta line, cast, plot, actions, Back) placed beside the poster column on wide layouts and above
 * it otherwise, all inside a vertical scroll view added to the activity root. show() first records
 * the selection on the activity and switches the screen, then lays out views from the listing's
 * own JSON. The poster, plot, meta and cast fields keep the views that the later info request
 * overwrites. That request is made only when the activity kind is "vod"; other kinds keep the
 * listing data.
 */
package com.dorbeto.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class ReferenceDetails {
    final MainActivity activity;
    final ReferenceStyle style;
    /**
     * The selected listing object; the click handlers below read it, so it must be set before any
     * view is built.
     */
    JSONObject item;
    /**
     * Copied from the activity's generation counter when show() runs.
     */
    int generation;
    ImageView poster;
    TextView plot;
    TextView meta;
    TextView cast;

    ReferenceDetails(MainActivity activity) {
        this.activity = activity;
        style = new ReferenceStyle(activity);
    }

    /**
     * Expects a non-null selection, since its fields are read through optString right away.
     */
    void show(JSONObject selected) {
        item = selected;
        activity.detailItem = selected;
        activity.screen("detail");
        generation = activity.generation;
        style.top(activity.kind, null);

        LinearLayout body = activity.wide() ? activity.row() : activity.column();
        body.setGravity(Gravity.TOP);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(body);
        // Zero height with weight 1 lets the scroll view take all vertical space left below the
        // top bar.
        activity.root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout left = activity.column();
        left.setPadding(0, activity.dp(18), activity.dp(24), 0);
        left.addView(style.label(activity.kind.equals("series") ? "TV SHOW" : "MOVIE", 11, ReferenceStyle.MUTED));

        TextView title = style.label(item.optString("name"), 32, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(3);
        left.addView(title);
        activity.gap(left, 8);

        // Joins release date and rating, for example "2020" and "7.5" give "2020   ·   ★ 7.5"; an
        // empty rating leaves just "2020".
        meta = style.label(item.optString("releaseDate") + (item.optString("rating").isEmpty() ? "" : "   ·   ★ " + item.optString("rating")), 14, ReferenceStyle.MUTED);
        left.addView(meta);
        activity.gap(left, 16);

        cast = style.label("", 13, ReferenceStyle.MUTED);
        left.addView(cast);
        // The loading text appears only when the "plot" key is absent; a present but empty plot
        // shows nothing.
        plot = style.label(item.optString("plot", "Loading details…"), 15, ReferenceStyle.MUTED);
        plot.setMaxLines(6);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(plot);
        activity.gap(left, 30);

        LinearLayout actions = activity.row();
        actions.addView(
            style.primary("▶   Play", () -> {
                // Series open the episode list instead of playing directly; movies get a queue
                // built before playback starts.
                if (activity.kind.equals("series")) {
                    activity.episodes(item);
                } else {
                    activity.makeQueue(item);
                    activity.play(item, false);
                }
            }),
            new LinearLayout.LayoutParams(activity.dp(120), activity.dp(48))
        );
        // The no-op handler is replaced below because the real handler must refer to this button,
        // which is not yet assigned while its own constructor call is evaluated.
        Button favorite = style.action(activity.favorites.contains(activity.itemKey(item))
            ? "✓   My List"
            : "＋   My List", () -> {});
        favorite.setOnClickListener(view -> {
            activity.toggleFavorite(item);
            // Re-reads favorites after toggling so the label reflects the new state.
            favorite.setText(activity.favorites.contains(activity.itemKey(item))
                ? "✓   My List"
                : "＋   My List");
        });
        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(activity.dp(118), activity.dp(48));
        favoriteParams.setMargins(activity.dp(8), 0, activity.dp(8), 0);
        actions.addView(favorite, favoriteParams);
        actions.addView(
            style.action("Read more", () -> activity.alert(item.optString("name"), plot.getText().toString())),
            new LinearLayout.LayoutParams(activity.dp(112), activity.dp(48))
        );
        HorizontalScrollView actionScrollView = new HorizontalScrollView(activity);
        actionScrollView.setHorizontalScrollBarEnabled(false);
        actionScrollView.addView(actions);
        left.addView(actionScrollView);
        left.addView(
            style.action("‹   Back", () -> activity.browse(activity.kind)),
            new LinearLayout.LayoutParams(activity.dp(100), activity.dp(48))
        );
        // On wide screens the weights 2 and 3 split the row, giving the text column two fifths of
        // the width and the poster three fifths.
        body.addView(left, activity.wide()
            ? new LinearLayout.LayoutParams(0, -2, 2)
            : new LinearLayout.LayoutParams(-1, -2));

        LinearLayout right = activity.column();
        right.setPadding(0, activity.dp(activity.wide() ? 65 : 18), 0, 0);
        poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setBackgroundColor(ReferenceStyle.PANEL);
        right.addView(poster, new LinearLayout.LayoutParams(-1, activity.dp(activity.wide() ? 330 : 300)));
        activity.posters.load(activity.artwork(item), poster);
        body.addView(right, activity.wide()
            ? new LinearLayout.LayoutParams(0, -2, 3)
            : new LinearLayout.LayoutParams(-1, -2));

        // Replaces the activity's status label with an empty one for this screen.
        activity.status = style.label("", 12, ReferenceStyle.MUTED);
        activity.root.addView(activity.status);
        String url = activity.api("get_vod_info&vod_id=" + activity.enc(item.optString("stream_id")));
        if (!activity.kind.equals("vod")) {
            return;
        }
        // The first lambda performs the request and parses the JSON; the second receives that
        // parsed object and updates the views built above.
        activity.async(() -> new JSONObject(activity.request(url)), result -> {
            JSONObject info = ((JSONObject) result).optJSONObject("info");
            if (info == null) {
                return;
            }
            // Falls back from "plot" to "description" to the listing's plot, and shows a
            // placeholder if the chosen text is empty.
            String details = info.optString("plot", info.optString("description", item.optString("plot")));
            plot.setText(details.isEmpty() ? "No description supplied." : details);
            String genre = info.optString("genre");
            String duration = info.optString("duration");
            String released = info.optString("releasedate", info.optString("release_date"));
            // The rating is replaced by genre and duration, e.g. "2020", "Drama", "120 min" give
            // "2020   ·   Drama   ·   120 min".
            meta.setText(released + (genre.isEmpty() ? "" : "   ·   " + genre) + (duration.isEmpty() ? "" : "   ·   " + duration));
            String people = info.optString("cast", info.optString("actors"));
            cast.setText(people.isEmpty() ? "" : "Cast\n" + people);
            // Prefers "movie_image", then "cover_big"; the listing poster stays when both are
            // empty.
            String image = info.optString("movie_image", info.optString("cover_big"));
            if (!image.isEmpty()) {
                activity.posters.load(image, poster);
            }
        });
    }
}
