/*
 * Drives the Splash activity under Robolectric through its agreement dialog, then checks the "DB"
 * preferences it writes and the activity it opens next. The first test accepts on a first start.
 * It then starts Splash twice more, once as a later start and once after StandIn.stop(), and
 * expects no dialog and an unchanged device number both times. The later starts depend on the
 * preferences the first start wrote, so the steps must stay in this order. The second test
 * declines and expects no new registration request, no next activity and no device number.
 */
package com.welbevik.lite.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void firstStartAsksRegistersAndOpensMainThenLaterStartsSkipTheAgreement() throws Exception {
        StandIn.start();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Main.class.getName(), StandIn.nextStarted(splash).getComponent().getClassName());
        // The preferences are read through the first activity but are shared by the whole app, so
        // later reads of db see what the later starts write.
        SharedPreferences db = splash.getSharedPreferences("DB", 0);
        // The accepted flag is stored under the text of the license_agreement_LastUpdate string
        // resource, not under a fixed key.
        assertTrue(db.getBoolean(splash.getString(R.string.license_agreement_LastUpdate), false));
        long deviceNo = db.getLong("DeviceNo", 0);
        assertTrue(deviceNo > 0);
        assertEquals("http://127.0.0.1:8089/playlist/medialist.json", db.getString("MediaServerUrl", ""));
        assertEquals(5, db.getInt("AdsCount", 0));
        assertFalse(db.getBoolean("AdMobBannerAds", true));

        // Clears the last dialog, so the assertNull below sees only a dialog the second Splash
        // would show.
        ShadowDialog.reset();
        Splash second = Robolectric.buildActivity(Splash.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // The intent itself is not checked; what matters is that the stored device number is still
        // the first one.
        StandIn.nextStarted(second);
        assertEquals(deviceNo, db.getLong("DeviceNo", 0));

        // With the server gone, the app still opens with what it stored.
        StandIn.stop();
        // The finally block brings the server back even if an assert fails, so later tests find it
        // running.
        try {
            Splash offline = Robolectric.buildActivity(Splash.class).setup().get();
            assertEquals(Main.class.getName(), StandIn.nextStarted(offline).getComponent().getClassName());
            assertEquals(deviceNo, db.getLong("DeviceNo", 0));
            assertEquals("http://127.0.0.1:8089/playlist/medialist.json", db.getString("MediaServerUrl", ""));
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void declinedAgreementClosesWithoutRegistering() throws Exception {
        StandIn.start();
        // Counts requests by splitting the log: a log with two "register.php" requests and text
        // after them splits into 3 pieces, so equal counts before and after mean no new request.
        int registrations = StandIn.requests().split("register.php").length;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(splash::isFinishing);
        // The pause gives a late background registration time to reach the server before the count
        // is compared.
        Thread.sleep(300);
        assertEquals(registrations, StandIn.requests().split("register.php").length);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 0 is the default passed to getLong, so it means no device number was stored.
        assertEquals(0, splash.getSharedPreferences("DB", 0).getLong("DeviceNo", 0));
    }
}
