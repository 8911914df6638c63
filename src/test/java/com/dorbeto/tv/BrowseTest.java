package com.dorbeto.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BrowseTest extends ScreenTest {
    @Test public void homeFeaturesTheFirstMovieAndLeadsOn() throws Exception {
        launchSignedIn();
        // The featured slot on home fills in once the movie list arrives, so the test waits for
        // its play button before reading the title, rating and plot.
        waitFor("featured movie", () -> shows("▶   Play movie"));
        assertTrue(shows("Harbor Lights") && shows("★ 7.8") && shows("A night pilot guides ships through a storm."));
        // Nothing has been played yet, so there is no continue-watching entry; starting the movie
        // below is what makes it appear.
        assertFalse(shows("Continue watching"));
        click("▶   Play movie");
        assertEquals("player", app.page);
        app.onBackPressed();
        click("Home");
        waitFor("continue watching", () -> shows("Continue watching"));
        // The favorite-channels shortcut switches the kind to live.
        click("☆   Add favorite channels");
        assertEquals("live", app.kind);

        JSONObject data = Panel.data();
        // After emptying the movie categories on the panel and restarting, Explore movies must
        // still land on the movie browse page.
        data.put("vod_categories", new JSONArray());
        Panel.write(data);
        restart();
        later(1000);
        click("▶   Explore movies");
        assertEquals("vod", app.kind);
        assertEquals("browse", app.page);
    }

    @Test public void moviesShowShelvesCategoriesRecentSearchAndPages() throws Exception {
        launchSignedIn();
        open("Movies", "vod");
        assertTrue(app.itemList.getAdapter() instanceof CategoryShelf);
        assertTrue(shows("FEATURED MOVIE") && shows("Action"));
        // Shelves follow the category ids, and View all on the first shelf sets that id as the
        // category filter and lists all three of its titles.
        assertEquals("10", app.categoryShelf.ids.get(0));
        scrollTo(() -> shows("View all  ›"));
        click("View all  ›");
        assertEquals("10", app.category);
        assertTrue(shows("Showing 3 of 3."));
        // Picking a category replaces the shelves with a flat list of its matches.
        click("Drama");
        assertEquals(3, app.matches.length);
        click("Recently added");
        // Recently added sorts the same matches newest first, so Paper Boats leads.
        assertEquals("Paper Boats", app.catalog.names[app.matches[0]]);
        click("All movies");
        // Search ignores case and accents and needs every word: CAFE riviere finds Café Rivière,
        // while harbor zzz finds nothing.
        type("Search", "CAFE riviere");
        later(300);
        assertEquals(1, app.matches.length);
        assertTrue(shows("Café Rivière"));
        type("Search", "harbor zzz");
        later(300);
        assertTrue(shows("No titles found."));
        // Clearing the search brings back the full list, and the side pane then shows the focused
        // title's director, date, genre, length, country and cast.
        type("Search", "");
        later(300);
        waitFor("pane details", () -> shows("Director: Lee Park"));
        assertTrue(shows("2021-04-02  ·  Action  ·  00:10:00") && shows("Country: Spain") && shows("Cast: Ana Ruiz, Tom Hale"));

        JSONObject data = Panel.data();
        JSONArray movies = new JSONArray();
        // 450 titles are more than one page: the list shows the first 200, and Show next 200
        // raises the shown count to 400.
        for (int i = 0; i < 450; i++) movies.put(new JSONObject().put("stream_id", 1000 + i).put("name", "Film " + i).put("category_id", "10").put("added", "1").put("container_extension", "mp4"));
        Panel.write(data.put("movies", movies));
        // The panel change only reaches the app after Refresh movies & series is confirmed.
        click("Profile");
        click("Refresh movies & series");
        click("OK");
        later(500);
        open("Movies", "vod");
        type("Search", "film");
        later(300);
        assertTrue(shows("Showing 200 of 450."));
        click("Show next 200");
        assertEquals(400, app.shown);
    }

    @Test public void tvShowsOpenEpisodesAndTheirMyListChip() {
        launchSignedIn();
        open("TV Shows", "series");
        assertTrue(shows("FEATURED TV SHOW"));
        click("Series");
        // Clicking a title in the Series category opens its side pane, and View episodes there
        // leads to the episodes page.
        waitFor("series pane", () -> shows("▶   View episodes"));
        click("▶   View episodes");
        assertEquals("episodes", app.page);
        click("Back");
        waitFor("shows", () -> app.catalog != null);
        // The My List chip filters the current list to favorites; with none saved, it reports no
        // titles.
        click("My List");
        assertTrue(app.favoritesOnly);
        assertTrue(shows("No titles found."));
    }

    @Test public void myListAddsRemovesAndRemembersTitles() {
        launchSignedIn();
        open("Movies", "vod");
        // On the detail page, adding to My List flips the button label; the choice must survive a
        // restart and be the only favorite.
        tile("Quiet Rooms").performClick();
        later(50);
        assertEquals("detail", app.page);
        click("＋   My List");
        assertTrue(shows("✓   My List"));
        restart();
        open("My List", "vod");
        assertTrue(app.favoritesOnly);
        assertEquals(1, app.matches.length);
        assertTrue(shows("Quiet Rooms"));
        waitFor("pane", () -> shows("✓ My List"));
        // The pane's My List toggle removes it again, and re-entering My List after switching away
        // shows an empty list.
        click("✓ My List");
        assertTrue(shows("＋ My List"));
        click("Movies");
        click("My List");
        waitFor("empty list", () -> shows("No titles found."));
    }

    @Test public void movieDetailShowsPanelInfoAndReadsMore() {
        launchSignedIn();
        open("Movies", "vod");
        tile("Mountain Run").performClick();
        assertTrue(shows("Mountain Run") && shows("MOVIE"));
        waitFor("details", () -> shows("Cast\nJo Baker"));
        assertTrue(shows("2019-08-15   ·   Adventure   ·   01:30:00") && shows("Two climbers race the weather."));
        ImageView poster = null;
        // The poster is taken as the last plain ImageView wider than 300 px, which leaves out
        // image buttons and small icons; its drawable arrives asynchronously.
        for (View view : screen()) if (view instanceof ImageView && !(view instanceof android.widget.ImageButton) && view.getWidth() > 300) poster = (ImageView) view;
        ImageView art = poster;
        waitFor("poster", () -> art.getDrawable() != null);
        // Read more opens a dialog whose message is the full plot.
        click("Read more");
        assertEquals("Two climbers race the weather.", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click("‹   Back");
        assertEquals("browse", app.page);
        assertEquals("vod", app.kind);
    }

    @Test public void episodesListSeasonsInOrderAndPlay() {
        launchSignedIn();
        episodes("Station Nine", "Season 1   2 episodes");
        // The season buttons share one parent, so their child order is the display order. That
        // order is numeric, which puts 10 after 2 rather than after 1.
        android.widget.LinearLayout seasons = (android.widget.LinearLayout) get(Button.class, "Season 10").getParent();
        for (int i = 0; i < 3; i++) assertEquals("Season " + new String[] {"1", "2", "10"}[i], ((Button) seasons.getChildAt(i)).getText().toString());
        assertTrue(shows("Arrival") && shows("The crew lands.") && shows("00:20:00   ⓘ Read more"));
        click("Season 10");
        // Choosing another season swaps the episode list.
        assertTrue(shows("Reunion") && !shows("Arrival"));
        click("E1");
        assertEquals("player", app.page);
        // The episode plays from the panel's series path, ending with the episode id and its
        // container extension.
        assertTrue(app.video.address.toString().endsWith("/series/demo/demo-pass/431.mkv"));

        app.onBackPressed();
        later(50);
        click("Back");
        waitFor("shows", () -> app.catalog != null);
        later(300);
        // A show without episodes still opens, and Play answers with a message instead of a
        // player.
        tile("Coming Soon Show").performClick();
        click("▶   Play");
        waitFor("empty series", () -> shows("No episodes available"));
    }

    @Test public void liveTvOrdersGuidesAndPlaysByRemote() {
        launchSignedIn();
        open("Live TV", "live");
        // Guide lines load separately after the channel list, so the test waits for them.
        waitFor("guide", () -> shows("Morning Headlines") && shows("Weather Watch"));
        assertEquals("Morning Headlines", get(TextView.class, "Morning Headlines").getText().toString());
        get(Button.class, "World Report").performLongClick();
        assertEquals("My list updated", ShadowToast.getTextOfLatestToast());
        click("★   Favorites");
        assertEquals(1, app.matches.length);
        click("News");
        // Within News the order follows the channel ordering rather than the alphabet, with the
        // just-favorited World Report first.
        String[] order = new String[app.matches.length];
        for (int i = 0; i < order.length; i++) order[i] = app.catalog.names[app.matches[i]];
        assertEquals("[World Report, City News, Offline Channel]", java.util.Arrays.toString(order));
        click("Sports");
        type("Search", "sports");
        later(300);
        assertEquals(2, app.matches.length);
        app.itemList.requestFocus();
        // D-pad down on the list moves to the second match, which updates the preview title at
        // once and its programme once that channel's guide arrives.
        app.itemList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        later(50);
        assertEquals("Sports Two", app.liveUi.title.getText().toString());
        waitFor("programme", () -> app.liveUi.programme.getText().toString().equals("Racing Weekend"));
        // A full centre press, down then up, starts that channel.
        app.itemList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        app.itemList.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        later(50);
        assertEquals("player", app.page);
        assertTrue(app.video.address.toString().endsWith("/live/demo/demo-pass/106.ts"));
    }

    @Test public void searchKeyOpensGlobalSearch() {
        launchSignedIn();
        // The search key opens a dialog with a text field and a kind spinner; the kind assertion
        // below shows that spinner index 1 searches TV shows.
        key(KeyEvent.KEYCODE_SEARCH);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        get(EditText.class, "Search your collection").setText("garden");
        for (View view : screen()) if (view instanceof Spinner) ((Spinner) view).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(50);
        waitFor("series", () -> app.catalog != null);
        later(300);
        assertEquals("series", app.kind);
        assertEquals(1, app.matches.length);
        assertEquals("Garden Club", app.catalog.names[app.matches[0]]);
    }

    @Test public void artworkIsFetchedOnceThenCached() throws Exception {
        launchSignedIn();
        open("Movies", "vod");
        // The first movie's artwork is fetched in the background; once it is in the memory cache,
        // it must also have a file on disk.
        String url = app.artwork(app.catalog.rows.getJSONObject(0));
        waitFor("poster", () -> app.posters.cache.get(url) != null);
        assertTrue(app.posters.diskFile(url).exists());
        ImageView image = new ImageView(app);
        // Loading a cached URL fills the view at once, with no wait.
        app.posters.load(url, image);
        assertNotNull(image.getDrawable());
    }
}
