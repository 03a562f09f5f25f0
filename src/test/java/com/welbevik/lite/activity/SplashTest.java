package com.welbevik.lite.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;

import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    @Test
    public void firstStartShowsAgreementRegistersAndOpensMain() throws Exception {
        final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        SharedPreferences db = splash.getSharedPreferences("DB", 0);
        assertTrue(db.getBoolean(splash.getString(R.string.license_agreement_LastUpdate), false));
        assertTrue(db.getLong("DeviceNo", 0) > 0);
        assertTrue(db.getString("MediaServerUrl", "").endsWith("/playlist/medialist.json"));
    }
}
