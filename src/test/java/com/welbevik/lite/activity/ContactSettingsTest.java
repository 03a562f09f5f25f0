/*
 * Covers the contact form's checks and its send to the local server, the dark theme switch, and
 * clearing user data. The contact and clear-data tests call StandIn.firstStart so that the device
 * has a registration the server knows. The server's files under StandIn.STATE are then read to see
 * what arrived or what was removed.
 */
package com.welbevik.lite.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactSettingsTest {

    @Test
    public void contactFormChecksThenSendsToTheAppServer() throws Exception {
        StandIn.firstStart();
        Contact contact = Robolectric.buildActivity(Contact.class).setup().get();
        EditText email = contact.findViewById(R.id.edt_EmailAdress);
        EditText message = contact.findViewById(R.id.edt_Message);
        View send = contact.findViewById(R.id.send);
        ConnectivityManager connectivity = (ConnectivityManager) contact.getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removes the active network so the first send fails on connectivity before any field is
        // checked; the saved info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(contact.getString(R.string.contact_internet_connection_Error), ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Two spaces give the same email error as an empty field, so whitespace alone does not
        // pass the check.
        email.setText("  ");
        send.performClick();
        assertEquals(contact.getString(R.string.contact_email_Notfound), ShadowToast.getTextOfLatestToast());
        email.setText("viewer@example.org");
        send.performClick();
        assertEquals(contact.getString(R.string.contact_message_Notfound), ShadowToast.getTextOfLatestToast());
        message.setText("The radio has no title. ");
        send.performClick();
        // The send completes off the main thread; waitFor runs the looper until the form finishes
        // itself on success.
        waitFor(contact::isFinishing);
        assertEquals(contact.getString(R.string.contact_send_Successful), ShadowToast.getTextOfLatestToast());
        long deviceNo = contact.getSharedPreferences("DB", 0).getLong("DeviceNo", 0);
        // The server keeps messages per device number in messages-<DeviceNo>.txt, with the email
        // and the message separated by a tab.
        String stored = new String(Files.readAllBytes(new File(StandIn.STATE, "messages-" + deviceNo + ".txt").toPath()), "UTF-8");
        assertTrue(stored.contains("viewer@example.org\tThe radio has no title."));

        // A device the server doesn't know gets no "ok": the form stays open and says so.
        contact.getSharedPreferences("DB", 0).edit().putString("DeviceHash", "unknown").commit();
        // With DeviceHash changed to a value the server does not hold, the same send is refused
        // and only the error toast appears.
        Contact refused = Robolectric.buildActivity(Contact.class).setup().get();
        ((EditText) refused.findViewById(R.id.edt_EmailAdress)).setText("viewer@example.org");
        ((EditText) refused.findViewById(R.id.edt_Message)).setText("Hello");
        refused.findViewById(R.id.send).performClick();
        waitFor(() -> refused.getString(R.string.contact_send_Error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    /**
     * Lets the first test name the service as an activity would, without a Context qualifier.
     */
    private static final String CONNECTIVITY_SERVICE = android.content.Context.CONNECTIVITY_SERVICE;

    @Test
    public void darkThemeRestartsThroughSplash() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.UseDarkTheme)).performClick();
        // The click stores the choice and restarts the app at Splash in a new, cleared task.
        assertTrue(settings.getSharedPreferences("DB", 0).getBoolean("UseDarkTheme", false));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // A Main built afterwards reads UseDarkTheme and applies BlackTheme.
        Main dark = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(R.style.BlackTheme, (int) shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void clearUserDataEmptiesServerAndDeviceThenRestarts() throws Exception {
        StandIn.firstStart();
        SharedPreferences db = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
        long deviceNo = db.getLong("DeviceNo", 0);
        // The server keeps one properties file per registered device; its removal shows that the
        // clear reached the server.
        File device = new File(StandIn.STATE, "devices/" + deviceNo + ".properties");
        assertTrue(device.isFile());
        // Consent is set first so that the reset to UNKNOWN checked below is an actual change.
        ConsentInformation.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The clear-data entry is shown only once the settings screen has finished loading, so the
        // test waits for it before clicking.
        waitFor(() -> settings.findViewById(R.id.ClearUserData).getVisibility() == View.VISIBLE);
        assertTrue(((CheckBox) settings.findViewById(R.id.PersonalizeAds)).isChecked());
        settings.findViewById(R.id.ClearUserData).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] restart = new Intent[1];
        // The clear completes asynchronously; the restart intent is the sign that it is done.
        waitFor(() -> (restart[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(Splash.class.getName(), restart[0].getComponent().getClassName());
        assertFalse(device.isFile());
        // Every key in "DB" is gone, DeviceNo included.
        assertTrue(db.getAll().isEmpty());
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(settings).getConsentStatus());
    }
}
