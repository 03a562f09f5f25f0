package com.welbevik.lite.playertype;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Main;
import com.welbevik.lite.launch.PlayerLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static com.welbevik.lite.StandIn.field;
import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    private static final String BASE = "http://127.0.0.1:8089/";

    /** The player as PlayerLauncher starts it for an item of the stand-in playlist. */
    private static MainPlayer play(String mediaNo, String url, String headers) throws Exception {
        Main main = StandIn.startMain();
        PlayerLauncher.launch(main, "mainplayer", "true", mediaNo, "Tone", url, "", headers, "StandInPlayer/1.0");
        return Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String reports() throws Exception {
        File log = new File(StandIn.STATE, "reports.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    @Test
    public void playsFromTheServerAndTakesItsControls() throws Exception {
        MainPlayer player = play("101", BASE + "media/tone.wav?play=1", "{\"X-Stand-In\":\"direct\",\"Range\":\"bytes=9-\"}");
        waitFor(() -> reports().contains("101\tok\texoplayer"));
        String request = StandIn.requests().split("GET /media/tone.wav\\?play=1")[1].split("\n")[0];
        assertTrue(request.contains("User-agent: StandInPlayer/1.0"));
        assertTrue(request.contains("X-stand-in: direct"));
        SimpleExoPlayer exo = (SimpleExoPlayer) field(player, "player");
        player.findViewById(R.id.ControlButton).performClick();
        assertFalse(exo.getPlayWhenReady());
        player.findViewById(R.id.ControlButton).performClick();
        assertTrue(exo.getPlayWhenReady());
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        player.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(exo.getPlayWhenReady());
        assertEquals(player.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_MUTE, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_MUTE, null);
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A swipe down on the left third dims the screen one step.
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 400, 0);
        player.onDown(down);
        player.onScroll(down, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 600, 0), 0, -200);
        assertEquals(player.getString(R.string.player_Brightness, "90.0"), ((TextView) player.findViewById(R.id.statusBar)).getText().toString());
        assertEquals(0.9f, player.getWindow().getAttributes().screenBrightness, 0.001);

        player.menuStatus(null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        player.findViewById(R.id.menuFavorite).performClick();
        assertEquals(player.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        player.onKeyDown(1003, null);
        assertEquals(1, ((android.widget.ListView) player.findViewById(R.id.MediaList)).getAdapter().getCount());
        player.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        StandIn.chooseInDialog(player.getString(R.string.player_menu_Category));
        StandIn.chooseInDialog("Radio");
        assertEquals("Radio", ((TextView) player.findViewById(R.id.CategoryButton)).getText().toString());
        assertEquals(1, ((android.widget.ListView) player.findViewById(R.id.MediaList)).getAdapter().getCount());
        player.menuControlBar(null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        player.menuScreenMode(null);
        assertEquals(player.getString(R.string.screenmode_Scale), ShadowToast.getTextOfLatestToast());
        player.menuExit(null);
        assertEquals(player.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());

        // Every control reaches its handler (a second Exit would end the process).
        clickAll(player.findViewById(R.id.playerView).getRootView(), "Exit");

        // With the overlay permission the popup switch hands the stream to the popup player.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        player.menuPopup(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(player.isFinishing());
        assertEquals(BASE + "media/tone.wav?play=1", player.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
    }

    private static void clickAll(View view, String skip) {
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                clickAll(((android.view.ViewGroup) view).getChildAt(i), skip);
        } else if (view.hasOnClickListeners() && !(view instanceof TextView && ((TextView) view).getText().toString().equals(skip))
                && view.getClass().getName().startsWith("android.support")) {
            view.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void failedStreamIsRetriedThenReportedAsFail() throws Exception {
        MainPlayer player = play("199", BASE + "media/missing.wav", "");
        waitFor(() -> reports().contains("199\tfail\texoplayer"));
        // Two retries follow the first error; the player's own loader may try each prepare more than once.
        assertTrue(StandIn.requests().split("GET /media/missing.wav").length - 1 >= 3);
        assertEquals(player.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
    }

    /** Digits pick an item by its number in the list; the arrows wrap around at both ends. */
    @Test
    public void numberKeysAndArrowsPickItems() throws Exception {
        MainPlayer player = play("101", BASE + "media/tone.wav", "");
        TextView footer = player.findViewById(R.id.footerMediaName);
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        assertEquals("6 - Stand-in radio", footer.getText().toString());
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        assertEquals("0 - Tone", footer.getText().toString());
        player.onKeyDown(KeyEvent.KEYCODE_0, null);
        player.onKeyDown(KeyEvent.KEYCODE_5, null);
        assertEquals("5 - JSON tone", footer.getText().toString());
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.footerLayout).getVisibility());
        player.onKeyDown(KeyEvent.KEYCODE_1, null);
        player.onKeyDown(KeyEvent.KEYCODE_2, null);
        assertEquals(player.getString(R.string.player_media_Notfound), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.footerLayout).getVisibility());
        player.onKeyDown(KeyEvent.KEYCODE_3, null);
        assertEquals("3 - Tone playlists", footer.getText().toString());
        // The switch happens when the footer hides: the item's page is resolved and played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor(() -> StandIn.requests().contains("GET /media/tone.m3u8"));
        assertEquals(BASE + "media/tone.m3u8", field(player, "mediaUrl"));
    }

    /** The first new item only arms the counter; the next one, with no ad loaded, asks again. */
    @Test
    public void interstitialPacingInThePlayer() throws Exception {
        Main main = StandIn.startMain();
        main.getSharedPreferences("DB", 0).edit().putBoolean("AdMobInterstitialAds", true).putInt("AdsCount", 4).commit();
        PlayerLauncher.launch(main, "mainplayer", "true", "101", "Tone", BASE + "media/tone.wav?ads=1", "", "", "StandInPlayer/1.0");
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> (Integer) field(player, "adsRemaining") == 0);
        player.onKeyDown(KeyEvent.KEYCODE_2, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        waitFor(() -> (Integer) field(player, "adsRemaining") == -1);
    }
}
