/*
 * Plays one media item, passed in the intent extras, full screen through an ExoPlayer instance.
 * The user can step through a local copy of the shared media list, filter it by category or
 * favorites, and change volume, brightness and screen mode with touch gestures, on-screen buttons
 * or remote keys. onCreate reads preferences and extras, builds the player, the ad object and the
 * listeners, starts the first item, and trims the list with filterPlayers. A switch goes through
 * showMediaInfo, which shows a footer and calls playItem 1500 ms later; playItem hands the item to
 * MediaOpener, and its callback prepares the player with the resolved URL. The player listener
 * drives the play icon, the progress bar, error retries, reports and interstitial ad counting, and
 * fields such as currentIndex, mediaNo and mediaUrl are shared by nearly every handler.
 */
package com.welbevik.lite.playertype;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welbevik.lite.R;
import com.welbevik.lite.activity.Main;
import com.welbevik.lite.adapter.Category;
import com.welbevik.lite.adapter.MediaItem;
import com.welbevik.lite.adapter.MediaListAdapter;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.MediaHelper;
import com.welbevik.lite.launch.MediaOpener;
import com.welbevik.lite.launch.ReportSender;
import com.welbevik.lite.launch.SleepModeDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own gesture listener: gestureDetector is built with this for both
 * single-gesture and double-tap callbacks, and onTouchEvent feeds every touch into it.
 */
public class MainPlayer extends Activity implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener{

    private RelativeLayout footerLayout;
    private ImageView footerMediaLogo;
    private TextView footerMediaName;
    private TextView footerDescription;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout topMenuLayout;
    private RelativeLayout subMenuLayout;
    private ProgressBar progressBar;
    private TextView statusBar;
    /**
     * Media number last seen reaching ready-and-playing. STATE_READY compares against it, so the
     * "ok" report and the ad countdown run once per new item, not again after a rebuffer or a
     * resume of the same item.
     */
    private String lastPlayedMediaNo = "0";
    private SharedPreferences prefs;
    /**
     * ArrayList copies of the shared lists taken when the activity is constructed. filterPlayers
     * removes entries from players only, and the shared lists in Main keep all their entries.
     */
    private List<Category> categories = new ArrayList<>(Main.categories);
    private List<MediaItem> players = new ArrayList<>(Main.medias);
    /**
     * Adapter position of the item playing or previewed. Filter changes set it to -1, so the next
     * step or play starts from a list end.
     */
    private int currentIndex = 0;
    /**
     * True only while the player is ready with playback off. onResume restarts playback just in
     * that case, and the ended and error paths clear it.
     */
    private boolean paused = false;
    private ListView mediaList;
    private Button categoryButton;
    private ImageButton favoriteButton;
    private ImageButton controlButton;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Also works as the ad-ready flag. It is cleared while an ad request is in flight and set
     * again by the ad listener on load or failure. STATE_READY only counts down toward an ad while
     * it is true.
     */
    private boolean interstitialAdsEnabled = false;
    private InterstitialAd interstitialAd;
    private Handler handler;
    private Runnable hideRunnable;
    private MediaListAdapter playerAdapter;
    private String categoryId = "0";
    /**
     * Cycled 0 to 4 by menuScreenMode and handed unchanged to PlayerView.setResizeMode.
     */
    private int screenMode = 0;
    /**
     * Accumulated system UI flags. setFullscreen only sets or clears the fullscreen and
     * hide-navigation bits and leaves any other bits as they are.
     */
    private int systemUiFlags;
    /**
     * Digits typed so far by appendDigit. playItem and hideMediaInfo clear it, so each selection
     * starts a new number.
     */
    private String numberInput = "";
    /**
     * Consecutive playback errors. It resets to 0 whenever playback becomes ready, and at 3 the
     * error handler stops retrying.
     */
    private int errorCount = 0;
    /**
     * Set on the first ready-and-playing state and never cleared here. It gates the screen mode
     * button and the orientation reset.
     */
    private boolean playerReady = false;
    private String headers;
    private String userAgent;
    /**
     * muted is toggled by menuMute. volumeLevel is the level restored on unmute, kept between 0
     * and maxVolume by every volume handler.
     */
    private boolean muted = false;
    private AudioManager audioManager;
    private int currentVolume;
    private int maxVolume;
    private int volumeLevel;
    private WindowManager.LayoutParams windowParams;
    /**
     * Brightness in percent, changed in steps of 10 by the left-third swipes, kept between 10 and
     * 100, and written to the window as brightness / 100.
     */
    private float brightness = 100f;
    /**
     * Raw Y of the touch-down, or of the last point where a swipe step fired. onScroll measures
     * from it, so every step needs a fresh stepHeight of movement.
     */
    private float lastTouchY;
    /**
     * Number of new media items played between interstitials, read from preferences with a default
     * of 5.
     */
    private int adsCount;
    private boolean useDarkTheme = false;
    /**
     * Countdown of new items until the next ad try. Starting at 1 means the second new item to
     * become ready is the first that can show an ad.
     */
    private int adsRemaining = 1;
    private GestureDetectorCompat gestureDetector;
    private List<String> favorites = new ArrayList<>();
    /**
     * Which list filter is in force. menuFavorite reapplies the matching filter after changing
     * favorites, and FavoriteButton switches between the two.
     */
    private boolean categoryFilterActive = false;
    private boolean favoritesFilterActive = false;
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;
    private String mediaType;
    private String playerControl;
    /**
     * Hash of the media server address. Favorites are stored per server under "Favorites-" plus
     * this suffix.
     */
    private String favoritesSuffix;
    private MediaOpener mediaOpener = new MediaOpener();
    /**
     * In aggressive mode an ad is shown as soon as it loads. Otherwise ads are preloaded and shown
     * only when the countdown in STATE_READY reaches zero.
     */
    private boolean aggressiveAds = false;
    private long deviceNo;
    private String deviceHash;
    /**
     * Set by the first exit press and cleared by a runnable 2000 ms later. A second press inside
     * that window kills the process.
     */
    boolean exitPressed = false;

    /**
     * The mode int goes to PlayerView unchanged, so the screenMode number itself is the resize
     * mode value.
     */
    private void applyResizeMode(int mode) {
        playerView.setResizeMode(mode);
    }

