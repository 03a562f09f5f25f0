/*
 * Runs the main screen of a media browser: it loads a JSON media list from a configured server,
 * caches it in SharedPreferences, and shows it in a drag-sortable list or grid with a category
 * side list, search and per-server favorites. At startup it either reads the cached list or
 * fetches from the server on a worker thread, and the result comes back to the UI thread, where
 * loadMediaList fills the static categories and medias lists that the adapters read. The title,
 * search query and the category and favorite flags form one filter state that most actions reset
 * together, and that onResume and FavoriteButton apply again after the adapter changes. Row taps
 * arrive as local broadcasts and go through MediaOpener to resolve the stream, then to
 * PlayerLauncher or a long-press menu. Ad consent, a banner and a counted interstitial run
 * alongside.
 */
package com.welbevik.lite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.welbevik.lite.R;
import com.welbevik.lite.adapter.Category;
import com.welbevik.lite.adapter.CategoryAdapter;
import com.welbevik.lite.adapter.MediaAdapter;
import com.welbevik.lite.adapter.MediaItem;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.HttpHelper;
import com.welbevik.lite.launch.MediaHelper;
import com.welbevik.lite.launch.MediaOpener;
import com.welbevik.lite.launch.PlayerLauncher;
import com.welbevik.lite.launch.SleepModeDialog;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;

