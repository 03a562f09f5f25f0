/*
 * Checks Main's ad handling: the consent form on first start, how the choice reaches Settings and
 * the ad request extras, and how the interstitial counter steps down on each resume. Both tests
 * write the ad flags into the "DB" preferences through adsOn before Main is built. State that no
 * view shows is read from private fields through StandIn.field.
 */
package com.welbevik.lite.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.launch.MediaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static com.welbevik.lite.StandIn.field;
import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Writes the three ad switches and sets AdsCount to 3, the value the interstitial counter
     * takes again once an ad loads, as the second test asserts.
     */
    private static void adsOn(boolean banner, boolean interstitial, boolean aggressive) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0).edit().putBoolean("AdMobBannerAds", banner)
                .putBoolean("AdMobInterstitialAds", interstitial).putBoolean("AdMobInterstitialAggressiveMod", aggressive).putInt("AdsCount", 3).commit();
    }

    @Test
    public void consentFormOnFirstStartStoresTheChoiceAndShapesRequests() throws Exception {
        adsOn(true, false, false);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Runs the looper until the latest dialog holds the accept view that marks the consent
        // form.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.accept) != null);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Details shows the provider panel and back returns from it, so accept is pressed from the
        // form's first page.
        form.findViewById(R.id.details).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.adMobProviderLayout).getVisibility());
        form.findViewById(R.id.back).performClick();
        form.findViewById(R.id.accept).performClick();
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        RelativeLayout banner = main.findViewById(R.id.adMobView);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // With personalized consent the request carries no "npa" extra; after the rejection below
        // it carries "1" along with a "G" content rating.
        assertNull(MediaHelper.buildAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The settings' checkbox shows the choice and opens the form again.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBox personalize = settings.findViewById(R.id.PersonalizeAds);
        // The checkbox is shown only some time after setup, so its state is read only once it is
        // visible.
        waitFor(() -> personalize.getVisibility() == View.VISIBLE);
        assertTrue(personalize.isChecked());
        personalize.performClick();
        // Clicking the checkbox opens the form again, and reject there must clear the checkbox and
        // change later ad requests.
        ShadowDialog.getLatestDialog().findViewById(R.id.reject).performClick();
        assertFalse(personalize.isChecked());
        Bundle extras = MediaHelper.buildAdRequest(main).getNetworkExtrasBundle(AdMobAdapter.class);
        assertEquals("1", extras.getString("npa"));
        assertEquals("G", extras.getString("max_ad_content_rating"));
    }

    /** With no fill, each resume asks again; a loaded ad is shown and rearms the counter. */
    @Test
    public void interstitialPacingOnTheMainScreen() throws Exception {
        adsOn(false, true, true);
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Each unfilled request leaves the counter at or below zero, so the next resume asks again.
        waitFor(() -> field(main, "interstitialAd") != null && (Boolean) field(main, "interstitialAdsEnabled"));
        assertTrue((Integer) field(main, "adCounter") < 0);
        InterstitialAd interstitial = (InterstitialAd) field(main, "interstitialAd");
        ((AdListener) field(interstitial, "adListener")).onAdLoaded();
        assertEquals(3, field(main, "adCounter"));
        // Each pause and resume lowers the counter by one: 3 to 2 here, then 1 and 0, then -1 once
        // it has passed zero.
        controller.pause().resume();
        assertEquals(2, field(main, "adCounter"));
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(0, field(main, "adCounter"));
        controller.pause().resume();
        assertEquals(-1, field(main, "adCounter"));
    }
}
