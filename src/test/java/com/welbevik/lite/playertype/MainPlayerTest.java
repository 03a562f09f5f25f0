/*
 * Runs MainPlayer the way PlayerLauncher starts it from Main, against the local server on port
 * 8089. It checks what the player requests and reports, and how it answers keys, touches and
 * top-menu clicks. Reports reach reports.log in StandIn.STATE as one tab-separated line each, so
 * checks poll with waitFor until the line appears. The fixed w411dp-h820dp portrait size is what
 * the swipe coordinates and click()'s visibility checks are worked out for. Private player state
 * such as the ExoPlayer, mediaUrl and adsRemaining is read by reflection through StandIn.field.
 */
package com.welbevik.lite.playertype;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.graphics.Rect;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Main;
import com.welbevik.lite.launch.PlayerLauncher;
import com.welbevik.lite.launch.ReportSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static com.welbevik.lite.StandIn.field;
import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h820dp")
public class MainPlayerTest {
    private static final String BASE = "http://127.0.0.1:8089/";
    /** The device's Android id, which the reports carry as the user id. */
    private static final String USER = "stand-in-user";

    /** The player as PlayerLauncher starts it for an item of the stand-in playlist. */
    private static MainPlayer play(String mediaNo, String url, String headers) throws Exception {
        // The Android id is set before Main starts, so every report carries USER, which
        // waitForReport matches on.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, USER);
        Main main = StandIn.startMain();
        PlayerLauncher.launch(main, "mainplayer", "true", mediaNo, "Tone", url, "", headers, "StandInPlayer/1.0");
        // launch only starts an intent from Main; the test builds MainPlayer from that intent so
        // Robolectric runs its lifecycle.
        return Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String reports() throws Exception {
        File log = new File(StandIn.STATE, "reports.log");
        // Returns "" while no report exists, so waitFor keeps polling instead of failing on a
        // missing file.
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /** Waits for the report of this media and status, sent with the device's number and user id. */
    private static void waitForReport(String mediaNo, String status) throws Exception {
        waitFor(() -> reports().matches("(?s)(.*\n)?" + mediaNo + "\t" + status + "\texoplayer\t[1-9][0-9]*\t" + USER + "\n.*"));
    }

    @Test
    public void playsFromTheServerAndTakesItsControls() throws Exception {
        MainPlayer player = play("101", BASE + "media/tone.wav?play=1", "{\"X-Stand-In\":\"direct\",\"Range\":\"bytes=9-\"}");
        waitForReport("101", "ok");
        String request = StandIn.requests().split("GET /media/tone.wav\\?play=1")[1].split("\n")[0];
        assertTrue(request.contains("User-agent: StandInPlayer/1.0"));
        assertTrue(request.contains("X-stand-in: direct"));
        SimpleExoPlayer exo = (SimpleExoPlayer) field(player, "player");
        // ControlButton flips playWhenReady: the first click pauses, the second resumes.
        player.findViewById(R.id.ControlButton).performClick();
        assertFalse(exo.getPlayWhenReady());
        player.findViewById(R.id.ControlButton).performClick();
        assertTrue(exo.getPlayWhenReady());
        ServicePlayersTest.ring(player);
        assertFalse(exo.getPlayWhenReady());
        // The ring leaves the player paused with the player_Paused toast.
        assertEquals(player.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = 5;
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        // Volume down lowers the stream by one step, from 5 to 4.
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_MUTE, null);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.onKeyDown(KeyEvent.KEYCODE_MUTE, null);
        // The second mute restores 4, the volume before muting, not the 5 set at the start.
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A swipe down on the left third dims the screen one step.
        long now = SystemClock.uptimeMillis();
        // x=10 lies in the left third of the 411dp-wide screen; moving from y 400 to 600 is a
        // downward swipe.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 400, 0);
        player.onDown(down);
        player.onScroll(down, MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 10, 600, 0), 0, -200);
        assertEquals(player.getString(R.string.player_Brightness, "90.0"), ((TextView) player.findViewById(R.id.statusBar)).getText().toString());
        // The one step takes brightness from full to 0.9, shown as "90.0" in the status bar.
        assertEquals(0.9f, player.getWindow().getAttributes().screenBrightness, 0.001);

        // The top menu's controls, clicked where they stand in portrait.
        player.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        click(player, player.findViewById(R.id.menuFavorite));
        assertEquals(player.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        player.onKeyDown(1003, null);
        assertEquals(1, ((android.widget.ListView) player.findViewById(R.id.MediaList)).getAdapter().getCount());
        player.onKeyDown(KeyEvent.KEYCODE_MENU, null);
        StandIn.chooseInDialog(player.getString(R.string.player_menu_Category));
        StandIn.chooseInDialog("Radio");
        // The Radio category puts its name on CategoryButton and leaves one item in the list.
        assertEquals("Radio", ((TextView) player.findViewById(R.id.CategoryButton)).getText().toString());
        assertEquals(1, ((android.widget.ListView) player.findViewById(R.id.MediaList)).getAdapter().getCount());
        click(player, control(player, R.string.player_menu_Sleep));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.closingTime).isShown());
        ShadowDialog.getLatestDialog().dismiss();
        click(player, control(player, R.string.player_menu_Screen));
        assertEquals(player.getString(R.string.screenmode_Scale), ShadowToast.getTextOfLatestToast());
        click(player, control(player, R.string.player_menu_Exit));
        assertEquals(player.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        click(player, control(player, R.string.player_menu_Controls));
        // Showing the controls hides the left menu and opens the player's controller.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        PlayerView playerView = player.findViewById(R.id.playerView);
        assertTrue(playerView.isControllerVisible());
        // When the controller bar hides, the menus come back.
        playerView.hideController();
        assertEquals(View.VISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        click(player, control(player, R.string.open_menu_Title));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        player.onKeyDown(KeyEvent.KEYCODE_MENU, null);

        // With the overlay permission the popup switch hands the stream to the popup player.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        click(player, control(player, R.string.player_menu_Popup));
        // The handover is posted with a delay, so the looper is run 600 ms ahead before the finish
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(player.isFinishing());
        // The popup player gets the stream through the "DB" key PopupPlayer_MediaUrl.
        assertEquals(BASE + "media/tone.wav?play=1", player.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
    }

    /** The top menu's control with this label. */
    private static View control(MainPlayer player, int label) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only inside topmenuLayout; found.get(0) throws if no control has this label.
        player.findViewById(R.id.topmenuLayout).findViewsWithText(found, player.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Clicks a control of the shown top menu, once scrolled fully onto the screen. */
    private static void click(MainPlayer player, View control) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.topmenuLayout).getVisibility());
        ((View) control.getParent().getParent()).scrollTo(control.getLeft(), 0);
        Rect shown = new Rect();
        assertTrue(control.getGlobalVisibleRect(shown));
        // The visible rectangle must equal the control's full size, so a control cut off by the
        // screen edge fails here rather than being clicked.
        assertEquals(control.getWidth() + "x" + control.getHeight(), shown.width() + "x" + shown.height());
        assertTrue(control.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedStreamIsRetriedThenReportedAsFail() throws Exception {
        MainPlayer player = play("199", BASE + "media/missing.wav", "");
        // missing.wav is not on the server, so every prepare fails until "fail" is reported.
        waitForReport("199", "fail");
        // Two retries follow the first error; the player's own loader may try each prepare more than once.
        assertTrue(StandIn.requests().split("GET /media/missing.wav").length - 1 >= 3);
        assertEquals(player.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
        // Failed, the player has nothing to pause or resume: play opens the list's item again.
        SimpleExoPlayer exo = (SimpleExoPlayer) field(player, "player");
        player.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        // Playback leaving STATE_IDLE shows the item was prepared again.
        waitFor(() -> exo.getPlaybackState() != Player.STATE_IDLE);
        // A message is reported whole, whatever it holds.
        ReportSender.sendReport(player, 7, "", USER, "199", "fail", "no stream & retry = 2");
        waitFor(() -> reports().contains("199\tfail\tno stream & retry = 2\t7\t" + USER + "\n"));
    }

    /** A tap on the HLS item in Main plays its segment in the player: "ok" is reported on the ready state. */
    @Test
    public void hlsItemFromMainPlays() throws Exception {
        Main main = StandIn.startMain();
        // tap returns the intent Main starts for the "Tone HLS" row; 102 is the number that item
        // reports under.
        Robolectric.buildActivity(MainPlayer.class, StandIn.tap(main, "Tone HLS")).setup();
        waitFor(() -> reports().contains("102\tok\texoplayer"));
        assertTrue(StandIn.requests().contains("GET /media/tone.mp4"));
    }

    /** Digits pick an item by its number in the list; the arrows wrap around at both ends. */
    @Test
    public void numberKeysAndArrowsPickItems() throws Exception {
        MainPlayer player = play("101", BASE + "media/tone.wav", "");
        TextView footer = player.findViewById(R.id.footerMediaName);
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, null);
        // Down from index 0 wraps to the last item, 6, so the list holds seven items.
        assertEquals("6 - Stand-in radio", footer.getText().toString());
        player.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
        // Up from 6 wraps back to 0.
        assertEquals("0 - Tone", footer.getText().toString());
        player.onKeyDown(KeyEvent.KEYCODE_0, null);
        player.onKeyDown(KeyEvent.KEYCODE_5, null);
        // The digits 0 and 5 build the number 05, item 5.
        assertEquals("5 - JSON tone", footer.getText().toString());
        // Back hides the footer; after that, the unmatched number 12 gives the not-found toast and
        // the footer stays hidden.
        player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.footerLayout).getVisibility());
        player.onKeyDown(KeyEvent.KEYCODE_1, null);
        player.onKeyDown(KeyEvent.KEYCODE_2, null);
        assertEquals(player.getString(R.string.player_media_Notfound), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.footerLayout).getVisibility());
        player.onKeyDown(KeyEvent.KEYCODE_3, null);
        // The typed 12 was dropped, so 3 starts a new number instead of making 123.
        assertEquals("3 - Tone playlists", footer.getText().toString());
        // The switch happens when the footer hides: the item's page is resolved and played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Item 3's page resolves to tone.m3u8, which becomes the player's mediaUrl.
        waitFor(() -> (BASE + "media/tone.m3u8").equals(field(player, "mediaUrl")));
    }

    /** The first new item only arms the counter; the next one, with no ad loaded, asks again. */
    @Test
    public void interstitialPacingInThePlayer() throws Exception {
        Main main = StandIn.startMain();
        // The preferences are committed before the launch, so the player reads interstitials as on
        // and AdsCount 4 when it starts.
        main.getSharedPreferences("DB", 0).edit().putBoolean("AdMobInterstitialAds", true).putInt("AdsCount", 4).commit();
        PlayerLauncher.launch(main, "mainplayer", "true", "101", "Tone", BASE + "media/tone.wav?ads=1", "", "", "StandInPlayer/1.0");
        MainPlayer player = Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The counter sits at 0 once the first item has played.
        waitFor(() -> (Integer) field(player, "adsRemaining") == 0);
        player.onKeyDown(KeyEvent.KEYCODE_2, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Key 2 picks a new item once the footer hides; with no ad loaded, the counter drops to
        // -1.
        waitFor(() -> (Integer) field(player, "adsRemaining") == -1);
    }
}
