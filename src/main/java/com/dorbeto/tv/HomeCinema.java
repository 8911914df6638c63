/*
 * Builds the home screen and fills its movie preview. show wraps activity.root in a frame over a
 * backdrop image and gradient, then lays out the section tiles, a featured-movie panel, quick
 * actions and a horizontal rail. After a 650 ms delay, load looks for up to ten movies with
 * artwork. It tries an in-memory preview first, then a cache file, then the first movie category
 * from the server. render fills the rail, and select puts the chosen movie into the feature panel
 * and the backdrop. Every asynchronous step rechecks current(), so results that arrive after the
 * user leaves are dropped.
 */
package com.dorbeto.tv;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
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

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeCinema {
    final MainActivity activity;
    JSONObject selected;
    ImageView background;
    ImageView poster;
    TextView title;
    Button open;
    TextView hint;
    LinearLayout rail;
    /**
     * A snapshot of activity.generation taken in show. Once the activity's counter moves on,
     * current() returns false for this instance.
     */
    int generation;
    final int white = Color.WHITE;
    final int muted = 0xffc3ccd7;

    HomeCinema(MainActivity activity) {
        this.activity = activity;
    }

    int dp(float value) {
        return activity.dp(value);
    }

    /**
     * StateListDrawable uses the first state that matches. Because focused is listed before
     * pressed, a focused button that is pressed keeps the focused look. The empty state set is the
     * fallback.
     */
    Button action(String label, Runnable work) {
        Button button = activity.button(label, work);
        button.setTextColor(Color.WHITE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, activity.shape(0xFF394457, 0xFFFF7078));
        states.addState(new int[]{android.R.attr.state_pressed}, activity.shape(0xFF394457, Color.WHITE));
        states.addState(new int[0], activity.shape(0xE6202937, 0xFF526175));
        button.setBackground(states);
        return button;
    }

    void show() {
        activity.screen("home");
        // Captured before any work is scheduled, so delayed or background callbacks can tell
        // whether this screen is still live.
        generation = activity.generation;
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(0xff0c1420);
        background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.addView(background, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xF20C1420, 0xC9121C29, 0xF80C1420}));
        frame.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        ((ViewGroup) activity.root.getParent()).removeView(activity.root);
        // The line above detaches root from its parent first, because a view may have only one
        // parent. Root is then made transparent so the backdrop and shade show through it.
        activity.root.setBackgroundColor(Color.TRANSPARENT);
        frame.addView(activity.root, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(frame);

        LinearLayout topbar = activity.row();
        topbar.addView(activity.logo(activity.wide() ? 132 : 104));
        TextView promise = activity.text("YOUR CINEMA, AT HOME", 12, muted);
        topbar.addView(promise, new LinearLayout.LayoutParams(0, -2, 1));
        activity.root.addView(topbar);
        activity.gap(activity.root, 16);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout page = activity.column();
        scroll.addView(page);
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Desktop layout needs both wide() and a screen at least 800 dp across. Otherwise the
        // feature panel goes below the tiles instead of beside them.
        boolean desktop = activity.wide() && activity.getResources().getConfiguration().screenWidthDp >= 800;
        LinearLayout top = activity.row();
        top.setGravity(Gravity.TOP);
        final int mainHeight = desktop ? 300 : 228;
        LinearLayout cardRow = activity.row();
        // On desktop the tiles take weight 2.8 against the feature panel's 1, about 74% of the
        // row. Otherwise they span the full width.
        top.addView(cardRow, new LinearLayout.LayoutParams(desktop ? 0 : -1, dp(mainHeight),
                desktop ? 2.8f : 0));
        Button live = activity.sectionTile("LIVE TV", "live", 0xFFD52543, 0xFFA31630, 0);
        LinearLayout.LayoutParams compact = new LinearLayout.LayoutParams(0, -1, 1);
        compact.setMargins(0, 0, dp(12), 0);
        cardRow.addView(live, compact);
        LinearLayout rightTiles = activity.column();
        // The live tile has weight 1 against 1.65 for this column, so it gets 1/2.65 of the row's
        // width, about 38%.
        cardRow.addView(rightTiles, new LinearLayout.LayoutParams(0, -1, 1.65f));
        Button movies = activity.sectionTile("MOVIES", "vod", 0xFF087E99, 0xFF3156AB, 1);
        rightTiles.addView(movies, new LinearLayout.LayoutParams(-1, 0, 1));
        activity.gap(rightTiles, 12);
        Button series = activity.sectionTile("SERIES", "series", 0xFF42367F, 0xFF682773, 2);
        rightTiles.addView(series, new LinearLayout.LayoutParams(-1, 0, 1));

        FrameLayout feature = new FrameLayout(activity);
        feature.setBackground(activity.shape(0xff182536, 0xff43536a));
        feature.setClipToOutline(true);
        poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        feature.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        View wash = new View(activity);
        wash.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x101A27, 0x65101A27, 0xFF101A27}));
        feature.addView(wash, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout info = activity.column();
        info.setPadding(dp(12), dp(8), dp(12), dp(12));
        TextView label = activity.text("IN YOUR COLLECTION", 10, 0xFFFFADB2);
        info.addView(label);
        title = activity.text("A world of stories", desktop ? 20 : 22, white);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        // Until select runs, the button opens Movies browsing. After that it opens the selected
        // movie's detail with kind forced to "vod".
        open = action("Explore movies", () -> {
            if (selected != null) {
                activity.kind = "vod";
                activity.detail(selected);
            } else {
                activity.favoritesOnly = false;
                activity.browse("vod");
            }
        });
        info.addView(open, new LinearLayout.LayoutParams(-1, dp(48)));
        feature.addView(info, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        if (desktop) {
            LinearLayout.LayoutParams featureParams = new LinearLayout.LayoutParams(0, dp(mainHeight), 1);
            featureParams.setMargins(dp(16), 0, 0, 0);
            top.addView(feature, featureParams);
        }
        page.addView(top);
        if (!desktop) {
            activity.gap(page, 16);
            page.addView(feature, new LinearLayout.LayoutParams(-1, dp(220)));
        }

        activity.gap(page, 16);
        LinearLayout quick = activity.row();
        String[] labels = {"Continue watching", "Favourites", "Settings"};
        // These actions line up by index with labels.
        Runnable[] actions = {
                () -> activity.recent(),
                () -> new AlertDialog.Builder(activity).setTitle("Favourites")
                        .setItems(new String[]{"Live TV", "Movies", "Series"}, (dialog, choice) -> {
                            activity.favoritesOnly = true;
                            // Choice index 0 maps to live, 1 to vod and anything else to series.
                            // favoritesOnly is set before browse runs.
                            activity.browse(choice == 0 ? "live" : choice == 1 ? "vod" : "series");
                        }).show(),
                () -> activity.settings()
        };
        for (int i = 0; i < 3; i++) {
            Button item = action(labels[i], actions[i]);
            LinearLayout.LayoutParams itemLayout = new LinearLayout.LayoutParams(0, dp(52), 1);
            // The last button gets no right margin, so the row ends flush.
            itemLayout.setMargins(0, 0, i == 2 ? 0 : dp(10), 0);
            quick.addView(item, itemLayout);
        }
        page.addView(quick);

        activity.gap(page, 16);
        LinearLayout headingRow = activity.row();
        TextView heading = activity.text("Discover your next movie", 18, white);
        heading.setTypeface(null, Typeface.BOLD);
        headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        Button see = action("See all", () -> {
            activity.favoritesOnly = false;
            activity.browse("vod");
        });
        headingRow.addView(see, new LinearLayout.LayoutParams(dp(90), dp(48)));
        page.addView(headingRow);
        hint = activity.text("Loading artwork from your collection…", 12, muted);
        page.addView(hint);
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false);
        rail = activity.row();
        strip.addView(rail);
        page.addView(strip);

        String expires = "";
        try {
            // exp_date is read as epoch seconds and multiplied by 1000 for Date. If it is missing
            // or not numeric, parseLong throws, expires stays empty and only "Connected" is shown.
            expires = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                    .format(new Date(Long.parseLong(activity.account.optString("exp_date", "")) * 1000L));
        } catch (Exception ignored) {
        }
        activity.status = activity.text("Connected" + (expires.isEmpty() ? "" : "  •  Expires " + expires), 11, muted);
        activity.root.addView(activity.status);
        // Loading is delayed 650 ms and skipped if the user has already left this screen.
        activity.ui.postDelayed(() -> {
            if (current()) load();
        }, 650);
    }

    boolean current() {
        // current() fails once the activity is destroyed, show has run again, or another page is
        // open.
        return !activity.destroyed && generation == activity.generation && activity.page.equals("home");
    }

    void load() {
        // The key includes server and user, so different accounts never share a preview in memory
        // or on disk.
        String cache = "cinema-home|" + activity.server + "|" + activity.user;
        String prefix = activity.api("");
        MainActivity.Preview stored = activity.previews.get(cache);
        // A preview younger than ten minutes (600,000 ms) is rendered at once, with no disk or
        // network work.
        if (stored != null && System.currentTimeMillis() - stored.time < 10 * 60_000L) {
            render(stored.rows);
            return;
        }
        File local = activity.cacheFile(cache);
        activity.worker.execute(() -> {
            try {
                // A non-empty cache file is rendered straight away. If the file is under ten
                // minutes old the worker stops there. Otherwise it goes on to refresh from the
                // network, and the newer result replaces the cards.
                JSONArray rows = local.exists() ? activity.readCache(local) : null;
                if (rows != null && rows.length() > 0) {
                    activity.ui.post(() -> {
                        if (current()) render(rows);
                    });
                    if (System.currentTimeMillis() - local.lastModified() < 10 * 60_000L) return;
                }
                // Rechecked before each network request, so no requests are made once the screen
                // is gone.
                if (!current()) return;
                String categoryId = "";
                JSONArray categories = new JSONArray(activity.request(prefix + "&action=get_vod_categories"));
                // The first category with a non-empty category_id is used, and all others are
                // ignored.
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    if (category != null && !category.optString("category_id").isEmpty()) {
                        categoryId = category.optString("category_id");
                        break;
                    }
                }
                // Throwing here sends control to the catch below, which can show the fallback
                // hint.
                if (categoryId.isEmpty()) throw new IOException("No movie category");
                if (!current()) return;
                JSONArray movies = new JSONArray(activity.request(prefix
                        + "&action=get_vod_streams&category_id=" + activity.enc(categoryId)));
                JSONArray choices = new JSONArray();
                // Collection stops once ten movies with artwork are found. If only the 3rd and 7th
                // of 50 have artwork, two are kept.
                for (int i = 0; i < movies.length() && choices.length() < 10; i++) {
                    JSONObject movie = movies.optJSONObject(i);
                    if (movie != null && !activity.artwork(movie).isEmpty()) choices.put(movie);
                }
                // The file is written before checking current(), so a later visit can use it. The
                // memory preview is stored only while this screen is still live.
                activity.writeCache(local, choices);
                activity.ui.post(() -> {
                    if (current()) {
                        activity.previews.put(cache, new MainActivity.Preview(choices));
                        render(choices);
                    }
                });
            } catch (Exception ignored) {
                // Any failure, network or parse, changes the hint only when the rail is empty, so
                // cards already rendered from the file cache stay.
                activity.ui.post(() -> {
                    if (current() && rail.getChildCount() == 0) {
                        hint.setText("Your movies are ready in Movies. Artwork will return when available.");
                    }
                });
            }
        });
    }

    void select(JSONObject movie) {
        selected = movie;
        // A movie with no name shows "Featured movie". The same artwork fills both the feature
        // poster and the full-screen backdrop.
        title.setText(movie.optString("name", "Featured movie"));
        open.setText("View movie");
        String url = activity.artwork(movie);
        poster.setTag(new PosterLoader.Target(url, null));
        background.setTag(new PosterLoader.Target(url, null));
        activity.posters.load(url, poster);
        activity.posters.load(url, background);
    }

    void render(JSONArray rows) {
        // Checked again because render is reached both directly and from posted callbacks.
        if (!current()) return;
        // Old cards are cleared, so a network render after a file-cache render replaces the rail
        // instead of appending to it.
        rail.removeAllViews();
        if (rows.length() == 0) {
            hint.setText("Open Movies to explore your collection.");
            hint.setVisibility(View.VISIBLE);
            return;
        }
        hint.setVisibility(View.GONE);
        // The first row is shown in the feature panel without the user having to pick it.
        select(rows.optJSONObject(0));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject movie = rows.optJSONObject(i);
            if (movie == null) continue;
            FrameLayout card = new FrameLayout(activity);
            card.setBackground(activity.shape(0xff1b283a, 0));
            card.setClipToOutline(true);
            ImageView art = new ImageView(activity);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(art, new FrameLayout.LayoutParams(-1, -1));
            activity.posters.load(activity.artwork(movie), art);
            // Each card is a button over its artwork. Pressing it previews that movie through
            // select rather than opening its detail.
            Button body = action(movie.optString("name"), () -> select(movie));
            body.setContentDescription("Preview " + movie.optString("name"));
            body.setTextSize(11);
            body.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            body.setMaxLines(2);
            // The focused state adds a stroke and a denser gradient so the focused card stands out
            // in the rail.
            StateListDrawable states = new StateListDrawable();
            GradientDrawable focused = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x101A27, 0xF9101A27});
            focused.setCornerRadius(dp(12));
            focused.setStroke(dp(3), 0xFFFF7078);
            states.addState(new int[]{android.R.attr.state_focused}, focused);
            GradientDrawable idle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x101A27, 0xE6101A27});
            states.addState(new int[0], idle);
            body.setBackground(states);
            body.setPadding(dp(8), dp(8), dp(8), dp(8));
            card.addView(body, new FrameLayout.LayoutParams(-1, -1));
            // Cards are fixed at 112 × 164 dp with a 12 dp gap, and the HorizontalScrollView
            // scrolls any overflow.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(112), dp(164));
            params.setMargins(0, 0, dp(12), dp(8));
            rail.addView(card, params);
        }
    }
}
