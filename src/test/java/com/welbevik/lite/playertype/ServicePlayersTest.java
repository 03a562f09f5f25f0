package com.welbevik.lite.playertype;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Main;
import com.welbevik.lite.launch.PlayerLauncher;
import com.welbevik.lite.service.SleepModeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.welbevik.lite.StandIn.field;
import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicePlayersTest {
    private static final String BASE = "http://127.0.0.1:8089/";

    static void ring(Context context) {
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        context.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStoppedService(Application app, Class<?> service) {
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; )
            if (stopped.getComponent().getClassName().equals(service.getName()))
                return stopped;
        return null;
    }

    @Test
    public void backgroundPlayerShowsTheStreamTitleAndStopsFromTheBar() throws Exception {
        Main main = StandIn.startMain();
        Intent start = new Intent(main, BackgroundPlayer.class).putExtra("MediaNo", "107").putExtra("MediaName", "Stand-in radio")
                .putExtra("MediaUrl", BASE + "media/radio").putExtra("MediaType", "").putExtra("Headers", "").putExtra("UserAgent", "StandInPlayer/1.0").putExtra("AutoStart", "true");
        ServiceController<BackgroundPlayer> controller = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1);
        BackgroundPlayer service = controller.get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        TextView title = main.findViewById(R.id.Description);
        waitFor(() -> title.getText().toString().equals("Stand-in radio: 440 Hz tone, 8000 Hz"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.BackgroundControllerRelativeLayout).getVisibility());
        assertEquals("Stand-in radio", ((TextView) main.findViewById(R.id.MediaName)).getText().toString());
        SimpleExoPlayer player = (SimpleExoPlayer) field(service, "player");
        waitFor(() -> StandIn.requests().contains("GET /media/radio | User-agent: StandInPlayer/1.0"));
        assertTrue(player.getPlayWhenReady());
        ring(service);
        assertFalse(player.getPlayWhenReady());

        // The notification's tap broadcasts the stop; the bar's button stops it too.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nextStoppedService(main.getApplication(), BackgroundPlayer.class) != null);
        main.findViewById(R.id.playButton).performClick();
        assertTrue(nextStoppedService(main.getApplication(), BackgroundPlayer.class) != null);
        assertEquals(View.GONE, main.findViewById(R.id.BackgroundControllerRelativeLayout).getVisibility());
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A title that arrives after the player stopped reports nothing and brings back no notification. */
    @Test
    public void backgroundPlayerStoppedDuringATitleFetchStaysStopped() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        String icy = "HTTP/1.0 200 OK\r\nicy-metaint: 1\r\n\r\nx\u0002StreamTitle='Late';" + new String(new char[13]);
        try (ServerSocket radio = StandIn.answer(icy.getBytes("ISO-8859-1"), go)) {
            Application app = RuntimeEnvironment.getApplication();
            Intent start = new Intent(app, BackgroundPlayer.class).putExtra("MediaNo", "107").putExtra("MediaName", "Slow radio")
                    .putExtra("MediaUrl", "http://127.0.0.1:" + radio.getLocalPort() + "/radio").putExtra("MediaType", "").putExtra("Headers", "").putExtra("UserAgent", "");
            ServiceController<BackgroundPlayer> controller = Robolectric.buildService(BackgroundPlayer.class, start).create().startCommand(0, 1);
            BackgroundPlayer service = controller.get();
            waitFor(() -> (Boolean) field(service, "isFetchingTitle"));
            controller.destroy();
            go.countDown();
            waitFor(() -> !(Boolean) field(service, "isFetchingTitle"));
            assertTrue(shadowOf(service).isForegroundStopped());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals("stopped", sent.get(sent.size() - 1).getStringExtra("Status"));
        }
    }

    @Test
    public void popupPlayerShowsAnOverlayAndStops() throws Exception {
        StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DB", 0).edit().putString("PopupPlayer_MediaName", "Popup tone").putString("PopupPlayer_MediaUrl", BASE + "media/tone.wav?popup=1")
                .putString("PopupPlayer_MediaType", "").putString("PopupPlayer_Headers", "{\"X-Stand-In\":\"popup\"}").putString("PopupPlayer_UserAgent", "StandInPlayer/1.0").commit();
        ServiceController<PopupPlayer> controller = Robolectric.buildService(PopupPlayer.class, new Intent(app, PopupPlayer.class)).create().startCommand(0, 1);
        PopupPlayer service = controller.get();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertEquals(1, windowManager.getViews().size());
        // A second start replaces the overlay.
        controller.startCommand(0, 2);
        assertEquals(1, windowManager.getViews().size());
        waitFor(() -> StandIn.requests().contains("GET /media/tone.wav?popup=1 | User-agent: StandInPlayer/1.0"));
        assertTrue(StandIn.requests().contains("X-stand-in: popup"));
        SimpleExoPlayer player = (SimpleExoPlayer) field(service, "player");
        assertTrue(player.getPlayWhenReady());
        ring(service);
        assertFalse(player.getPlayWhenReady());
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        // The drag handle moves the window by the finger's travel.
        View popup = windowManager.getViews().get(0);
        View drag = popup.findViewById(R.id.dragButton);
        drag.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        drag.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 170, 80, 0));
        assertEquals(125, ((android.view.WindowManager.LayoutParams) popup.getLayoutParams()).x);
        assertEquals(35, ((android.view.WindowManager.LayoutParams) popup.getLayoutParams()).y);
        popup.findViewById(R.id.closeButton).performClick();
        assertTrue(nextStoppedService(app, PopupPlayer.class) != null);
        controller.destroy();
        assertEquals(0, windowManager.getViews().size());
    }

    @Test
    public void webPlayerLoadsThePageWithHeadersAndRefreshes() throws Exception {
        Main main = StandIn.startMain();
        PlayerLauncher.launch(main, "webplayer", "true", "109", "Web page", BASE + "page/web.html", "", "{\"Referer\":\"" + BASE + "\"}", "StandInBrowser/1.0");
        WebPlayer web = Robolectric.buildActivity(WebPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        android.webkit.WebView view = web.findViewById(R.id.webBrowser);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(BASE + "page/web.html", shadow.getLastLoadedUrl());
        assertEquals(BASE, shadow.getLastAdditionalHttpHeaders().get("Referer"));
        assertEquals("StandInBrowser/1.0", view.getSettings().getUserAgentString());
        web.onRefresh();
        assertEquals(1, shadow.getReloadInvocations());
        // Back goes one page back a press: on the key going down, not again on its way up. The
        // key reaches the page's key listener as View.dispatchKeyEvent hands it on.
        shadow.setCanGoBack(true);
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mListenerInfo"), "mOnKeyListener");
        keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        keys.onKey(view, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void mxPlayerGetsTheStreamWithItsHeadersWhenTheSettingsAskForIt() throws Exception {
        Main main = StandIn.startMain();
        main.getSharedPreferences("DB", 0).edit().putBoolean("UseMXPlayer", true).commit();
        PlayerLauncher.launch(main, "mainplayer", "true", "101", "Tone", BASE + "media/tone.wav", "", "{\"X-Stand-In\":\"mx\"}", "StandInPlayer/1.0");
        assertEquals(main.getString(R.string.playertypes_app_Notinstalled), ShadowToast.getTextOfLatestToast());
        ComponentName mx = new ComponentName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(mx);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mx, filter);
        PlayerLauncher.launch(main, "mainplayer", "true", "101", "Tone", BASE + "media/tone.wav", "", "{\"X-Stand-In\":\"mx\"}", "StandInPlayer/1.0");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.mxtech.videoplayer.ad", intent.getPackage());
        assertEquals(BASE + "media/tone.wav", intent.getDataString());
        assertArrayEquals(new String[]{"User-Agent", "StandInPlayer/1.0", "X-Stand-In", "mx"}, intent.getStringArrayExtra("headers"));
    }

    @Test
    public void sleepTimerStopsThePlayersWhenTheTimeIsUp() throws Exception {
        Main main = StandIn.startMain();
        main.findViewById(R.id.nav_SleepMode).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.closingTime)).setText("2");
        ShadowDialog.getLatestDialog().findViewById(R.id.setButton).performClick();
        assertEquals(main.getString(R.string.sleepmode_message_Ok, "2"), ShadowToast.getTextOfLatestToast());
        Intent timer = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(SleepModeService.class.getName(), timer.getComponent().getClassName());
        ServiceController<SleepModeService> controller = Robolectric.buildService(SleepModeService.class, timer).create().startCommand(0, 1);
        assertEquals(3, shadowOf(controller.get()).getLastForegroundNotificationId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(null, nextStoppedService(main.getApplication(), BackgroundPlayer.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(nextStoppedService(main.getApplication(), BackgroundPlayer.class) != null);
        assertTrue(shadowOf(main.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