    /**
     * Does nothing below API 16. On newer versions it updates systemUiFlags and pushes the whole
     * value to the player view, so the two bits follow the argument and other bits stay the same.
     */
    private void setFullscreen(boolean fullscreen) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (fullscreen) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            } else {
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    // Handle events for phone calls
    private static String lastPhoneState;
    /**
     * Only a change of state is acted on. lastPhoneState is static, so repeated broadcasts of the
     * same state are ignored. Only the transition to ringing acts, and only when player.getPlayWhenReady() is
     * true.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Broadcasts without extras or without a state are ignored. Any exception is
                // printed and swallowed inside onReceive.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    if(state != null)
                    {
                        if (!state.equals(lastPhoneState)) {
                            lastPhoneState = state;
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (player != null && player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex){ex.printStackTrace();}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings, favorites and the popup hand-off values all live in the private preferences
        // file named "DB".
        prefs = getSharedPreferences("DB", Context.MODE_PRIVATE);

        // Set theme
        useDarkTheme = prefs.getBoolean("UseDarkTheme", false);
        // The theme has to be set before setContentView, or the inflated views would not use it.
        if (useDarkTheme) setTheme(R.style.BlackTheme);

        setContentView(R.layout.activity_player);

        // Set window attributes
        AppUtils.setFullScreenWindow(true, getWindow());
        // Window flags are applied right after inflation. setFullscreen later adjusts the player
        // view's own system UI flags on top of them.
        AppUtils.hideNavigationBar(getWindow());

        // Turn sensor landscape
        if (prefs.getBoolean("SENSOR_LANDSCAPE", false))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // The handler is created on the main thread, so the runnables that showMediaInfo schedules
        // on it run on the UI thread and may touch views.
        handler = new Handler();

        // Load intent extras
        Intent intent = getIntent();
        // The extras name the first item to play. playItem later overwrites these same fields for
        // every item picked from the list.
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        // Favorites list
        String serverUrl = prefs.getString("MediaServerUrl", "");
        try{
            URL url = new URL(serverUrl);
            // The key is built from protocol, host, an explicit port and path, with any query or
            // fragment dropped, so one server keeps one favorites list when only its query string
            // changes. A value that does not parse as a URL is hashed whole.
            String baseUrl = url.getProtocol() + "://" + url.getHost();
            if(url.getPort() != -1)
                baseUrl += ":" + url.getPort();
            baseUrl += url.getPath();
            favoritesSuffix = AppUtils.hash(baseUrl);
        }
        catch (Exception e){
            favoritesSuffix = AppUtils.hash(serverUrl);
        }

        // Favorites are kept as a JSON array of media numbers, and each element is turned into a
        // string. If the stored text fails to parse, the JSONArray constructor throws before
        // anything is added, so the list stays empty and the error is only printed.
        String favs = prefs.getString("Favorites-" + favoritesSuffix, "[]");
        try{
            favorites.clear();
            JSONArray favsArray = new JSONArray(favs);
            for(int i = 0; i < favsArray.length(); i++){
                favorites.add(favsArray.get(i).toString());
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        // Init volume
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Volume fields are filled only when the audio service is present. The volume handlers
        // below check audioManager for null in the same way.
        if(audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeLevel = currentVolume;

            // The cap keeps volumeLevel inside the range that setStreamVolume accepts for the
            // music stream.
            if (volumeLevel > maxVolume)
                volumeLevel = maxVolume;
        }

        // Init brightness
        windowParams = getWindow().getAttributes();

        // User info
        deviceNo = prefs.getLong("DeviceNo",0);
        // The device number and hash are sent with every playback report, in both the "ok" and the
        // "fail" case.
        deviceHash = prefs.getString("DeviceHash", "");

        // Ads count
        adsCount = prefs.getInt("AdsCount", 5);
        // The ad unit comes from preferences, and the string resource is the fallback.
        String interstitialAdUnit = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));

        // If ads enabled
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
        aggressiveAds = prefs.getBoolean("AdMobInterstitialAggressiveMod", false);
        // interstitialAd is only created when interstitials are enabled, and every later use
        // checks it for null.
        if(interstitialAdsEnabled){
            // Admob Interstitial
            interstitialAd = new InterstitialAd(this);
            // The ad unit has to be set before any loadAd call, including the preload below.
            interstitialAd.setAdUnitId(interstitialAdUnit);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int error) {
                    // A failed load sets the flag back to true, so STATE_READY keeps counting. In
                    // cautious mode the countdown branch then finds isLoaded false and sends
                    // another request.
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdLoaded() {
                    // In aggressive mode the ad is shown the moment it loads, and the countdown
                    // restarts from adsCount.
                    interstitialAdsEnabled = true;
                    if(interstitialAd != null){
                        if(aggressiveAds){
                            interstitialAd.show();
                            adsRemaining = adsCount;
                        }
                    }
                }

                @Override
                public void onAdClosed() {
                    // In cautious mode the next ad is requested as soon as one closes, and the
                    // flag stays cleared until that request loads or fails.
                    if(interstitialAd != null){
                        if(!aggressiveAds){
                            interstitialAdsEnabled = false;

                            AdRequest request = MediaHelper.buildAdRequest(MainPlayer.this);
                            interstitialAd.loadAd(request);
                        }
                    }
                }
            });

            // If cautious ads mode
            if(!aggressiveAds){
                // Cautious mode preloads an ad here. Aggressive mode only requests one once the
                // countdown in STATE_READY runs out.
                interstitialAdsEnabled = false;

                AdRequest request = MediaHelper.buildAdRequest(this);
                interstitialAd.loadAd(request);
            }
        }

        // Load media list
        playerAdapter = new MediaListAdapter(this, players);
        // The adapter gets the current favorites so it can show which items are marked, and
        // menuFavorite passes the list again after each change.
        playerAdapter.setFavorites(favorites);

        // Set Layouts
        footerLayout = findViewById(R.id.footerLayout);
        footerMediaLogo = findViewById(R.id.footerMediaLogo);
        footerMediaName = findViewById(R.id.footerMediaName);
        footerDescription = findViewById(R.id.footerDescription);
        leftLayout = findViewById(R.id.leftLayout);
        rightLayout = findViewById(R.id.rightLayout);
        topMenuLayout = findViewById(R.id.topmenuLayout);
        subMenuLayout = findViewById(R.id.submenuLayout);
        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);
        playerView = findViewById(R.id.playerView);
        playerView.requestFocus();

        // When the controller hides, show the menus and turn the controller off again
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility != View.VISIBLE) {
                    showMenus();
                    playerView.setUseController(false);
                }
            }
        });

        // Setup and initialize player view
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        // The adaptive track selection factory lets the track selector change video quality during
        // playback.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();
        player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean isShuffled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Every state other than ready and ended, including idle and buffering, lands in
                // the default branch and shows the progress bar.
                switch (playbackState) {
                    case Player.STATE_ENDED:
                        paused = false;
                        controlButton.setImageResource(R.drawable.control_play_48dp);

                        // When playback ends and the file name guessed from the URL ends in .bin
                        // or .ts, the same URL, headers and user agent are prepared again. Any
                        // other media stays at its end with the play icon shown.
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts"))
                            MediaHelper.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        break;
                    case Player.STATE_READY:
                        if(playWhenReady){
                            // Clearing the counter here means only three errors in a row, with no
                            // successful start between them, make the player give up.
                            errorCount = 0;

                            playerReady = true;
                            paused = false;
                            controlButton.setImageResource(R.drawable.control_pause_48dp);
                            progressBar.setVisibility(View.GONE);

                            // The rest of this branch runs once per new media number. Worked
                            // example with adsCount 5 in cautious mode: adsRemaining goes from 1
                            // to 0, and the next new item finds 0, shows the loaded ad, resets to
                            // 5 and is decremented to 4. Four more items bring it back to 0, so
                            // the next ad comes five new items later. The "ok" report is sent at
                            // the end of this branch, after playback has really started.
                            if (!lastPlayedMediaNo.equals(mediaNo)) {
                                lastPlayedMediaNo = mediaNo;

                                // With adsCount at 0 or below, or no ad object, neither the
                                // countdown nor any ad request happens.
                                if (interstitialAdsEnabled && interstitialAd != null) {
                                    if (adsCount > 0) {
                                        if (adsRemaining <= 0) {
                                            // In aggressive mode this path only clears
                                            // interstitialAdsEnabled and sends a new request. The
                                            // listener's onAdLoaded callback resets adsRemaining
                                            // once the request completes, so the counter can go
                                            // below zero in the meantime.
                                            if(aggressiveAds){
                                                interstitialAdsEnabled = false;

                                                AdRequest request = MediaHelper.buildAdRequest(MainPlayer.this);
                                                interstitialAd.loadAd(request);
                                            }
                                            else
                                            {
                                                // In cautious mode the counter resets only on this
                                                // branch. Otherwise interstitialAdsEnabled is
                                                // cleared and a fresh request is sent, and the
                                                // counter stays at or below zero so the next new
                                                // media tries again.
                                                if (interstitialAd.isLoaded()){
                                                    interstitialAd.show();
                                                    adsRemaining = adsCount;
                                                }
                                                else
                                                {
                                                    interstitialAdsEnabled = false;

                                                    AdRequest request = MediaHelper.buildAdRequest(MainPlayer.this);
                                                    interstitialAd.loadAd(request);
                                                }
                                            }
                                        }
                                        // The decrement runs after any reset, so a reset to
                                        // adsCount leaves adsCount - 1 here.
                                        adsRemaining--;
                                    }
                                }

                                // Send report
                                ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, AppUtils.getUserId(MainPlayer.this), mediaNo, "ok", "exoplayer");
                            }
                        }
                        else{
                            // Ready but not playing, for example after a pause key. paused is what
                            // lets onResume restart it.
                            paused = true;
                            controlButton.setImageResource(R.drawable.control_play_48dp);
                        }
                        break;
                    default:
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters parameters) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Each error prepares the same mediaUrl again with the stored headers and user
                // agent. On the third error in a row it sends a "fail" report and shows an error
                // toast instead, leaving the player idle; ControlButton's idle branch can then
                // replay the item.
                paused = false;
                controlButton.setImageResource(R.drawable.control_play_48dp);

                errorCount++;

                if(errorCount >= 3) {
                    // Send report
                    ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, AppUtils.getUserId(MainPlayer.this), mediaNo, "fail", "exoplayer");
                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                }
                else {
                    MediaHelper.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }
        });
        // A negative timeout keeps the controller on screen until the user hides it. That hide is
        // what the visibility listener above turns back into the menus.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);

        mediaList = findViewById(R.id.MediaList);
        mediaList.setAdapter(playerAdapter);

        // Category list
        categoryButton = findViewById(R.id.CategoryButton);

        favoriteButton = findViewById(R.id.menuFavorite);
        // controlButton has to be found before the first preparePlayer call, because the player
        // listener sets its image on every state change.
        controlButton = findViewById(R.id.ControlButton);

        // The favorite icon reflects the intent's item. playItem updates it again for every later
        // item.
        if(favorites.contains(mediaNo))
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        else
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);

        // Play selected item
        MediaHelper.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");

        // Init gesture detector
        gestureDetector = new GestureDetectorCompat(this, this);
        // Double taps reach onDoubleTap, which toggles the menus through menuStatus.
        gestureDetector.setOnDoubleTapListener(this);

        // Playback starts full screen with all four panels in their layout state until the first
        // toggle.
        setFullscreen(true);

        // Detect phone calls
        IntentFilter filter = new IntentFilter();
        // On the platform this broadcast is only delivered to apps that hold the phone state
        // permission.
        filter.addAction("android.intent.action.PHONE_STATE");
        // Registered here and unregistered in onDestroy, where a failed unregister is only
        // printed.
        registerReceiver(phoneStateReceiver, filter);

        // Register list events
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap hides every panel and returns to full screen before playing. A long press
                // plays the item and leaves the panels as they are.
                setFullscreen(true);
                leftLayout.setVisibility(View.INVISIBLE);
                rightLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
                // position is an adapter position, the same index that playItem reads through
                // getMedia.
                currentIndex = position;
                playItem(currentIndex);
            }
        });

        mediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so the normal item click does not also
                // fire.
                currentIndex = position;
                playItem(currentIndex);
                return true;
            }
        });

        // Reduce player list to available types
        filterPlayers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only playback that was paused while ready is restarted. A player that ended, failed or
        // was stopped stays as it is.
        if (player != null && paused)
            player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing here is matched by onResume. hideMediaInfo then cancels any pending switch, so a
        // scheduled playItem does not start playback while the activity is not visible.
        if (player != null && player.getPlayWhenReady())
            player.setPlayWhenReady(false);

        // Hide media info
        hideMediaInfo();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(player != null){
            // stop then release frees the player. Nothing here rebuilds it, so player must not be
            // used after this point.
            player.stop();
            player.release();
        }

        if(interstitialAd != null)
            interstitialAd = null;

        // lastPhoneState is static and shared by every instance of this activity. Resetting it
        // lets the next instance act on its first broadcast even if that repeats the last state
        // seen here.
        if(lastPhoneState != null && !lastPhoneState.equals(""))
            lastPhoneState = "";

        try {
            // Unregistering can throw, for example if the receiver is not registered, so the
            // exception is only printed.
            unregisterReceiver(phoneStateReceiver);
        }
        catch(Exception ex){ex.printStackTrace();}

        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every touch goes to the gesture detector first, which then calls back into onDown,
        // onScroll, onFling and the tap handlers below.
        gestureDetector.onTouchEvent(e);

        // Detect ups and downs
        int action = e.getActionMasked();
        // The volume or brightness text is visible only while a finger is down, and it is emptied
        // when the finger lifts.
        if(action == MotionEvent.ACTION_UP)
        {
            statusBar.setVisibility(View.INVISIBLE);
            statusBar.setText("");
        }
        else if(action == MotionEvent.ACTION_DOWN)
            statusBar.setVisibility(View.VISIBLE);

        return super.onTouchEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Records where the touch starts, so the first swipe step is measured from this point.
        lastTouchY = motionEvent.getRawY();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Swipe controls only work while both side panels are hidden, so dragging over the open
        // menus changes neither volume nor item.
        if(e1 != null && e2 != null && leftLayout.getVisibility() != View.VISIBLE && rightLayout.getVisibility() != View.VISIBLE)
        {
            try {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                // The step is 5% of the screen height; on a screen 1080 px tall that is 54 px.
                // Drags that start in the top 54 px are ignored, and each brightness, volume or
                // item step needs another 54 px of movement from lastTouchY.
                int stepHeight = Math.round(displayMetrics.heightPixels / 20f);  // 5% for top move area
                if(e1.getRawY() < stepHeight) return false;

                // Measured from lastTouchY, not from the first touch, so one long drag can fire
                // several steps, and each step moves lastTouchY to the current point.
                float swipeDistanceY = lastTouchY - e2.getRawY();

                // Only mostly vertical drags are handled here. Mostly horizontal ones fall through
                // to return false and are handled by onFling.
                if(Math.abs(e1.getRawY() - e2.getRawY()) > Math.abs(e1.getRawX() - e2.getRawX()))
                {
                    if((e1.getRawY() - e2.getRawY()) > 0)
                    {
                        // Swipe Up
                        if(swipeDistanceY > stepHeight)
                        {
                            lastTouchY = e2.getRawY();

                            // The starting X picks the action by screen thirds: the left third
                            // sets brightness, the middle third changes item through RightButton
                            // or LeftButton, and the right third sets volume. On a screen 1920 px
                            // wide the borders are at 640 and 1280.
                            if(e1.getRawX() < ((displayMetrics.widthPixels / 3)))
                            {
                                // Brightness up
                                brightness += 10f;
                                if(brightness > 100f) brightness = 100f;
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                                // The window attributes are edited in place and written back,
                                // because changing the field alone does not update the window.
                                windowParams.screenBrightness = brightness / 100f;
                                getWindow().setAttributes(windowParams);
                            }
                            else if (e1.getRawX() < ((displayMetrics.widthPixels / 3) * 2))
                                // Next media
                                RightButton(null);
                            else
                            {
                                // Volume up
                                if(audioManager != null) {
                                    // The stream volume is read again before each step, so changes
                                    // made with hardware keys or the system panel are picked up.
                                    // The 0 flag keeps the system volume panel hidden, since the
                                    // status bar shows the level instead.
                                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    volumeLevel = currentVolume;
                                    volumeLevel ++;
                                    if (volumeLevel > maxVolume) volumeLevel = maxVolume;

                                    try{
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                                    }
                                    catch (Exception e){e.printStackTrace();}

                                    statusBar.setText(getString(R.string.player_Volume, String.valueOf(volumeLevel)));
                                }
                            }
                        }
                    }
                    else
                    {
                        // Swipe Down
                        if((swipeDistanceY * -1) > stepHeight)
                        {
                            lastTouchY = e2.getRawY();

                            if (e1.getRawX() < ((displayMetrics.widthPixels / 3))) {
                                // Brightness down
                                brightness -= 10f;
                                // The floor is 10, so screenBrightness never drops below 0.1. A
                                // step that would go under the floor shows 0 on the status bar
                                // while the window stays at 0.1.
                                if(brightness < 10f) {
                                    brightness = 10f;
                                    statusBar.setText(getString(R.string.player_Brightness, String.valueOf(0d)));
                                }
                                else
                                    statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));

                                windowParams.screenBrightness = brightness / 100f;
                                getWindow().setAttributes(windowParams);
                            }
                            else if (e1.getRawX() < ((displayMetrics.widthPixels / 3) * 2))
                                // Previous media
                                LeftButton(null);
                            else
                            {
                                // Volume down
                                if(audioManager != null) {
                                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    volumeLevel = currentVolume;
                                    volumeLevel --;
                                    // Volume is floored at 0 here, as the up branch caps it at
                                    // maxVolume.
                                    if (volumeLevel < 0) volumeLevel = 0;

                                    try{
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
                                    }
                                    catch (Exception e){e.printStackTrace();}

                                    statusBar.setText(getString(R.string.player_Volume, String.valueOf(volumeLevel)));
                                }
                            }
                        }
                    }
                    // Any mostly vertical drag returns true, even if no step has fired yet, so the
                    // detector treats it as handled.
                    return true;
                }
            }
            catch (Exception e){e.printStackTrace();}
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    /**
     * A fling counts only with more than 100 px of travel and more than 100 px/s along its main
     * axis. A rightward fling goes to toggleLeftPanel, a leftward one to toggleRightPanel, and
     * vertical flings go to swipeUp or swipeDown. Coordinates here are view-relative, while
     * onScroll uses raw screen coordinates.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        if(event1 != null && event2 != null) {
            try{
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            toggleLeftPanel();
                        } else {
                            toggleRightPanel();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            swipeUp();
                        } else {
                            swipeDown();
                        }
                    }
                }
                return true;
            }
            catch (Exception e){e.printStackTrace();}
        }
        return false;
    }

    /**
     * With the right panel open, a rightward fling closes it together with the top and sub menus.
     * Otherwise it only opens the left panel. Full screen comes back only if the left panel was
     * already hidden, so closing the right side while the left is open keeps the system bars.
     */
    private void toggleLeftPanel(){
        if(rightLayout.getVisibility() == View.VISIBLE){
            if(leftLayout.getVisibility() == View.INVISIBLE)
                setFullscreen(true);

            topMenuLayout.setVisibility(View.INVISIBLE);
            subMenuLayout.setVisibility(View.INVISIBLE);

            rightLayout.setVisibility(View.INVISIBLE);
        }
        else
            leftLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With the left panel open, a leftward fling closes it. If the right panel is also hidden, it
     * also hides the top and sub menus and returns to full screen. Otherwise it opens the right
     * panel together with both menus.
     */
    private void toggleRightPanel(){
        if(leftLayout.getVisibility() == View.VISIBLE){
            if(rightLayout.getVisibility() == View.INVISIBLE){
                setFullscreen(true);

                topMenuLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
            }

            leftLayout.setVisibility(View.INVISIBLE);
        }
        else{
            rightLayout.setVisibility(View.VISIBLE);

            topMenuLayout.setVisibility(View.VISIBLE);
            subMenuLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // Double taps toggle all menus at once, whatever single panel happens to be open.
        menuStatus(null);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return true;
    }

    private void swipeDown() {
    }

    private void swipeUp() {
    }

    /**
     * Removes items whose player type is not one of the listed names, and sets currentIndex to the
     * position of the intent's item. The walk steps i back after each removal, so the element that
     * moves into slot i is still checked. If the intent's item is not in the list, currentIndex
     * stays 0. It is called at the end of onCreate, after mediaList has been found, because it
     * calls setSelection.
     */
    private void filterPlayers() {
        // Remove media with invalid players
        List<String> availables = new ArrayList<>();
        availables.add("defaultplayer");
        availables.add("mainplayer");
        availables.add("mediaplayer");
        availables.add("vitamioplayer");
        availables.add("backgroundplayer");
        availables.add("defaultserviceplayer");
        availables.add("vitamioserviceplayer");

        for(int i = 0; i < players.size(); i++){
            if(!availables.contains(players.get(i).getPlayerType())){
                players.remove(i);
                i--;
            }
            else {
                if (players.get(i).getMediaNo().equals(mediaNo)) {
                    currentIndex = i;
                    mediaList.setSelection(currentIndex);
                }
            }
        }
    }

    /**
     * Opening the menus also brings back the system bars. hideMenus is its exact reverse.
     */
    private void showMenus(){
        setFullscreen(false);
        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        topMenuLayout.setVisibility(View.VISIBLE);
        subMenuLayout.setVisibility(View.VISIBLE);
    }

    private void hideMenus(){
        setFullscreen(true);
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Either side panel being visible counts as open, so the toggle hides everything even when
     * only one side is showing.
     */
    public void menuStatus(View v)
    {
        if (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE) {
            hideMenus();
        } else {
            showMenus();
        }
    }

    public void menuExit(View v)
    {
        // Exit
        if(exitPressed)
        {
            // A second press within 2000 ms kills the whole process instead of finishing the
            // activity, so lifecycle callbacks such as onDestroy do not run.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        else
        {
            exitPressed = true;
            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            // The reset runs on a new main-thread handler, so the exit window always closes 2000
            // ms after the first press.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exitPressed = false;
                }
            }, 2000);
        }
    }

    /**
     * Muting sets the stream to 0. Unmuting restores volumeLevel, the level last set or read by
     * this activity's volume handlers, not whatever level the stream had when it was muted.
     */
    public void menuMute(View v)
    {
        if(audioManager != null) {
            if (muted) {
                muted = false;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                muted = true;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void menuSleepMode(View v)
    {
        SleepModeDialog.show(this, useDarkTheme);
    }

    /**
     * Cycles screenMode 0, 1, 2, 3, 4 and back to 0; from 4 the increment gives 5, which wraps to
     * 0 and shows the Origin toast. The button does nothing until playback has started once.
     */
    public void menuScreenMode(View v)
    {
        if(playerReady) {
            screenMode++;
            if (screenMode >= 5) screenMode = 0;

            switch (screenMode){
                case 1:
                    Toast.makeText(this, getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();
                    break;
            }

            applyResizeMode(screenMode);
        }
    }

    /**
     * Stops local playback and any running popup service, then tries to hand the current item to a
     * new popup service after 500 ms.
     */
    public void menuPopup(View v)
    {
        player.setPlayWhenReady(false);
        player.stop();

        // Any popup already running is stopped first, and the delayed check below finds out
        // whether it has ended.
        stopService(new Intent(this, PopupPlayer.class));

        // Delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                boolean canOpenPopup = true;

                // If the popup service still runs after the 500 ms delay, nothing more happens. On
                // API 23 and newer, a missing overlay permission shows a dialog that offers the
                // settings screen, and the popup is not opened.
                if(!AppUtils.isServiceRunning(MainPlayer.this, PopupPlayer.class)){
                    if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                        canOpenPopup = true;
                    }
                    else{
                        if(Settings.canDrawOverlays(MainPlayer.this)){
                            canOpenPopup = true;
                        }
                        else{
                            canOpenPopup = false;

                            // Show dialog
                            final Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(overlayIntent);
                                    }
                                    catch (Exception e){e.printStackTrace();}
                                }
                            };

                            AppUtils.showDialog(MainPlayer.this, getString(R.string.standoutplayer_Permission_Title),
                                    getString(R.string.standoutplayer_Permission_Message),
                                    getString(android.R.string.ok), listener,
                                    getString(android.R.string.cancel), null);
                        }
                    }

                    if(canOpenPopup) {
                        // Open popup
                        Toast.makeText(MainPlayer.this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
                        Intent intPopup = new Intent(MainPlayer.this, PopupPlayer.class);

                        // The current item is passed to the popup through preferences under
                        // PopupPlayer_ keys. commit writes synchronously, and only when it
                        // succeeds is the service started and this activity finished, so the
                        // values are stored before the service starts.
                        SharedPreferences.Editor wPrefs = prefs.edit();
                        wPrefs.putString("PopupPlayer_MediaNo", mediaNo);
                        wPrefs.putString("PopupPlayer_MediaName", mediaName);
                        wPrefs.putString("PopupPlayer_MediaUrl", mediaUrl);
                        wPrefs.putString("PopupPlayer_MediaType", mediaType);
                        wPrefs.putString("PopupPlayer_PlayerControl", playerControl);
                        wPrefs.putString("PopupPlayer_Headers", headers);
                        wPrefs.putString("PopupPlayer_UserAgent", userAgent);

                        if (wPrefs.commit()) {
                            MediaHelper.startServiceCompat(MainPlayer.this, intPopup);
                            finish();
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Adds or removes the current mediaNo, passes the list to the adapter and saves it as JSON
     * under the per-server key.
     */
    public void menuFavorite(View v)
    {
        if(!favorites.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            favorites.add(mediaNo);
            Toast.makeText(MainPlayer.this, getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        }
        else{
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            // Removal walks the whole list and steps back after each hit, so duplicate entries of
            // the same number are all removed.
            for(int i = 0; i < favorites.size(); i++){
                if(mediaNo.equals(favorites.get(i))){
                    favorites.remove(i);
                    i--;
                }
            }
            Toast.makeText(MainPlayer.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
        }
        playerAdapter.setFavorites(favorites);

        JSONArray favoritesArray = new JSONArray(favorites);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites-" + favoritesSuffix, favoritesArray.toString());
        // apply stores the change in the background, unlike the synchronous commit used for the
        // popup hand-off.
        editor.apply();

        // The active filter is applied again after the change, so a removed favorite leaves the
        // favorites view at once. Category "0" means all items and gets the empty text filter
        // instead.
        playerAdapter.resetFilter();
        if(favoritesFilterActive) {
            playerAdapter.getFavoriteFilter().filter("1");
        }
        else if(categoryFilterActive && categoryId != null && !categoryId.equals("0")){
            playerAdapter.getCategoryFilter().filter(categoryId);
        }
        else
            playerAdapter.getTextFilter().filter("");
    }

    /**
     * Hides all panels and shows the player's controller. When the controller hides again, the
     * visibility listener restores the menus and turns the controller off.
     */
    public void menuControlBar(View v)
    {
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);

        if(playerView != null) {
            playerView.setUseController(true);
            playerView.showController();
        }
    }

    /**
     * Lists every category name. Picking one clears both filter flags and resets the adapter
     * filter, then applies the category filter unless the id is "0", which shows everything.
     */
    public void CategoryButton(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_Category));

        List<CharSequence> categoryTitles = new ArrayList<CharSequence>();
        for(int i = 0; i < categories.size(); i++){
            categoryTitles.add(categories.get(i).getName());
        }

        // Add a list
        builder.setItems(categoryTitles.toArray(new CharSequence[categoryTitles.size()]), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                favoritesFilterActive = false;
                categoryFilterActive = false;

                playerAdapter.resetFilter();

                // The picked name is stored in the button tag, and FavoriteButton reads it back to
                // restore the label when leaving the favorites view.
                categoryId = categories.get(which).getId();
                categoryButton.setTag(categories.get(which).getName());
                categoryButton.setText(categories.get(which).getName());

                if(!categoryId.equals("0")) {
                    categoryFilterActive = true;
                    playerAdapter.getCategoryFilter().filter(categoryId);
                }
                else
                    playerAdapter.getTextFilter().filter("");

                mediaList.setSelectionAfterHeaderView();
                hideMediaInfo();
                // With -1, RightButton moves to item 0, LeftButton to the last item, and
                // ControlButton on an idle player starts from 0.
                currentIndex = -1;
            }
        });

        //Show the dialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Toggles between the favorites view and the category view. The favorite filter with "1"
     * selects the entries matched by the favorites list given to setFavorites.
     */
    public void FavoriteButton(View v){
        if(favoritesFilterActive) {
            // It was already enabled, change it to Category
            categoryButton.setText(categoryButton.getTag().toString());
            // Leaving the favorites view always sets the category flag, even when categoryId is
            // "0" and the text filter is used.
            favoritesFilterActive = false;
            categoryFilterActive = true;

            playerAdapter.resetFilter();
            if(!categoryId.equals("0"))
                playerAdapter.getCategoryFilter().filter(categoryId);
            else
                playerAdapter.getTextFilter().filter("");
        }
        else{
            categoryButton.setText(getString(R.string.player_media_Favorites));
            favoritesFilterActive = true;
            categoryFilterActive = false;

            playerAdapter.resetFilter();
            playerAdapter.getFavoriteFilter().filter("1");
        }

        mediaList.setSelectionAfterHeaderView();
        hideMediaInfo();
        // The index is reset as in CategoryButton, because positions from the previous filter no
        // longer match the adapter.
        currentIndex = -1;
    }

    /**
     * Stops current playback, then, if itemNo is inside the adapter's count, copies that item's
     * fields into the shared fields and asks MediaOpener to resolve it. The player is only
     * prepared in the callback. Without a network the item is selected but nothing is opened, and
     * an index out of range shows the not found toast.
     */
    private void playItem(int itemNo)
    {
        // Typed digits are cleared whenever an item is actually played.
        numberInput = "";

        player.setPlayWhenReady(false);
        player.stop();

        // The player is stopped before this range check, so a bad index leaves it stopped.
        if(playerAdapter.getCount() > itemNo && itemNo >= 0) {

            mediaList.setSelection(itemNo);

            // getMedia is called once per field, and all the calls read the same item at itemNo.
            mediaNo = playerAdapter.getMedia(itemNo).getMediaNo();
            mediaName = playerAdapter.getMedia(itemNo).getMediaName();
            mediaUrl = playerAdapter.getMedia(itemNo).getMediaUrl();
            mediaType = playerAdapter.getMedia(itemNo).getMediaType();
            playerControl = playerAdapter.getMedia(itemNo).getPlayerControl();
            headers = playerAdapter.getMedia(itemNo).getHeaders();
            userAgent = playerAdapter.getMedia(itemNo).getUserAgent();

            String playerType = playerAdapter.getMedia(itemNo).getPlayerType();
            String openType = playerAdapter.getMedia(itemNo).getOpenType();
            String patternText = playerAdapter.getMedia(itemNo).getPatternText();
            String staticText = playerAdapter.getMedia(itemNo).getStaticText();
            String linkIndex = playerAdapter.getMedia(itemNo).getLinkIndex();

            if(favorites.contains(mediaNo))
                favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            else
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);

            Toast.makeText(MainPlayer.this, mediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
            Toast.makeText(MainPlayer.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

            // The progress bar is shown before MediaOpener runs. The player listener hides it when
            // playback reaches ready-and-playing.
            if (AppUtils.isNetworkAvailable(MainPlayer.this)) {
                progressBar.setVisibility(View.VISIBLE);

                mediaOpener.open(this, mediaNo, mediaName, mediaUrl, mediaType, playerType, playerControl,
                        openType, patternText, staticText, linkIndex, headers, userAgent, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // A URL containing /hls/ is typed m3u8, whatever type the message
                                // carries. The headers and user agent from the message are locals
                                // used only for this prepare. The headers and userAgent fields
                                // keep the item's values, and the error retry and restart paths
                                // use those.
                                String url = msg.getData().getString("MediaUrl");
                                String type = (url != null && url.contains("/hls/")) ? "m3u8" : msg.getData().getString("MediaType");
                                String headers = msg.getData().getString("Headers");
                                String userAgent = msg.getData().getString("UserAgent");

                                if (player != null) {
                                    player.setPlayWhenReady(false);
                                    player.stop();

                                    // The resolved URL and type replace the fields, so later
                                    // retries and restarts of ended streams use them.
                                    mediaUrl = url;
                                    mediaType = type;
                                    MediaHelper.preparePlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                                }
                                return false;
                            }
                        });
            }
        }
        else {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels a pending switch by hiding the footer, clearing typed digits and removing the
     * scheduled runnable, so playItem is not called. currentIndex is not restored and still points
     * at the item that was being previewed.
     */
    private void hideMediaInfo(){
        numberInput = "";
        footerLayout.setVisibility(View.INVISIBLE);
        // hideRunnable is null until the first showMediaInfo call.
        if(hideRunnable != null)
            handler.removeCallbacks(hideRunnable);
    }

    /**
     * A visible footer means a switch is pending, so this press cancels it instead of toggling
     * playback. A stopped or failed player has nothing to toggle, so it plays the current item
     * again.
     */
    public void ControlButton(View v)
    {
        // Cancel change
        if(footerLayout.getVisibility() == View.VISIBLE){
            hideMediaInfo();
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
        }
        else if (player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady())
            player.setPlayWhenReady(false);
        else if (player.getPlaybackState() != Player.STATE_IDLE)
            player.setPlayWhenReady(true);
        else{
            // Play
            if (playerAdapter.getCount() > 0){
                // currentIndex is -1 after a filter change and can be past the end after the list
                // shrinks; in both cases playback restarts from item 0.
                if(currentIndex < 0 || currentIndex >= playerAdapter.getCount())
                    currentIndex = 0;

                playItem(currentIndex);
            }
        }
    }

    /**
     * Shows the footer for the item at currentIndex and schedules playItem for it 1500 ms later.
     * Each call removes the previous schedule first, so quick presses play only the last item
     * chosen. currentIndex must be a valid adapter index, because getMedia is called without a
     * range check.
     */
    public void showMediaInfo() {
        // An empty logo clears the image. Otherwise the image loader shows the launcher icon while
        // loading, on failure or for an empty URI, and caches the logo in memory and on disk.
        if(!playerAdapter.getMedia(currentIndex).getMediaLogo().equals("")) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_launcher)
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .showImageOnFail(R.drawable.ic_launcher)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            ImageLoader.getInstance().displayImage(playerAdapter.getMedia(currentIndex).getMediaLogo(), footerMediaLogo, options);
        }
        else
        {
            footerMediaLogo.setImageDrawable(null);
        }

        // The footer shows the zero-based index, for example "3 - name" for the fourth entry,
        // which is also the number appendDigit expects.
        footerMediaName.setText(String.format(Locale.getDefault(), "%d - %s", currentIndex, playerAdapter.getMedia(currentIndex).getMediaName()));
        footerDescription.setText(playerAdapter.getMedia(currentIndex).getDescription());

        footerLayout.setVisibility(View.VISIBLE);

        if(hideRunnable != null)
            handler.removeCallbacks(hideRunnable);

        // The runnable posts another runnable to the same handler, so after the 1500 ms delay the
        // switch runs on a following pass of the main loop.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Play
                        footerLayout.setVisibility(View.INVISIBLE);
                        playItem(currentIndex);
                    }
                });
            }
        };
        // The delay gives the user 1500 ms to press again, or to cancel with back or the control
        // button, before playback changes.
        handler.postDelayed(hideRunnable, 1500);
    }

    /**
     * Steps back one item and wraps from 0, or from -1 after a filter change, to the last item.
     * The switch happens when showMediaInfo's delay ends, and an empty list only shows a toast.
     */
    public void LeftButton(View v)
    {
        if(playerAdapter.getCount() > 0) {
            if (currentIndex > 0)
                currentIndex--;
            else
                currentIndex = playerAdapter.getCount() - 1;

            showMediaInfo();
        }
        else
        {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Steps forward and wraps from the last item to 0; with 3 items, index 2 becomes 0. The switch
     * also waits for showMediaInfo's delay.
     */
    public void RightButton(View v)
    {
        if(playerAdapter.getCount() > 0) {
            if (currentIndex < playerAdapter.getCount() - 1)
                currentIndex++;
            else
                currentIndex = 0;

            showMediaInfo();
        }
        else
        {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the muted flag and raises the stream one step from its current value, capped at
     * maxVolume. FLAG_SHOW_UI shows the system volume panel.
     */
    public void VolUpButton(View v) {
        if(audioManager != null) {
            muted = false;

            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeLevel = currentVolume;
            volumeLevel++;

            if (volumeLevel > maxVolume)
                volumeLevel = maxVolume;

            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lowers the stream one step, floored at 0. It also clears muted, so the next mute press mutes
     * instead of restoring.
     */
    public void VolDownButton(View v)
    {
        if(audioManager != null) {
            muted = false;

            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeLevel = currentVolume;
            volumeLevel--;

            if (volumeLevel < 0)
                volumeLevel = 0;

            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both orientations reset screenMode to 0 and apply it, but only after playback has started
     * once. This callback only runs for configuration changes the activity is declared to handle;
     * other changes recreate the activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(playerReady) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape mode

                screenMode = 0;
                applyResizeMode(screenMode);

            } else {
                // Portrait mode

                screenMode = 0;
                applyResizeMode(screenMode);
            }
        }
    }

    /**
     * Adds a digit to numberInput and reads the whole number as a zero-based index; typing 1 then
     * 2 gives 12, which previews item 12 if the list has more than 12 items. Each preview restarts
     * the 1500 ms timer, so digits typed within that time build one number.
     */
    public void appendDigit(String digit)
    {
        if(playerAdapter.getCount() > 0) {
            numberInput += digit;
            try{
                // A number past the end, or one that does not parse as an int, clears the input,
                // sets currentIndex to 0, shows the not found toast and cancels any pending
                // switch.
                currentIndex = Integer.parseInt(numberInput);
                if (currentIndex < playerAdapter.getCount()) {
                    showMediaInfo();
                } else {
                    numberInput = "";
                    currentIndex = 0;

                    Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                    hideMediaInfo();
                }
            }
            catch (Exception e){
                numberInput = "";
                currentIndex = 0;

                Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                hideMediaInfo();
            }

        }
        else
        {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps remote and keyboard keys to the button actions. Up and channel up step forward, down
     * and channel down step back, right and left change volume, and center and play/pause go
     * through ControlButton. Digit keys build an index through appendDigit, and any key not
     * handled here goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP)
        {
            RightButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN)
        {
            LeftButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            VolUpButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            VolDownButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MUTE)
        {
            menuMute(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        {
            ControlButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_PLAY)
        {
            player.setPlayWhenReady(true);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE)
        {
            player.setPlayWhenReady(false);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_STOP)
        {
            player.setPlayWhenReady(false);
            player.stop();
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
        {
            RightButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        {
            LeftButton(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)
        {
            // Rewind moves 10 000 ms back and is clamped at position 0.
            long newPos = player.getCurrentPosition() - 10 * 1000;
            if(newPos > 0)
                player.seekTo(newPos);
            else
                player.seekTo(0L);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        {
            // Fast forward moves 10 000 ms ahead, but is skipped entirely, not clamped, when the
            // target is not below player.getDuration().
            long newPos = player.getCurrentPosition() + 10 * 1000;
            if(newPos < player.getDuration())
                player.seekTo(newPos);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_POWER)
        {
            menuExit(null);
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back first cancels a pending switch, then closes open menus. Only when neither
            // applies does it reach the default handling, which leaves the activity. A null event
            // only hides the menus.
            if(footerLayout.getVisibility() == View.VISIBLE){
                hideMediaInfo();
                Toast.makeText(MainPlayer.this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
                return true;
            }
            else if (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE) {
                hideMenus();
                return true;
            }
            else if(event == null)
            {
                hideMenus();
                return true;
            }
        }
        else if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            // With both side panels open, the menu key shows a dialog whose entries map by
            // position to menuFavorite, FavoriteButton and CategoryButton. Otherwise it opens the
            // panels.
            if (leftLayout.getVisibility() == View.VISIBLE && rightLayout.getVisibility() == View.VISIBLE) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.player_menu_Title));

                List<CharSequence> options = new ArrayList<>();
                if(favorites.contains(mediaNo))
                    options.add(getString(R.string.player_menu_FavoriteRemove));
                else
                    options.add(getString(R.string.player_menu_FavoriteAdd));
                options.add(getString(R.string.player_menu_Favorite));
                options.add(getString(R.string.player_menu_Category));

                // Add a list
                builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                menuFavorite(null);
                                break;
                            case 1:
                                FavoriteButton(null);
                                break;
                            case 2:
                                CategoryButton(null);
                                break;
                        }
                    }
                });
                builder.show();
            }
            else
                showMenus();

            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_1){
            appendDigit("1");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_2){
            appendDigit("2");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_3){
            appendDigit("3");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_4){
            appendDigit("4");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_5){
            appendDigit("5");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_6){
            appendDigit("6");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_7){
            appendDigit("7");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_8){
            appendDigit("8");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_9){
            appendDigit("9");
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_0){
            appendDigit("0");
            return true;
        }
        else if(keyCode == 1001){
            // Key codes 1001, 1002 and 1003 trigger the screen mode cycle, the favorite toggle,
            // and the favorites view with the menus shown.
            menuScreenMode(null);
            return true;
        }
        else if(keyCode == 1002){
            menuFavorite(null);
            return true;
        }
        else if(keyCode == 1003){
            FavoriteButton(null);
            showMenus();
            return true;
        }

        // Every key not matched above, and back when nothing is open and an event is given, gets
        // the platform's default handling.
        return super.onKeyDown(keyCode, event);
    }
}
