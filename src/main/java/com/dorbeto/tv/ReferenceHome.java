/*
 * Builds the home screen as a scrolling feed stored in activity.homeFeed: a hero banner with
 * placeholder text, a Live Now block holding a shortcut to Live TV, and a Continue watching button
 * when history is non-empty. After layout, load() fills the hero with one featured movie, taken
 * from a preview cache keyed by server and user or fetched on the worker as the first stream of
 * the first VOD category. The fetched result is posted to the UI handler and applied only if
 * current() still holds, which checks that the activity is alive, still on "home", and has the
 * generation captured in show(). render() swaps the placeholders for the movie and relabels the
 * hero button.
 */
package com.dorbeto.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReferenceHome {
    final MainActivity activity;
    final ReferenceStyle style;
    int generation;
    /**
     * Null until render() runs; the hero button browses movies while null and plays this item
     * afterwards.
     */
    JSONObject featured;
    /**
     * Hero views kept as fields so render() can update them after an asynchronous load.
     */
    ImageView background;
    TextView title;
    TextView copy;
    TextView meta;
    Button play;
    LinearLayout live;

    ReferenceHome(MainActivity activity) {
        this.activity = activity;
        style = new ReferenceStyle(activity);
    }

    void show() {
        activity.screen("home");
        // Captured so current() can tell whether the activity has rebuilt its screen since this
        // one was shown.
        generation = activity.generation;
        style.top("home", null);
        ScrollView scrollView = new ScrollView(activity);
        activity.homeFeed = activity.column();
        scrollView.addView(activity.homeFeed);
        activity.root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        FrameLayout hero = new FrameLayout(activity);
        background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Partial alpha keeps the backdrop behind the scrim and text.
        background.setAlpha(0.32f);
        hero.addView(background, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF101112, 0xCC101112, 0x22101112 }));
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout copyColumn = activity.column();
        copyColumn.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(24));
        TextView eyebrow = style.label("YOUR NEXT GREAT WATCH", 9, ReferenceStyle.MUTED);
        eyebrow.setLetterSpacing(0.17f);
        copyColumn.addView(eyebrow);
        title = style.label("Your next great story", 32, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        copyColumn.addView(title);
        meta = style.label("Movies, series and live TV", 12, ReferenceStyle.MUTED);
        copyColumn.addView(meta);
        copy = style.label("Discover something worth watching on DorbeTo.", 13, ReferenceStyle.MUTED);
        copy.setMaxLines(2);
        copyColumn.addView(copy);
        activity.gap(copyColumn, 10);
        // Clears the favorites-only filter before either browsing or playing.
        play = style.primary("▶   Explore movies", () -> {
            activity.favoritesOnly = false;
            if (featured == null) {
                activity.browse("vod");
            } else {
                // Sets the kind to "vod" before playback because the featured item is always a
                // movie stream.
                activity.kind = "vod";
                activity.play(featured, false);
            }
        });
        copyColumn.addView(play, new LinearLayout.LayoutParams(activity.dp(150), activity.dp(36)));
        hero.addView(copyColumn, new FrameLayout.LayoutParams(-1, -1));
        // The hero is taller on narrow screens (245dp) than on wide ones (215dp).
        activity.homeFeed.addView(hero, new LinearLayout.LayoutParams(-1, activity.dp(activity.wide() ? 215 : 245)));
        activity.gap(activity.homeFeed, 10);

        TextView liveHeading = style.label("Live Now", 21, Color.WHITE);
        liveHeading.setTypeface(null, Typeface.BOLD);
        activity.homeFeed.addView(liveHeading);
        activity.gap(activity.homeFeed, 8);
        live = activity.column();
        live.setPadding(activity.dp(24), 0, activity.dp(24), 0);
        Button addChannels = style.action("☆   Add favorite channels\nChoose favorites in Live TV to see what's playing here.", () -> {
            activity.favoritesOnly = false;
            activity.browse("live");
        });
        addChannels.setMaxLines(2);
        addChannels.setTextSize(14);
        addChannels.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        live.addView(addChannels, new LinearLayout.LayoutParams(-1, activity.dp(64)));
        activity.homeFeed.addView(live);

        // The Continue watching button appears only when history has at least one entry.
        if (activity.history().length() > 0) {
            activity.gap(activity.homeFeed, 20);
            activity.homeFeed.addView(
                style.action("Continue watching   ›", () -> activity.recent()),
                new LinearLayout.LayoutParams(-1, activity.dp(48))
            );
        }
        activity.status = style.label("", 12, ReferenceStyle.MUTED);
        // The status label is added but hidden on this screen.
        activity.status.setVisibility(View.GONE);
        activity.root.addView(activity.status);
        load();
    }

    /**
     * All three conditions must hold; a posted result arriving after navigation or teardown is
     * dropped.
     */
    boolean current() {
        return !activity.destroyed && activity.generation == generation && activity.page.equals("home");
    }

    void load() {
        // The cache key includes server and user so one account's featured movie is not shown for
        // another.
        String cacheKey = "freego-home|" + activity.server + "|" + activity.user;
        String base = activity.api("");
        MainActivity.Preview preview = activity.previews.get(cacheKey);
        // A cached preview counts only when it holds at least one row, and it is rendered
        // synchronously without a request.
        if (preview != null && preview.rows.length() > 0) {
            render(preview.rows.optJSONObject(0));
            return;
        }
        // Feature the first movie of the first category.
        activity.worker.execute(() -> {
            try {
                JSONArray categories = new JSONArray(activity.request(base + "&action=get_vod_categories"));
                // With no categories, or an empty first category, nothing is posted and the hero
                // keeps its placeholder text.
                if (categories.length() == 0) {
                    return;
                }
                String category = categories.optJSONObject(0).optString("category_id");
                JSONArray streams = new JSONArray(activity.request(base + "&action=get_vod_streams&category_id=" + activity.enc(category)));
                if (streams.length() == 0) {
                    return;
                }
                JSONObject first = streams.optJSONObject(0);
                // View updates and the cache write are posted back to the UI handler, since this
                // code runs on the worker.
                activity.ui.post(() -> {
                    if (!current()) {
                        return;
                    }
                    // The result is cached only when it is applied, so a stale load never fills
                    // the cache.
                    activity.previews.put(cacheKey, new MainActivity.Preview(new JSONArray().put(first)));
                    render(first);
                });
            } catch (Exception ignored) {
            }
        });
    }

    void render(JSONObject item) {
        featured = item;
        title.setText(item.optString("name"));
        // Uses the placeholder line when the item has no "plot" key.
        copy.setText(item.optString("plot", "Discover something worth watching on DorbeTo."));
        String rating = item.optString("rating");
        // Without a rating the meta line reads "In your collection"; "8.1" gives "★ 8.1".
        meta.setText(rating.isEmpty() ? "In your collection" : "★ " + rating);
        play.setText("▶   Play movie");
        activity.posters.load(activity.artwork(item), background);
    }
}
