/*
 * Exercises Main's media list against the local server: loading and caching, falling back to the
 * cache on errors, the category panel and the back key, search, favourites, drag sorting, list and
 * grid layouts, and the menu-key dialog. Most tests begin with StandIn.startMain, which accepts
 * the agreement and waits until Main.medias and the list have rows. Main.medias is static, so
 * later Main instances in a test share it, and the waits poll its size. Rows are read back with
 * shownNames, which lays the list out tall enough for every row.
 */
package com.welbevik.lite.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.adapter.MediaAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.welbevik.lite.StandIn.chooseInDialog;
import static com.welbevik.lite.StandIn.field;
import static com.welbevik.lite.StandIn.shownNames;
import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The names the server's medialist.json gives, in its order; several tests compare the whole
     * shown list to it.
     */
    private static final String[] ALL = {"Tone", "Tone HLS", "Tone file", "Tone playlists", "Callback tone", "JSON tone", "Stand-in radio", "Popup tone", "Web page", "Browser page"};

    @Test
    public void loadsCachesAndRefreshesTheList() throws Exception {
        Main main = StandIn.startMain();
        assertEquals(Arrays.asList(ALL), shownNames(main));
        SharedPreferences db = main.getSharedPreferences("DB", 0);
        // The last fetched answer is cached under MediaListData, which later tests edit to steer
        // what Main loads.
        assertTrue(db.getString("MediaListData", "").contains("Stand-in radio"));
        // The number of pieces the split gives grows by one with each logged fetch, so a refresh
        // must raise it.
        int fetches = StandIn.requests().split("GET /playlist/medialist.json").length;
        main.onRefresh();
        waitFor(() -> StandIn.requests().split("GET /playlist/medialist.json").length > fetches);
        // The answer is unchanged: the spinner stops.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) field(main, "refreshLayout");
        waitFor(() -> !spinner.isRefreshing());
    }

    @Test
    public void serverErrorAndBadDataKeepTheCachedList() throws Exception {
        Main first = StandIn.startMain();
        SharedPreferences db = first.getSharedPreferences("DB", 0);
        // The server's base URL, taken from the stored list URL so that other paths on the same
        // server can be chosen.
        String base = db.getString("MediaServerUrl", "").replace("playlist/medialist.json", "");
        db.edit().putString("MediaServerUrl", base + "playlist/missing.json").commit();
        // missing.json has no page, so the server answers with an error and the list already in
        // Main.medias stays.
        Main failed = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(failed.getString(R.string.main_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(ALL), shownNames(failed));
        db.edit().putString("MediaServerUrl", base + "page/web.html").commit();
        // A web page as the list source is not list data, which gives the update error rather than
        // the server error.
        Main bad = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> bad.getString(R.string.main_update_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(ALL), shownNames(bad));

        // With nothing shown, a failed server brings up the cache, even a row with more category
        // numbers than names: the number left over gets an empty name.
        db.edit().putString("MediaServerUrl", base + "playlist/missing.json")
                .putString("MediaListData", db.getString("MediaListData", "").replace("\"CategoryNo\":\"1\"", "\"CategoryNo\":\"1|5\"")).commit();
        // Emptying the static list makes this Main fall back to the cached MediaListData when the
        // server fails.
        Main.medias.clear();
        Main cached = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> Main.medias.size() == ALL.length);
        ListView categories = cached.findViewById(R.id.CategoryList);
        // All categories, the four named ones and an entry for the unmatched number 5 give 6
        // entries; the check below finds the empty name at position 2.
        assertEquals(6, categories.getCount());
        assertEquals("", ((TextView) categories.getAdapter().getView(2, null, categories).findViewById(R.id.CategoryName)).getText().toString());
    }

    @Test
    public void categoryPanelFiltersAndBackClosesClearsAndExits() throws Exception {
        Main main = StandIn.startMain();
        main.findViewById(R.id.nav_Category).performClick();
        ListView categories = main.findViewById(R.id.CategoryList);
        assertEquals(View.VISIBLE, categories.getVisibility());
        String[] names = new String[categories.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) categories.getAdapter().getView(i, null, categories).findViewById(R.id.CategoryName)).getText().toString();
        assertEquals(Arrays.asList("All categories", "Music", "Live", "Radio", "Web"), Arrays.asList(names));
        // Position 2 is Live, after All categories and Music; choosing it filters the rows and
        // sets the title.
        categories.performItemClick(categories.getAdapter().getView(2, null, categories), 2, 2);
        assertEquals(Arrays.asList("Tone HLS", "Tone playlists", "Callback tone", "JSON tone"), shownNames(main));
        assertEquals("Live", main.getTitle().toString());
        main.findViewById(R.id.nav_Category).performClick();
        // Back undoes one layer at a time: the open panel closes with the filter kept, then the
        // filter clears, then one press only shows the exit toast, and the next press finishes
        // Main.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, categories.getVisibility());
        assertEquals(4, shownNames(main).size());
        main.onBackPressed();
        assertEquals(ALL.length, shownNames(main).size());
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void searchMatchesNameOrDescription() throws Exception {
        Main main = StandIn.startMain();
        MenuItem search = (MenuItem) field(main, "searchMenuItem");
        search.expandActionView();
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) search.getActionView();
        searchView.setQuery("RADIO", false);
        assertEquals(Arrays.asList("Stand-in radio"), shownNames(main));
        searchView.setQuery("static prefix", false);
        assertEquals(Arrays.asList("Tone file"), shownNames(main));
    }

    @Test
    public void favouritesAreStarredShownAndKeptPerServer() throws Exception {
        Main main = StandIn.startMain();
        ImageButton star = StandIn.row(main, "Stand-in radio").findViewById(R.id.FavoriteButton);
        // A tap on the star shows a toast and redraws the row, so the row is looked up again
        // before its drawable is checked.
        star.performClick();
        assertEquals(main.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        star = StandIn.row(main, "Stand-in radio").findViewById(R.id.FavoriteButton);
        assertEquals(R.drawable.ic_favorite_black_24dp, shadowOf(star.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.nav_Favorite).performClick();
        assertEquals(Arrays.asList("Stand-in radio"), shownNames(main));
        assertEquals(main.getString(R.string.action_Favorites), main.getTitle().toString());
        main.findViewById(R.id.nav_Favorite).performClick();
        assertEquals(ALL.length, shownNames(main).size());

        SharedPreferences db = main.getSharedPreferences("DB", 0);
        String url = db.getString("MediaServerUrl", "");
        // Points the preferences at a second list on the same server; its favourites start empty,
        // and the preferences still hold the stored array ["107"] from the first list.
        db.edit().putString("MediaServerUrl", url.replace("medialist.json", "kanallar.json")).commit();
        Main other = Robolectric.buildActivity(Main.class).setup().get();
        // This list has 4 rows, which shows that the new Main has loaded it.
        waitFor(() -> Main.medias.size() == 4);
        other.findViewById(R.id.nav_Favorite).performClick();
        assertEquals(0, shownNames(other).size());
        assertTrue(db.getAll().toString().contains("=[\"107\"]"));
    }

    @Test
    public void sortingByDragKeepsTheOrderAndResetRestoresIt() throws Exception {
        Main main = StandIn.startMain();
        StandIn.row(main, "Tone").performLongClick();
        chooseInDialog(main.getString(R.string.open_menu_Sort));
        DragListView dragList = main.findViewById(R.id.mediaDragList);
        assertTrue(dragList.isDragEnabled());
        // The drag: the list view moves the row, then reports where it ended.
        ((MediaAdapter) dragList.getAdapter()).changeItemPosition(0, 2);
        ((DragListView.DragListListener) field(dragList, "mDragListListener")).onItemDragEnded(0, 2);
        // Back leaves sort mode and saves the new order into MediaListData, which is checked below
        // by where the names fall in the cached text.
        main.onBackPressed();
        assertFalse(dragList.isDragEnabled());
        SharedPreferences db = main.getSharedPreferences("DB", 0);
        // Quoting "Tone" keeps the search from matching inside "Tone file" or "Tone HLS".
        waitFor(() -> db.getString("MediaListData", "").indexOf("Tone file") < db.getString("MediaListData", "").indexOf("\"Tone\""));
        Main restarted = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> Main.medias.size() == ALL.length);
        // Moving position 0 to 2 shifts Tone HLS and Tone file up, and a fresh Main keeps that
        // order.
        assertEquals(Arrays.asList("Tone HLS", "Tone file", "Tone"), shownNames(restarted).subList(0, 3));

        StandIn.row(restarted, "Tone").performLongClick();
        // Reset brings back the server's order, so the first row is Tone again.
        chooseInDialog(main.getString(R.string.open_menu_Reset));
        waitFor(() -> Main.medias.get(0).getMediaName().equals("Tone"));
        assertEquals(Arrays.asList(ALL), shownNames(restarted));
    }

    @Test
    public void listAndGridSwitchFromTheRowMenuAndFollowRotation() throws Exception {
        Main main = StandIn.startMain();
        DragListView dragList = main.findViewById(R.id.mediaDragList);
        StandIn.row(main, "Web page").performLongClick();
        chooseInDialog(main.getString(R.string.open_menu_GridView));
        assertTrue(main.getSharedPreferences("DB", 0).getBoolean("UseGridView", false));
        assertEquals(2, ((GridLayoutManager) dragList.getRecyclerView().getLayoutManager()).getSpanCount());
        Configuration landscape = new Configuration(main.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        main.getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
        // In grid view the span count goes from 2 in portrait to 4 in landscape.
        main.onConfigurationChanged(landscape);
        assertEquals(4, ((GridLayoutManager) dragList.getRecyclerView().getLayoutManager()).getSpanCount());
        assertEquals(ALL.length, shownNames(main).size());
        // The menu key opens a list dialog, and its ListView entry switches back to a linear
        // layout.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        chooseInDialog(main.getString(R.string.open_menu_ListView));
        assertFalse(dragList.getRecyclerView().getLayoutManager() instanceof GridLayoutManager);
        assertTrue(dragList.getRecyclerView().getLayoutManager() instanceof LinearLayoutManager);
    }

    @Test
    public void menuKeyDialogReachesEachEntry() throws Exception {
        Main main = StandIn.startMain();
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        chooseInDialog(main.getString(R.string.action_Category));
        assertEquals(View.VISIBLE, main.findViewById(R.id.CategoryList).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        chooseInDialog(main.getString(R.string.action_Favorites));
        // Nothing was starred in this run, so the favourites view is empty.
        assertEquals(0, shownNames(main).size());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        chooseInDialog(main.getString(R.string.action_Contact));
        assertEquals(Contact.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        chooseInDialog(main.getString(R.string.action_Settings));
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        chooseInDialog(main.getString(R.string.action_SleepMode));
        // Sleep mode opens a dialog that holds the closingTime view.
        assertNotEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.closingTime));
        main.onKeyDown(KeyEvent.KEYCODE_MENU, menu);
        // Refresh reloads the list, and all rows are shown again.
        chooseInDialog(main.getString(R.string.open_menu_Reflesh));
        assertEquals(ALL.length, shownNames(main).size());
    }
}
