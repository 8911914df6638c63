/*
 * Builds the series episode screen: a dimmed poster backdrop with a gradient shade sits behind the
 * activity root, which holds an overview column and an episode pane with season tabs and a
 * vertically scrolling episode list. show() lays out the static parts, then requests series info;
 * its callback updates the plot, adds one tab per season key in sorted order, gathers the episodes
 * of every season into one list, and renders the first season. render() rebuilds the list for a
 * single season and highlights the tab whose tag matches. Each episode's play button copies the
 * gathered list as the playback queue, so the queue spans all seasons in tab order.
 */
package com.dorbeto.tv;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReferenceEpisodes {
    final MainActivity activity;
    final ReferenceStyle style;
    JSONObject item;
    LinearLayout seasons;
    LinearLayout episodeRows;
    /**
     * Set to the season array most recently passed to render().
     */
    JSONArray chosen;
    /**
     * Episodes from every season appended in sorted season order; the play buttons index into this
     * list to position the queue.
     */
    ArrayList<JSONObject> all = new ArrayList<>();

    ReferenceEpisodes(MainActivity activity) {
        this.activity = activity;
        style = new ReferenceStyle(activity);
    }

    void show(JSONObject selected) {
        item = selected;
        activity.seriesDetailItem = selected;
        // Forces the kind to "series" so later navigation treats this as a series page.
        activity.kind = "series";
        activity.screen("episodes");
        activity.root.setPadding(
            activity.dp(activity.wide() ? 48 : 18),
            activity.dp(48),
            activity.dp(activity.wide() ? 48 : 18),
            activity.dp(42)
        );

        // The frame stacks the backdrop image, the shade and finally the root, so the root's
        // content draws on top.
        FrameLayout page = new FrameLayout(activity);
        ImageView posterBackdrop = new ImageView(activity);
        posterBackdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Low alpha keeps the backdrop faint so text on top stays readable.
        posterBackdrop.setAlpha(0.20f);
        activity.posters.load(activity.artwork(item), posterBackdrop);
        page.addView(posterBackdrop, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF101112, 0xDD101112, 0x66101112 }));
        page.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        // The root view is moved into the backdrop frame, so detach it from its current parent first.
        ViewGroup originalParent = (ViewGroup) activity.root.getParent();
        if (originalParent != null) {
            originalParent.removeView(activity.root);
        }
        // A transparent root lets the backdrop and shade show through behind the content.
        activity.root.setBackgroundColor(Color.TRANSPARENT);
        page.addView(activity.root, new FrameLayout.LayoutParams(-1, -1));
        // The frame, not the root, becomes the content view, because the root now lives inside it.
        activity.setContentView(page);

        LinearLayout body = activity.wide() ? activity.row() : activity.column();
        body.setGravity(Gravity.TOP);
        activity.root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout overview = activity.column();
        overview.setPadding(0, 0, activity.dp(40), 0);
        TextView title = style.label(item.optString("name"), activity.wide() ? 38 : 28, Color.WHITE);
        title.setMaxLines(3);
        title.setTypeface(null, Typeface.BOLD);
        overview.addView(title);
        overview.addView(style.label(item.optString("releaseDate") + "   ★ " + item.optString("rating"), 16, ReferenceStyle.AMBER));
        activity.gap(overview, 20);
        TextView plot = style.label(item.optString("plot", ""), 15, ReferenceStyle.MUTED);
        plot.setMaxLines(8);
        overview.addView(plot);
        // A weighted empty spacer pushes the Back button to the bottom of the overview column.
        overview.addView(new View(activity), new LinearLayout.LayoutParams(1, 0, 1));
        overview.addView(style.action("Back", () -> activity.browse("series")),
            new LinearLayout.LayoutParams(activity.dp(80), activity.dp(46)));
        // Wide layouts use a fixed 410dp side column of full height; narrow ones use a full-width
        // band 240dp tall above the episodes.
        body.addView(overview, activity.wide()
            ? new LinearLayout.LayoutParams(activity.dp(410), -1)
            : new LinearLayout.LayoutParams(-1, activity.dp(240)));

        LinearLayout episodePage = activity.column();
        TextView episodeTitle = style.label("Episodes", 28, Color.WHITE);
        episodeTitle.setTypeface(null, Typeface.BOLD);
        episodePage.addView(episodeTitle);
        HorizontalScrollView seasonScroll = new HorizontalScrollView(activity);
        seasonScroll.setHorizontalScrollBarEnabled(false);
        seasons = activity.row();
        seasonScroll.addView(seasons);
        episodePage.addView(seasonScroll, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        activity.gap(episodePage, 12);
        ScrollView rowsScroll = new ScrollView(activity);
        episodeRows = activity.column();
        rowsScroll.addView(episodeRows);
        // Zero height with weight 1 lets the episode list fill the height left under the title and
        // season tabs.
        episodePage.addView(rowsScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body.addView(episodePage, activity.wide()
            ? new LinearLayout.LayoutParams(0, -1, 1)
            : new LinearLayout.LayoutParams(-1, 0, 1));

        activity.status = style.label("Loading seasons and episodes…", 13, ReferenceStyle.MUTED);
        activity.root.addView(activity.status);

        String url = activity.api("get_series_info&series_id=" + activity.enc(item.optString("series_id")));
        activity.async(() -> new JSONObject(activity.request(url)), result -> {
            JSONObject response = (JSONObject) result;
            JSONObject episodes = response.optJSONObject("episodes");
            // With no episodes object, or an empty one, a notice panel is shown, the status is
            // cleared, and no season tabs are created.
            if (episodes == null || episodes.length() == 0) {
                TextView empty = style.label("No episodes available\nThis series does not have any episodes listed yet.", 20, Color.WHITE);
                empty.setGravity(Gravity.CENTER);
                empty.setBackground(style.box(ReferenceStyle.PANEL, 0, 20));
                episodeRows.addView(empty, new LinearLayout.LayoutParams(-1, activity.dp(150)));
                activity.message("");
                return;
            }
            JSONObject info = response.optJSONObject("info");
            // Stores the fetched plot back into the item so later readers of it get the same text,
            // and appends the cast to the displayed plot when present.
            if (info != null) {
                // JSONObject.put declares a checked JSONException, hence the try around it.
                try {
                    item.put("plot", info.optString("plot", item.optString("plot")));
                    plot.setText(info.optString("plot", item.optString("plot"))
                        + (info.optString("cast").isEmpty() ? "" : "\n\nCast\n" + info.optString("cast")));
                } catch (Exception ignored) {
                }
            }
            ArrayList<String> names = new ArrayList<>();
            for (Iterator<String> keys = episodes.keys(); keys.hasNext();) {
                names.add(keys.next());
            }
            // Season keys sort numerically when possible, otherwise alphabetically.
            Collections.sort(names, (left, right) -> {
                try {
                    return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
                } catch (Exception unused) {
                    return left.compareTo(right);
                }
            });
            for (String season : names) {
                JSONArray array = episodes.optJSONArray(season);
                // Null entries and non-object entries are skipped, so only episode objects enter
                // the queue list.
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        if (array.optJSONObject(index) != null) {
                            all.add(array.optJSONObject(index));
                        }
                    }
                }
                // Each tab captures its own season key and array; a season whose value is not an
                // array renders with zero episodes.
                Button tab = style.action(
                    "Season " + season,
                    () -> render(season, array)
                );
                tab.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                tab.setTextSize(14);
                // The tag is the season key that render() compares against to pick the highlighted
                // tab.
                tab.setTag(season);
                seasons.addView(tab, new LinearLayout.LayoutParams(activity.dp(112), activity.dp(42)));
            }
            // The first season in sorted order is shown by default.
            if (!names.isEmpty()) {
                render(names.get(0), episodes.optJSONArray(names.get(0)));
            }
            activity.message("");
        });
    }

    /**
     * Accepts a null array, in which case only the heading with a count of 0 is drawn.
     */
    void render(String season, JSONArray values) {
        chosen = values;
        // Marks only the tab whose tag equals the season as selected and resets every other tab.
        for (int index = 0; index < seasons.getChildCount(); index++) {
            seasons.getChildAt(index).setBackground(style.states(
                0,
                season.equals(seasons.getChildAt(index).getTag()),
                22
            ));
        }
        // Clears the previous season's rows before rebuilding.
        episodeRows.removeAllViews();
        // The count uses the array length, so "1" with 8 entries gives "Season 1   8 episodes".
        TextView title = style.label("Season " + season + "   " + (values == null ? 0 : values.length()) + " episodes", 22, Color.WHITE);
        title.setTypeface(null, Typeface.BOLD);
        episodeRows.addView(title);
        activity.gap(episodeRows, 8);
        if (values == null) {
            return;
        }
        for (int index = 0; index < values.length(); index++) {
            JSONObject episode = values.optJSONObject(index);
            if (episode == null) {
                continue;
            }
            // The label number comes from array position, not from episode data: the third entry
            // is "E3" even if an earlier entry was skipped.
            int number = index + 1;
            JSONObject info = episode.optJSONObject("info");
            LinearLayout row = activity.row();
            row.setGravity(Gravity.TOP);
            FrameLayout thumb = new FrameLayout(activity);
            thumb.setBackground(style.box(ReferenceStyle.PANEL, ReferenceStyle.EDGE, 6));
            thumb.setClipToOutline(true);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.addView(image, new FrameLayout.LayoutParams(-1, -1));
            // Uses the episode's "movie_image", then "cover_big", and falls back to the series
            // artwork when both are empty or info is missing.
            String url = info == null ? "" : info.optString("movie_image", info.optString("cover_big"));
            if (url.isEmpty()) {
                url = activity.artwork(item);
            }
            activity.posters.load(url, image);
            Button play = style.action(
                "E" + number,
                () -> {
                    // The episode is the same object that was added to all, so indexOf returns its
                    // position in the copied queue.
                    activity.playbackQueue = new ArrayList<>(all);
                    activity.playbackQueueIndex = all.indexOf(episode);
                    activity.play(episode, true);
                }
            );
            play.setGravity(Gravity.LEFT | Gravity.BOTTOM);
            // The play button covers the whole thumbnail, so a tap anywhere on it starts the
            // episode.
            play.setBackground(style.states(0x101A25, false, 6));
            thumb.addView(play, new FrameLayout.LayoutParams(-1, -1));
            row.addView(
                thumb,
                new LinearLayout.LayoutParams(activity.dp(activity.wide() ? 224 : 135), activity.dp(activity.wide() ? 124 : 90))
            );
            LinearLayout copy = activity.column();
            copy.setPadding(activity.dp(16), 0, 0, 0);
            // Falls back to "Episode N" when the title key is absent.
            TextView episodeName = style.label(episode.optString("title", "Episode " + number), 18, Color.WHITE);
            episodeName.setMaxLines(2);
            episodeName.setTypeface(null, Typeface.BOLD);
            copy.addView(episodeName);
            TextView excerpt = style.label(info == null ? "" : info.optString("plot"), 12, ReferenceStyle.MUTED);
            excerpt.setMaxLines(3);
            excerpt.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(excerpt);
            // Prefixes the duration, e.g. "45 min" gives "45 min   ⓘ Read more"; with no info the
            // label starts with just the spaces.
            Button readMore = style.action(
                (info == null ? "" : info.optString("duration")) + "   ⓘ Read more",
                () -> activity.alert(
                    episode.optString("title", "Episode " + number),
                    info == null ? "No description supplied." : info.optString("plot", "No description supplied.")
                )
            );
            readMore.setTextSize(11);
            copy.addView(readMore, new LinearLayout.LayoutParams(-2, activity.dp(32)));
            // Zero width with weight 1 gives the text column all width left after the thumbnail.
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.setMargins(0, 0, 0, activity.dp(12));
            episodeRows.addView(row, rowParams);
        }
    }
}
