/*
 * Feeds RemoteMessage objects, built from plain data maps, into MessagingService. It checks the
 * saved push token, the notification posted under id 10 and the files the server writes into
 * StandIn.STATE. The first test calls firstStart() so a device number exists before the token is
 * registered under it. The second installs one package in Robolectric's package manager and sends
 * messages whose package rules decide whether they are shown. Each shown message replaces the one
 * under id 10, so title() only sees the latest, and an unchanged title means the message was
 * dropped.
 */
package com.welbevik.lite.firebase;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static com.welbevik.lite.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Each message has every key: an empty icon, setUri "startApp", and receivedReport "true",
     * which goes with the feedback line checked in the first test.
     */
    private static Map<String, String> message(String id, String title, String packageName, String packageExists) {
        Map<String, String> data = new HashMap<>();
        data.put("setNotificationID", id);
        data.put("setTicker", title);
        data.put("setContentIcon", "");
        data.put("setContentTitle", title);
        data.put("setContentText", "Text of " + title);
        data.put("receivedReport", "true");
        data.put("setUri", "startApp");
        data.put("package", packageName);
        data.put("packageExists", packageExists);
        return data;
    }

    /** A push message as the push service hands it over: its data, and a notification if titled. */
    private static RemoteMessage remote(Map<String, String> data, String title, String body) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet())
            bundle.putString(entry.getKey(), entry.getValue());
        if (title != null) {
            // "gcm.n.e" set to "1" makes the Firebase library treat the bundle as carrying a
            // notification, so getNotification() returns the gcm.n title and body.
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
        }
        return new RemoteMessage(bundle);
    }

    private static String title(NotificationManager manager) {
        Notification notification = shadowOf(manager).getNotification(10);
        // Returns null while nothing has been posted under that id, so a test can assert nothing
        // was shown.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void newTokenIsSavedAndRegisteredAndMessagesBecomeNotifications() throws Exception {
        StandIn.firstStart();
        Application app = RuntimeEnvironment.getApplication();
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onNewToken("push-token-1");
        assertEquals("push-token-1", app.getSharedPreferences("DB", 0).getString("firebaseToken", ""));
        // The server keeps one properties file per device, named by its device number; the file is
        // read in a waitFor loop because the token reaches it without the test waiting on the
        // call.
        File device = new File(StandIn.STATE, "devices/" + app.getSharedPreferences("DB", 0).getLong("DeviceNo", 0) + ".properties");
        waitFor(() -> new String(Files.readAllBytes(device.toPath()), "UTF-8").contains("Token=push-token-1"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> data = message("n-1", "News", "", "");
        // An icon URL on the server replaces the empty one, so a large icon has to be fetched
        // before the notification is posted; the title is polled for that reason.
        data.put("setContentIcon", "http://127.0.0.1:8089/media/logo.png");
        service.onMessageReceived(remote(data, null, null));
        waitFor(() -> "News".equals(title(manager)));
        Notification notification = shadowOf(manager).getNotification(10);
        assertNotNull(notification.getLargeIcon());
        // The notification's tap intent opens Splash for setUri "startApp".
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), tap.getComponent().getClassName());
        File feedback = new File(StandIn.STATE, "feedback.log");
        // The feedback line is tab-separated: action, notification id, token.
        waitFor(() -> feedback.isFile() && new String(Files.readAllBytes(feedback.toPath()), "UTF-8").contains("received\tn-1\tpush-token-1"));

        Map<String, String> link = message("", "Link", "", "");
        link.put("setUri", "http://127.0.0.1:8089/page/web.html");
        // With a notification payload the title is "Payload", not the data's "Link", and it is
        // posted by the time the call returns, since there is no wait.
        service.onMessageReceived(remote(link, "Payload", "Body"));
        assertEquals("Payload", title(manager));
        service.onMessageReceived(remote(link, null, null));
        // For a link, the tap intent carries setUri as its data string.
        assertEquals("http://127.0.0.1:8089/page/web.html", shadowOf(shadowOf(manager).getNotification(10).contentIntent).getSavedIntent().getDataString());
    }

    /** "packageExists" must match whether the named app is installed; no package shows always. */
    @Test
    public void packageRulesDecideWhatIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // "true" for a package that is not installed: dropped, so no title yet.
        service.onMessageReceived(remote(message("", "Missing wanted", "com.example.missing", "true"), null, null));
        assertNull(title(manager));
        // "false" for an installed package: dropped too.
        service.onMessageReceived(remote(message("", "Installed unwanted", "com.example.installed", "false"), null, null));
        assertNull(title(manager));
        // "false" for a missing package and "true" for an installed one are the two combinations
        // that are shown.
        service.onMessageReceived(remote(message("", "Missing unwanted", "com.example.missing", "false"), null, null));
        assertEquals("Missing unwanted", title(manager));
        service.onMessageReceived(remote(message("", "Installed wanted", "com.example.installed", "true"), null, null));
        assertEquals("Installed wanted", title(manager));
        Map<String, String> noPackageKey = message("", "No package key", "", "");
        // An empty package value was shown in the first test; with the key removed altogether, the
        // message is dropped and the title stays at "Installed wanted".
        noPackageKey.remove("package");
        service.onMessageReceived(remote(noPackageKey, null, null));
        assertEquals("Installed wanted", title(manager));
    }
}