import io.fabric.sdk.android.Fabric;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static so that code outside this activity can reach the loaded lists; onCreate and
     * loadMediaList clear and refill these same list objects in place, so they are never replaced.
     */
    public static List<Category> categories = new ArrayList<>();
    /**
     * Holds every media entry in list order, not only those the current filter shows; drag
     * reordering rewrites this list, and saveMediaList persists it in this order.
     */
    public static List<MediaItem> medias = new ArrayList<>();
    /**
     * Counts down once per showInterstitialAd call; when it reaches zero or below, an interstitial
     * is shown or loaded, and it is then reset to adsCount.
     */
    private int adCounter = 0;
    private boolean bannerAdsEnabled = false;
    /**
     * Besides the user setting, this flag works as a ready gate for the interstitial: it is set
     * false while a load is in flight and true again once the load succeeds or fails.
     */
    private boolean interstitialAdsEnabled = false;
    /**
     * When true, an interstitial is shown the moment it finishes loading, instead of waiting for
     * the next countdown check.
     */
    private boolean aggressiveInterstitial = false;
    private boolean darkTheme = false;
    private SwipeRefreshLayout refreshLayout;
    private CategoryAdapter categoryAdapter;
    private ListView categoryList;
    private MediaAdapter mediaAdapter;
    private DragListView mediaList;
    private SharedPreferences preferences;
    private TextView emptyView;
    private ImageButton categoryButton;
    private ImageButton sleepButton;
    private ImageButton contactButton;
    private ImageButton settingsButton;
    private MenuItem favoriteMenuItem;
    private MenuItem searchMenuItem;
    /**
     * The search query and the three fields after it form the filter state. An empty query with
     * both flags false and category "0" means the whole list is shown.
     */
    private String searchQuery = "";
    private String selectedCategoryNo = "0";
    private boolean categoryFilterActive = false;
    private boolean favoritesFilterActive = false;
    /**
     * Media numbers marked as favorite for the current server; this one list object is handed to
     * each adapter built by setupListView or setupGridView.
     */
    private List<String> favorites = new ArrayList<>();
    /**
     * Set for one second after a tap or long press, so a second tap in that window is dropped.
     */
    private boolean clickLocked;
    /**
     * Hash of the server URL without its query string, used as a suffix for the per-server
     * favorites and list-hash preference keys; it is set in onResume.
     */
    private String serverKey;
    /**
     * One entry per media item, with the item's index as its id, passed to the adapter next to
     * medias.
     */
    private ArrayList<Pair<Long, String>> dragPairs = new ArrayList<>();
    /**
     * True during the two seconds after the first back press on the unfiltered list; a second
     * press in that window closes the activity.
     */
    boolean exitPending = false;
    private RelativeLayout adContainer;
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private int adsCount;
    private String bannerAdUnitId;
    private String interstitialAdUnitId;
    private ConsentInformation consentInfo;
    /**
     * The current media list as a JSON array string; it is the input to loadMediaList and is kept
     * in step with the MediaListData preference.
     */
    private String mediaListData;
    private String serverUrl;
    // Receives click and long click events for the media list items
    BroadcastReceiver mediaListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each event carries an "onItem" action name and a "position"; a position past the end
            // of medias is ignored, and a missing position counts as 0.
            String action = intent.getStringExtra("onItem");
            final int pos = intent.getIntExtra("position", 0);
            if (pos < medias.size()) {
                switch (action) {
                    case "Clicked":
                        onMediaClicked(medias.get(pos));
                        break;
                    case "LongClicked":
                        onMediaLongClicked(medias.get(pos));
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "DB" preferences file holds all settings, the cached list, its hashes and the
        // favorites read by this activity.
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        darkTheme = preferences.getBoolean("UseDarkTheme", false);
        Fabric.with(this, new Crashlytics());

        // The theme has to be set before setContentView, or the layout would inflate with the
        // default theme.
        if (darkTheme) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_main);

        AppUtils.setFullScreenWindow(true, getWindow());

        // The ad settings are read before the consent check, because loadAds, which consent
        // triggers, depends on all of them.
        adsCount = preferences.getInt("AdsCount", 5);
        bannerAdUnitId = preferences.getString("AdMobBannerAdUnitId", getString(R.string.admob_bannerunitid));
        bannerAdsEnabled = preferences.getBoolean("AdMobBannerAds", false);
        interstitialAdUnitId = preferences.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = preferences.getBoolean("AdMobInterstitialAds", false);
        aggressiveInterstitial = preferences.getBoolean("AdMobInterstitialAggressiveMod", false);
        // Consent is asked for only when at least one ad type is on; otherwise no ad object is
        // ever created.
        if (bannerAdsEnabled || interstitialAdsEnabled) {
            initConsent();
        }

        // The image loader is set up once for the app with a 50 MB disk cache named by MD5, low
        // thread priority and LIFO order, so the most recently requested images load first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.MIN_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);

        // An empty JSON array is the default, so loadMediaList on a first run yields only the "all
        // categories" entry and no media.
        mediaListData = preferences.getString("MediaListData", "[]");
        serverUrl = preferences.getString("MediaServerUrl", "");

        // The lists are static and may still hold entries from an earlier instance of this
        // activity, so they are emptied before the adapters bind to them.
        categories.clear();
        dragPairs.clear();
        medias.clear();

        categoryAdapter = new CategoryAdapter(this, categories, darkTheme);
        categoryList = findViewById(R.id.CategoryList);
        categoryList.setAdapter(categoryAdapter);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing a category clears any search and the favorites view first, so only one
                // filter is active at a time.
                searchQuery = "";
                searchMenuItem.collapseActionView();
                favoritesFilterActive = false;
                mediaAdapter.resetFilter();
                // The category number and name come from the tapped row's own text views, not from
                // the categories list.
                String tempCategoryNo = ((TextView) view.findViewById(R.id.CategoryNo)).getText().toString();
                String tempCategoryName = ((TextView) view.findViewById(R.id.CategoryName)).getText().toString();
                // Number "0" is the "all categories" entry that loadMediaList always puts first;
                // choosing it restores the unfiltered list and the app title.
                if (!tempCategoryNo.equals("0")) {
                    setTitle(tempCategoryName);
                    categoryFilterActive = true;
                    selectedCategoryNo = tempCategoryNo;
                    mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
                } else {
                    setTitle(getString(R.string.app_name));
                    categoryFilterActive = false;
                    selectedCategoryNo = "0";
                    mediaAdapter.getSearchFilter().filter("");
                }
                hideCategories();
            }
        });

        mediaList = findViewById(R.id.mediaDragList);
        mediaList.getRecyclerView().setVerticalScrollBarEnabled(true);
        boolean useGridView = preferences.getBoolean("UseGridView", false);
        if (useGridView) {
            setupGridView();
        } else {
            setupListView();
        }

        // Dragging starts off; it is turned on only through setDragMode, from the long-press menu.
        mediaList.setDragEnabled(false);
        mediaList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {

            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Moves one item and shifts the items in between by one, to mirror the drag in
                // medias. For example, [A,B,C,D] dragged from 1 to 3 keeps B, shifts C and D down
                // to give [A,C,D,D], then puts B at 3 for [A,C,D,B]. Nothing is written to
                // preferences until drag mode ends.
                if (fromPosition != toPosition) {
                    MediaItem temp = medias.get(fromPosition);
                    if (fromPosition > toPosition) {
                        for (int i = fromPosition; i > toPosition; i--) {
                            medias.set(i, medias.get(i - 1));
                        }
                    } else {
                        for (int i = fromPosition; i < toPosition; i++) {
                            medias.set(i, medias.get(i + 1));
                        }
                    }
                    medias.set(toPosition, temp);
                }
            }
        });

        emptyView = findViewById(R.id.mediaDragListEmpty);

        categoryButton = findViewById(R.id.nav_Category);
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the category panel ends drag mode first, which also saves the new order.
                if (mediaList.isDragEnabled()) {
                    setDragMode(false);
                }
                if (categoryList.getVisibility() == View.VISIBLE) {
                    hideCategories();
                } else {
                    showCategories();
                }
            }
        });

        findViewById(R.id.nav_Favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuFavorite();
            }
        });

        sleepButton = findViewById(R.id.nav_SleepMode);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SleepModeDialog.show(Main.this,darkTheme);
            }
        });

        contactButton = findViewById(R.id.nav_Contact);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, Contact.class));
            }
        });

        settingsButton = findViewById(R.id.nav_Settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Main.this, Settings.class));
            }
        });

        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.colorLight, R.color.colorDark);
        refreshLayout.setOnRefreshListener(this);
        // Posted so that the spinner starts once the layout has been laid out; setRefreshing
        // called directly in onCreate may not show.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                // A one-time flag: when set, it is cleared and the cached list is shown without a
                // network request; on any later launch the server is asked again.
                boolean useCachedList = preferences.getBoolean("MediaServerUrl_isReady", false);
                if (useCachedList) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean("MediaServerUrl_isReady", false);
                    edit.apply();
                    loadMediaList();
                } else {
                    refreshFromServer();
                }
            }
        });

        // The action name is prefixed with the package name so that it matches what the list rows
        // send within this app.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getPackageName() + ".receiver.MediaList");
        // Local, so only this app's list can send the row events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mediaListReceiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only grid mode depends on orientation (4 columns in landscape, 2 in portrait), so only
        // then is the adapter rebuilt; the rebuild comes with a full reset of the filter state,
        // the same reset done when the layout is toggled.
        boolean useGridView = preferences.getBoolean("UseGridView", false);
        if (useGridView) {
            setupGridView();
            setTitle(getString(R.string.app_name));
            searchQuery = "";
            searchMenuItem.collapseActionView();
            categoryFilterActive = false;
            favoritesFilterActive = false;
            selectedCategoryNo = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        }
    }

    /**
     * Builds a fresh adapter over the shared dragPairs, medias and favorites, then sets a custom
     * drag item that draws the floating row; horizontal dragging is off because rows only move up
     * and down.
     */
    private void setupListView() {
        mediaAdapter = new MediaAdapter(this, dragPairs, medias, R.layout.mediadraglistlistviewrow, R.id.DragLogo, false,darkTheme);
        mediaAdapter.setFavorites(favorites);
        mediaList.setAdapter(mediaAdapter, true);
        mediaList.setCanDragHorizontally(false);
        mediaList.setCustomDragItem(new MediaDragItem(this, R.layout.mediadraglistlistviewrow,darkTheme));
        mediaList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * The grid uses the library's default drag view (null custom item) and allows horizontal drag,
     * because neighbouring cells sit side by side.
     */
    private void setupGridView() {
        int columnCount;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 4;
        } else {
            columnCount = 2;
        }
        mediaAdapter = new MediaAdapter(this, dragPairs, medias, R.layout.mediadraglistgridviewrow, R.id.DragLogo, false,darkTheme);
        mediaAdapter.setFavorites(favorites);
        mediaList.setAdapter(mediaAdapter, true);
        mediaList.setCanDragHorizontally(true);
        mediaList.setCustomDragItem(null);
        mediaList.setLayoutManager(new GridLayoutManager(this, columnCount));
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            URL serverUrlStr = new URL(serverUrl);
            String serverHost = serverUrlStr.getProtocol() + "://" + serverUrlStr.getHost();
            if (serverUrlStr.getPort() != -1) {
                serverHost = serverHost + ":" + serverUrlStr.getPort();
            }
            serverKey = AppUtils.hash(serverHost + serverUrlStr.getPath());
        }
        catch(Exception ex){
            serverKey = AppUtils.hash(serverUrl);
        }
        // Favorites are read again on each resume, because another screen may have changed the
        // server URL or the stored favorites.
        String strFavs = preferences.getString("Favorites-"+serverKey, "[]");
        try {
            // The list is cleared before parsing, so a malformed stored value leaves it empty
            // instead of holding the last server's entries.
            favorites.clear();
            JSONArray jsonFavs = new JSONArray(strFavs);
            for (int i = 0; i < jsonFavs.length(); i++) {
                favorites.add(jsonFavs.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mediaAdapter.setFavorites(favorites);
        // The filter is applied again in the order category, then favorites, then search, which is
        // the same priority FavoriteButton uses.
        mediaAdapter.resetFilter();
        if(categoryFilterActive && !selectedCategoryNo.equals("0")) {
            mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
        }
        else if(favoritesFilterActive) {
            mediaAdapter.getFavoriteFilter().filter("1");
        }
        else{
            if(!searchQuery.equals("")) {
                mediaAdapter.getSearchFilter().filter(searchQuery);
            }
            else{
                mediaAdapter.getSearchFilter().filter("");
            }
        }
        // Each resume counts as one step of the interstitial countdown.
        showInterstitialAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner is destroyed before the field is cleared; its retry runnable checks for null,
        // so a retry that fires after destruction does nothing.
        if(bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if(interstitialAd != null) {
            interstitialAd = null;
        }
        // Unregistering is wrapped because LocalBroadcastManager throws if the receiver was never
        // registered.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mediaListReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        // Both menu items are kept in fields because other methods collapse the search view and
        // hide or show these items.
        favoriteMenuItem = menu.findItem(R.id.action_Favorite);
        searchMenuItem = menu.findItem(R.id.action_Search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        // Any focus change on the search field clears the category and favorites views and shows
        // the whole list; losing focus also clears the query and collapses the field, and the
        // favorite item is hidden while search has focus.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                setTitle(getString(R.string.app_name));
                categoryFilterActive = false;
                favoritesFilterActive = false;
                selectedCategoryNo = "0";
                hideCategories();
                mediaAdapter.resetFilter();
                mediaAdapter.getSearchFilter().filter("");
                if(!hasFocus){
                    searchQuery = "";
                    searchMenuItem.collapseActionView();
                }
                favoriteMenuItem.setVisible(!hasFocus);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke resets the adapter's filters before searching, so a search never
                // stacks on a category or favorites filter.
                searchQuery = s;
                mediaAdapter.resetFilter();
                mediaAdapter.getSearchFilter().filter(searchQuery);
                return false;
            }
        });

        return true;
    }

    /**
     * Toggles between the favorites view and the whole list; it always clears search and closes
     * the category panel. The favorites filter is called with "1".
     */
    private void menuFavorite(){
        searchQuery = "";
        searchMenuItem.collapseActionView();
        if(favoritesFilterActive){
            setTitle(getString(R.string.app_name));
            categoryFilterActive = false;
            favoritesFilterActive = false;
            selectedCategoryNo = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        }
        else {
            setTitle(getString(R.string.action_Favorites));
            categoryFilterActive = false;
            favoritesFilterActive = true;
            selectedCategoryNo = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getFavoriteFilter().filter("1");
        }
        hideCategories();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes through onBackPressed, so it unwinds panels, drag mode and
                // filters in the same order.
                onBackPressed();
                break;
            case R.id.action_Favorite:
                menuFavorite();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key opens a dialog whose positions are matched to the switch below
            // by index, so the list and the cases must stay in the same order; entry 1 is labelled
            // for the layout it will switch to.
            case KeyEvent.KEYCODE_MENU:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.open_menu_Title));
                final ArrayList<String> menuItems = new ArrayList<String>();
                menuItems.add(getString(R.string.open_menu_Reflesh));
                boolean useGridView = preferences.getBoolean("UseGridView", false);
                if (useGridView) {
                    menuItems.add(getString(R.string.open_menu_ListView));
                } else {
                    menuItems.add(getString(R.string.open_menu_GridView));
                }
                menuItems.add(getString(R.string.action_Favorites));
                menuItems.add(getString(R.string.action_Category));
                menuItems.add(getString(R.string.action_SleepMode));
                menuItems.add(getString(R.string.action_Contact));
                menuItems.add(getString(R.string.action_Settings));

                builder.setItems(menuItems.toArray(new CharSequence[menuItems.size()]),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0: {
                                        onRefresh();
                                        break;
                                    }
                                    case 1: {
                                        toggleLayoutMode();
                                        break;
                                    }
                                    case 2: {
                                        menuFavorite();
                                        break;
                                    }
                                    case 3: {
                                        // These entries call the toolbar buttons' click handlers,
                                        // so the dialog behaves exactly like a tap on those
                                        // buttons.
                                        categoryButton.callOnClick();
                                        break;
                                    }
                                    case 4: {
                                        sleepButton.callOnClick();
                                        break;
                                    }
                                    case 5: {
                                        contactButton.callOnClick();
                                        break;
                                    }
                                    case 6: {
                                        settingsButton.callOnClick();
                                        break;
                                    }
                                }
                            }
                        });
                builder.show();
                break;
            default:
                // Any key other than menu goes to the default handling; the menu key returns true
                // to consume the event.
                return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: category panel, then drag mode, then any category or
        // favorites filter, and only then starts the two-press exit.
        if (categoryList.getVisibility() == View.VISIBLE) {
            hideCategories();
        }
        else if (mediaList.isDragEnabled()) {
            setDragMode(false);
        }
        else if (categoryFilterActive || favoritesFilterActive) {
            setTitle(getString(R.string.app_name));
            searchQuery = "";
            categoryFilterActive = false;
            favoritesFilterActive = false;
            selectedCategoryNo = "0";
            mediaAdapter.resetFilter();
            mediaAdapter.getSearchFilter().filter("");
        }
        else {
            if (exitPending) finish();
            else {
                exitPending = true;
                Toast toast = Toast.makeText(Main.this, R.string.main_exit_Message, Toast.LENGTH_SHORT);
                toast.show();
                // The window lasts 2000 ms; after it, a single back press shows the toast again
                // instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    public void onRefresh() {
        boolean refresh = true;
        // When a filter or search is active, the swipe only clears it and stops the spinner
        // without a request; a second swipe on the full list fetches from the server.
        if(categoryFilterActive || favoritesFilterActive || !searchQuery.equals("")){
            refresh = false;
        }
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterActive = false;
        favoritesFilterActive = false;
        selectedCategoryNo = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");
        refreshLayout.setRefreshing(refresh);
        if(refresh) {
            refreshFromServer();
        }
    }

    private void saveMediaList(){
        // The worker saves a copy taken here, so a reload of medias on the UI thread can't change
        // it mid-save.
        final List<MediaItem> sortedMedias = new ArrayList<>(medias);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each item is written as an object with the same keys loadMediaList reads back;
                // an item whose fields fail to serialize is left out and the rest are still saved.
                JSONArray jsonarray = new JSONArray();
                for (MediaItem item : sortedMedias) {
                    try {
                        JSONObject jsonobject = new JSONObject();
                        jsonobject.put("MediaNo", item.getMediaNo());
                        jsonobject.put("MediaName", item.getMediaName());
                        jsonobject.put("CategoryNo", item.getCategoryNo());
                        jsonobject.put("CategoryName", item.getCategoryName());
                        jsonobject.put("Description", item.getDescription());
                        jsonobject.put("MediaLogo", item.getMediaLogo());
                        jsonobject.put("MediaUrl", item.getMediaUrl());
                        jsonobject.put("MediaType", item.getMediaType());
                        jsonobject.put("PlayerType", item.getPlayerType());
                        jsonobject.put("PlayerControl", item.getPlayerControl());
                        jsonobject.put("OpenType", item.getOpenType());
                        jsonobject.put("PatternText", item.getPatternText());
                        jsonobject.put("StaticText", item.getStaticText());
                        jsonobject.put("LinkIndex", item.getLinkIndex());
                        jsonobject.put("Headers", item.getHeaders());
                        jsonobject.put("UserAgent", item.getUserAgent());
                        jsonobject.put("LastUpdate", item.getLastUpdate());
                        jsonarray.put(jsonobject);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // apply writes to disk in the background; mediaListData is also updated here, on
                // the worker thread, so a later loadMediaList reads the new order.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("MediaListData", jsonarray.toString());
                editor.apply();
                mediaListData = jsonarray.toString();

                // View visibility can only change on the UI thread, so the empty-list label is set
                // there once the save has been done.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (medias.size() > 0) {
                            emptyView.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the UI thread; it rebuilds categories, dragPairs and medias from mediaListData, and
     * the spinner is stopped in finally whatever the outcome.
     */
    private void loadMediaList() {
        List<String> existingCategories = new ArrayList<>();
        try {
            JSONArray jsonarray = new JSONArray(mediaListData);
            categories.clear();
            dragPairs.clear();
            medias.clear();
            // The "all categories" entry with number "0" always comes first, and the category
            // click handler treats it as the reset choice.
            categories.add(new Category("0", getString(R.string.menu_AllCategories), "", ""));
            for(int i = 0; i < jsonarray.length(); i++){
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                String tempCategoryNo = jsonobject.getString("CategoryNo");
                String tempCategoryName = jsonobject.getString("CategoryName");

                // A media item may belong to several categories separated by '|'
                String[] categoryNoList = tempCategoryNo.split("\\|");
                String[] categoryNameList = tempCategoryName.split("\\|");
                // split drops trailing empty parts. A value such as "3|" yields one part, takes
                // the single-category branch, and is stored with the whole string as its number.
                // In the multi-part branch, names are paired with numbers by position, and a
                // number with no name left gets an empty name. For example, "1|4" with
                // "News|Sports" adds categories 1 and 4. Each category is added only the first
                // time its number is seen, and empty numbers are skipped.
                int categoryCount = categoryNoList.length;

                if(categoryCount == 1)
                {
                    if(!tempCategoryNo.equals("") && !existingCategories.contains(tempCategoryNo)){
                        existingCategories.add(tempCategoryNo);
                        categories.add(new Category(tempCategoryNo, tempCategoryName, "", ""));
                    }
                }else{
                    for (int p = 0; p < categoryCount; p++) {
                        if(!categoryNoList[p].isEmpty() && !existingCategories.contains(categoryNoList[p])){
                            existingCategories.add(categoryNoList[p]);
                            categories.add(new Category(categoryNoList[p], p < categoryNameList.length ? categoryNameList[p] : "", "", ""));
                        }
                    }
                }
                // The pair id is the item's index, so dragPairs and medias have the same length
                // and order after each load.
                dragPairs.add(new Pair<>((long) i, ""));
                // getString throws JSONException on any missing key, which ends the loop at that
                // item; entries parsed before it stay in the lists, but neither adapter is
                // notified.
                medias.add(new MediaItem(jsonobject.getString("MediaNo"),
                        jsonobject.getString("MediaName"),
                        jsonobject.getString("CategoryNo"),
                        jsonobject.getString("CategoryName"),
                        jsonobject.getString("Description"),
                        jsonobject.getString("MediaLogo"),
                        jsonobject.getString("MediaUrl"),
                        jsonobject.getString("MediaType"),
                        jsonobject.getString("PlayerType"),
                        jsonobject.getString("PlayerControl"),
                        jsonobject.getString("OpenType"),
                        jsonobject.getString("PatternText"),
                        jsonobject.getString("StaticText"),
                        jsonobject.getString("LinkIndex"),
                        jsonobject.getString("Headers"),
                        jsonobject.getString("UserAgent"),
                        jsonobject.getString("LastUpdate")));
            }
            categoryAdapter.notifyDataSetChanged();
            mediaAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            refreshLayout.setRefreshing(false);
        }
    }

    private void refreshFromServer(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The request runs on its own thread because network I/O is not allowed on the UI
                // thread. An empty result or the literal "error" counts as a failure.
                String serverResult = new HttpHelper().sendRequest(serverUrl, null, null, getString(R.string.settings_AndroidPhoneUserAgent));
                if(!serverResult.equals("") && !serverResult.equals("error")){
                    // The hash of the raw response is compared with the one stored for this
                    // server, so an unchanged response skips parsing and leaves the shown list as
                    // it is.
                    final String hash = AppUtils.hash(serverResult);
                    // The list is only parsed again when the server response has changed
                    if(!preferences.getString("MediaListHash-"+serverKey, "").equals(hash)){
                        // Parsing happens on the worker thread too; only the JSON unpacking and
                        // the list rebuild go back to the UI thread.
                        final String playlist = MediaHelper.parsePlaylist(Main.this, serverResult);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(playlist);
                                    // The new list and its hash are stored together, so the hash
                                    // matches only a list that was actually saved. A playlist
                                    // without "MediaList" still reloads from the current
                                    // mediaListData.
                                    if(json.has("MediaList")){
                                        try{
                                            mediaListData = json.getString("MediaList");
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putString("MediaListData", mediaListData);
                                            edit.putString("MediaListHash-"+serverKey, hash);
                                            edit.apply();
                                        }
                                        catch(Exception e){
                                            Toast.makeText(Main.this, getString(R.string.main_MemoryError), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    loadMediaList();
                                }
                                catch (Exception e){
                                    Toast.makeText(Main.this, getString(R.string.main_update_error), Toast.LENGTH_LONG).show();
                                    // On any failure, the cached list is loaded only if nothing is
                                    // shown yet; otherwise the current list stays and only the
                                    // spinner stops.
                                    if(medias.size() == 0) loadMediaList(); else refreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                    else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(medias.size() == 0) loadMediaList(); else refreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main.this, getString(R.string.main_server_error), Toast.LENGTH_LONG).show();
                            if(medias.size() == 0) loadMediaList(); else refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The panel and the list share the same area: showing categories hides the refresh layout and
     * its list, and hiding the panel brings them back.
     */
    private void showCategories(){
        refreshLayout.setVisibility(View.INVISIBLE);
        categoryList.setVisibility(View.VISIBLE);
    }

    private void hideCategories(){
        refreshLayout.setVisibility(View.VISIBLE);
        categoryList.setVisibility(View.INVISIBLE);
    }

    /**
     * Public with a View argument, the form of a handler bound from a layout. It reads the media
     * number from the MediaNo text view inside the tapped button's parent RelativeLayout.
     */
    public void FavoriteButton(View v) {
        RelativeLayout parent = (RelativeLayout) v.getParent();
        String MediaNo = ((TextView) parent.findViewById(R.id.MediaNo)).getText().toString();
        if(!favorites.contains(MediaNo)) {
            favorites.add(MediaNo);
            Toast toast = Toast.makeText(Main.this, getString(R.string.main_favorite_Added), Toast.LENGTH_LONG);
            toast.show();
        }
        else{
            // Stepping i back after each removal makes the loop check the shifted element as well,
            // so every copy of the number is removed, not just the first.
            for (int i = 0; i < favorites.size(); i++) {
                if(MediaNo.equals(favorites.get(i))) {
                    favorites.remove(i);
                    i = i - 1;
                }
            }
            Toast toast = Toast.makeText(Main.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_LONG);
            toast.show();
        }
        mediaAdapter.setFavorites(favorites);
        // Favorites are saved under the per-server key, so each server URL keeps its own set.
        JSONArray jsonFavs = new JSONArray(favorites);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("Favorites-"+serverKey, jsonFavs.toString());
        edit.apply();
        // The adapter's filter is applied again so that a removed favorite leaves the favorites
        // view at once.
        mediaAdapter.resetFilter();
        if(categoryFilterActive && !selectedCategoryNo.equals("0")){
            mediaAdapter.getCategoryFilter().filter(selectedCategoryNo);
        }
        else if(favoritesFilterActive){
            mediaAdapter.getFavoriteFilter().filter("1");
        }
        else{
            if(!searchQuery.equals(""))
                mediaAdapter.getSearchFilter().filter(searchQuery);
            else
                mediaAdapter.getSearchFilter().filter("");
        }
    }

    private void initConsent(){
        String AdMob_PublisherId = preferences.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        // An empty publisher id skips consent, and with it all ad loading.
        if(!AdMob_PublisherId.equals("")) {
            String[] publisherIds = {AdMob_PublisherId};
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Only an UNKNOWN status in the EEA or an unknown location needs the form; any
                    // known status, or a location outside the EEA, goes straight to loading ads.
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        if(consentInfo.isRequestLocationInEeaOrUnknown()){
                            if (!isFinishing()) {
                                List<AdProvider> Providers = consentInfo.getAdProviders();
                                if(Providers!=null) {
                                    // Ads load from the form's callback once the user has
                                    // answered.
                                    MediaHelper.showConsentForm(Main.this, Providers, consentInfo, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            loadAds();
                                            return false;
                                        }
                                    });
                                }else{
                                    // When no provider list is available yet, the whole consent
                                    // request is retried after 10 seconds, and retries stop once
                                    // the activity is finishing.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isFinishing()) initConsent();
                                        }
                                    }, 10000);
                                }
                            }
                        }else {
                            loadAds();
                        }
                    } else {
                        loadAds();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // A failed update is retried every 10 seconds, in the same way, for as long as
                    // the activity is not finishing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) initConsent();
                        }
                    }, 10000);
                }
            });
        }
    }

    /**
     * Called only after consent has been settled. The banner and the interstitial are set up
     * independently, each on its own flag.
     */
    private void loadAds(){
        if (bannerAdsEnabled) {
            adContainer = findViewById(R.id.adMobView);
            bannerAdView = new AdView(this);
            bannerAdView.setAdSize(AdSize.SMART_BANNER);
            bannerAdView.setAdUnitId(bannerAdUnitId);
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // A failed banner is reloaded after 60 seconds; the null check stops the retry
                    // chain once onDestroy has cleared the view.
                    new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if(bannerAdView != null) {
                                    AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
                                    bannerAdView.loadAd(adRequest);
                                }
                            }
                        }, 60000
                    );
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container is made visible only after an ad has loaded, so a failed
                    // banner takes no space.
                    adContainer.setVisibility(View.VISIBLE);
                }
            });
            adContainer.addView(bannerAdView);
            AdRequest adRequest = MediaHelper.buildAdRequest(this);
            bannerAdView.loadAd(adRequest);
        }
        if (interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if(interstitialAd != null) {
                        // Outside aggressive mode, the next ad is loaded as soon as one is closed,
                        // so it is ready at the next countdown; the flag stays false until that
                        // load ends.
                        if (!aggressiveInterstitial) {
                            interstitialAdsEnabled = false;
                            AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    //successfully received an ad
                    interstitialAdsEnabled = true;
                    if(interstitialAd != null) {
                        if (aggressiveInterstitial) {
                            // In aggressive mode each loaded ad is shown at once, and the counter
                            // is reset so the next load waits a full cycle.
                            interstitialAd.show();
                            adCounter = adsCount;
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    //failed to receive an ad
                    interstitialAdsEnabled = true;
                }
            });
            // Starts the countdown right away, which on the first call triggers the first
            // interstitial load.
            showInterstitialAd();
        }
    }

    // Counts down and shows or reloads the interstitial once the counter runs out
    private void showInterstitialAd(){
        // Trace with adsCount 5 and adCounter 0, outside aggressive mode: the first call finds no
        // ad loaded, starts a load and leaves adCounter at -1. After the load, the next call shows
        // the ad, sets adCounter to 5 and decrements to 4, so the ad then shows again on every
        // fifth call. An adsCount of 0 or less turns the countdown off.
        if(interstitialAdsEnabled) {
            if (interstitialAd != null && adsCount > 0) {
                if (adCounter <= 0) {
                    if (aggressiveInterstitial) {
                        // In aggressive mode the countdown only starts a load; onAdLoaded shows
                        // the ad.
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
                        interstitialAd.loadAd(adRequest);
                    } else {
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                            adCounter = adsCount;
                        } else {
                            interstitialAdsEnabled = false;
                            AdRequest adRequest = MediaHelper.buildAdRequest(Main.this);
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                }
                adCounter--;
            }
        }
    }

    /**
     * Switching layout clears the filter state, then stores the opposite view mode and rebuilds
     * the adapter for it, so the choice persists across launches.
     */
    private void toggleLayoutMode(){
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterActive = false;
        favoritesFilterActive = false;
        selectedCategoryNo = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");

        SharedPreferences.Editor editor = preferences.edit();
        boolean useGridView = preferences.getBoolean("UseGridView", false);
        if (useGridView) {
            editor.putBoolean("UseGridView", false);
            editor.apply();
            setupListView();
        } else {
            editor.putBoolean("UseGridView", true);
            editor.apply();
            setupGridView();
        }
    }

    /**
     * The whole list is shown before drag mode starts, so positions in the view match indexes in
     * medias. Refresh, search and favorites are turned off while dragging, and leaving drag mode
     * saves the new order.
     */
    private void setDragMode(boolean drag){
        setTitle(getString(R.string.app_name));
        searchQuery = "";
        searchMenuItem.collapseActionView();
        categoryFilterActive = false;
        favoritesFilterActive = false;
        selectedCategoryNo = "0";
        mediaAdapter.resetFilter();
        mediaAdapter.getSearchFilter().filter("");
        if(drag) {
            mediaList.setDragEnabled(true);
            favoriteMenuItem.setVisible(false);
            searchMenuItem.setVisible(false);
            refreshLayout.setEnabled(false);
            mediaAdapter.setDragEnabled(true);
        }
        else{
            mediaList.setDragEnabled(false);
            favoriteMenuItem.setVisible(true);
            searchMenuItem.setVisible(true);
            refreshLayout.setEnabled(true);
            mediaAdapter.setDragEnabled(false);
            saveMediaList();
        }
        mediaAdapter.notifyDataSetChanged();
        mediaAdapter.resetFilter();
    }

    /**
     * Ignored while dragging or within a second of the last tap. MediaOpener resolves the item,
     * and its callback supplies the final URL, type, headers and user agent.
     */
    public void onMediaClicked(final MediaItem item) {
        if (mediaList.isDragEnabled()) {
            return;
        }
        if(clickLocked){
            return;
        }
        clickLocked = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                clickLocked = false;
            }
        }, 1000);
        new MediaOpener().open(Main.this, item.getMediaNo(), item.getMediaName(), item.getMediaUrl(), item.getMediaType(), item.getPlayerType(), item.getPlayerControl(), item.getOpenType(), item.getPatternText(), item.getStaticText(), item.getLinkIndex(), item.getHeaders(), item.getUserAgent(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message message) {
                    // The player is launched 100 ms after the callback rather than inside it.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String mediaUrl = message.getData().getString("MediaUrl");
                            // A resolved URL containing "/hls/" is forced to type "m3u8" whatever
                            // type the opener reported.
                            String mediaType = (mediaUrl!=null && mediaUrl.contains("/hls/") ? "m3u8" : message.getData().getString("MediaType"));
                            String mediaHeaders = message.getData().getString("Headers");
                            String mediaUserAgent = message.getData().getString("UserAgent");
                            PlayerLauncher.launch(Main.this, item.getPlayerType(), item.getPlayerControl(), item.getMediaNo(), item.getMediaName(), mediaUrl, mediaType, mediaHeaders, mediaUserAgent);
                        }
                    }, 100);
                    return false;
                }
            });
    }

    public void onMediaLongClicked(final MediaItem item) {
        if (mediaList.isDragEnabled()) {
            return;
        }
        if(clickLocked){
            return;
        }
        clickLocked = true;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                clickLocked = false;
            }
        }, 1000);
        // Uses the same click lock as onMediaClicked, so a tap and a long press within one second
        // cannot both open the media.
        new MediaOpener().open(Main.this, item.getMediaNo(), item.getMediaName(), item.getMediaUrl(), item.getMediaType(), item.getPlayerType(), item.getPlayerControl(), item.getOpenType(), item.getPatternText(), item.getStaticText(), item.getLinkIndex(), item.getHeaders(), item.getUserAgent(),
            new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message message) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final String mediaUrl = message.getData().getString("MediaUrl");
                            final String mediaType = (mediaUrl!=null && mediaUrl.contains("/hls/") ? "m3u8" : message.getData().getString("MediaType"));
                            final String mediaHeaders = message.getData().getString("Headers");
                            final String mediaUserAgent = message.getData().getString("UserAgent");
                            // The player types listed here get the full menu of seven entries with
                            // play options; any other type gets only sort, reset and layout. In
                            // both menus the dialog index must match the order of the entries
                            // added.
                            switch (item.getPlayerType()) {
                                case "backgroundplayer":
                                case "defaultserviceplayer":
                                case "vitamioserviceplayer":
                                case "defaultplayer":
                                case "mainplayer":
                                case "mediaplayer":
                                case "vitamioplayer":
                                    // The dialog is built only while the activity is not
                                    // finishing, because the callback fires after a delay and the
                                    // window may already be gone.
                                    if (!isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                                        builder.setTitle(item.getMediaName());
                                        final ArrayList<String> menuItems = new ArrayList<String>();
                                        menuItems.add(getString(R.string.open_menu_Play));
                                        menuItems.add(getString(R.string.open_menu_PlayWith));
                                        menuItems.add(getString(R.string.open_menu_PopupPlay));
                                        menuItems.add(getString(R.string.open_menu_BackgroundPlay));
                                        menuItems.add(getString(R.string.open_menu_Sort));
                                        menuItems.add(getString(R.string.open_menu_Reset));

                                        boolean useGridView = preferences.getBoolean("UseGridView", false);
                                        if (useGridView) {
                                            menuItems.add(getString(R.string.open_menu_ListView));
                                        } else {
                                            menuItems.add(getString(R.string.open_menu_GridView));
                                        }
                                        builder.setItems(menuItems.toArray(new CharSequence[menuItems.size()]),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case 0: {
                                                                PlayerLauncher.launch(Main.this, "mainplayer", "true", item.getMediaNo(), item.getMediaName(), mediaUrl, mediaType, mediaHeaders, mediaUserAgent);
                                                                break;
                                                            }
                                                            case 1: {
                                                                try {
                                                                    // Offers the URL to any app that handles video; if
                                                                    // no app accepts it and startActivity throws,
                                                                    // playback falls back to the built-in main player.
                                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                    intent.setDataAndType(Uri.parse(mediaUrl), "video/*");
                                                                    startActivity(intent);
                                                                } catch (Exception e) {
                                                                    PlayerLauncher.launch(Main.this, "mainplayer", "true", item.getMediaNo(), item.getMediaName(), mediaUrl, mediaType, mediaHeaders, mediaUserAgent);
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                PlayerLauncher.launch(Main.this, "popupplayer", "true", item.getMediaNo(), item.getMediaName(), mediaUrl, mediaType, mediaHeaders, mediaUserAgent);
                                                                break;
                                                            }
                                                            case 3: {
                                                                PlayerLauncher.launch(Main.this, "backgroundplayer", "true", item.getMediaNo(), item.getMediaName(), mediaUrl, mediaType, mediaHeaders, mediaUserAgent);
                                                                break;
                                                            }
                                                            case 4: {
                                                                setDragMode(true);
                                                                break;
                                                            }
                                                            case 5: {
                                                                // Clears the stored list hash with commit, which
                                                                // writes before returning, so the next fetch parses
                                                                // the server response even if it has not changed;
                                                                // onRefresh still only fetches when no filter or
                                                                // search is active.
                                                                SharedPreferences.Editor edit = preferences.edit();
                                                                edit.putString("MediaListHash-"+serverKey, "");
                                                                if(edit.commit()){
                                                                    onRefresh();
                                                                }
                                                                break;
                                                            }
                                                            case 6: {
                                                                toggleLayoutMode();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                        builder.show();
                                    }
                                    break;
                                default:
                                    if (!isFinishing()) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                                        builder.setTitle(item.getMediaName());
                                        final ArrayList<String> menuItems = new ArrayList<String>();
                                        menuItems.add(getString(R.string.open_menu_Sort));
                                        menuItems.add(getString(R.string.open_menu_Reset));
                                        boolean useGridView = preferences.getBoolean("UseGridView", false);
                                        if (useGridView) {
                                            menuItems.add(getString(R.string.open_menu_ListView));
                                        } else {
                                            menuItems.add(getString(R.string.open_menu_GridView));
                                        }
                                        builder.setItems(menuItems.toArray(new CharSequence[menuItems.size()]),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        switch (which) {
                                                            case 0: {
                                                                setDragMode(true);
                                                                break;
                                                            }
                                                            case 1: {
                                                                SharedPreferences.Editor edit = preferences.edit();
                                                                edit.putString("MediaListHash-"+serverKey, "");
                                                                if(edit.commit()){
                                                                    onRefresh();
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                toggleLayoutMode();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                });
                                        builder.show();
                                    }
                                    break;
                            }
                        }
                    }, 100);
                    return false;
                }
            });
    }

    /**
     * The floating view shown while a list row is dragged, used only in list mode; grid mode
     * leaves the library's default drag view in place.
     */
    private static class MediaDragItem extends DragItem {
        private boolean useDarkColors;

        MediaDragItem(Context context, int layoutId, boolean useDarkColors) {
            super(context, layoutId);
            this.useDarkColors = useDarkColors;
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The Integer tags on the DragLogo and MediaLogo views hold drawable resource ids,
            // which are copied to the drag view's images along with the row's texts.
            int defaultLogoId = (int)clickedView.findViewById(R.id.DragLogo).getTag();
            int MediaLogoId = (int)clickedView.findViewById(R.id.MediaLogo).getTag();
            String MediaNo = ((TextView) clickedView.findViewById(R.id.MediaNo)).getText().toString();
            String MediaName = ((TextView) clickedView.findViewById(R.id.MediaName)).getText().toString();
            String Description = ((TextView) clickedView.findViewById(R.id.Description)).getText().toString();
            String MediaDate = ((TextView) clickedView.findViewById(R.id.MediaDate)).getText().toString();
            String MediaUrl = ((TextView) clickedView.findViewById(R.id.MediaUrl)).getText().toString();
            ImageView defaultLogoIcon = dragView.findViewById(R.id.DragLogo);
            defaultLogoIcon.setImageResource(defaultLogoId);
            ImageView MediaLogoIcon = dragView.findViewById(R.id.MediaLogo);
            MediaLogoIcon.setImageResource(MediaLogoId);
            ((TextView) dragView.findViewById(R.id.MediaNo)).setText(MediaNo);
            ((TextView) dragView.findViewById(R.id.MediaName)).setText(MediaName);
            ((TextView) dragView.findViewById(R.id.Description)).setText(Description);
            ((TextView) dragView.findViewById(R.id.MediaDate)).setText(MediaDate);
            ((TextView) dragView.findViewById(R.id.MediaUrl)).setText(MediaUrl);
            // The background follows the theme passed in when the drag item was built, so the
            // floating row matches the list colors.
            if(useDarkColors) {
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorDark));
            }
            else{
                dragView.findViewById(R.id.item_layout).setBackgroundColor(dragView.getResources().getColor(R.color.colorLight));
            }
        }
    }
}
