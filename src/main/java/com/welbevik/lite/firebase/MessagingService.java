/*
 * Turns FCM data and notification payloads into a status-bar notification and reports token
 * refreshes and deliveries to the app's server. onMessageReceived can filter a data message by
 * whether a named package is installed, then passes its fields to showNotificationWithImage. That
 * method loads an optional large icon asynchronously before calling showNotification, which builds
 * and posts the notification. Both server calls run on a new thread: first against the
 * app_server_ssl base, then once more against app_server only when the first reply is the string
 * "error". The deviceHash and deviceNo fields carry values read in onNewToken into its worker
 * thread.
 */
package com.welbevik.lite.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welbevik.lite.R;
import com.welbevik.lite.activity.Splash;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.HttpHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Receives FCM messages and posts them under the fixed notification id 10, so each new
 * notification replaces the previous one. It also stores the token passed to onNewToken and may send it to
 * the server.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * Read from the "DB" preferences in onNewToken so the registration thread can use it; an empty
     * string when nothing was stored.
     */
    private String deviceHash;
    /**
     * DeviceNo from the same preferences, 0 when absent.
     */
    private long deviceNo;

    /**
     * Saves the token every time, but contacts the server only when the boolean stored under the
     * key named by license_agreement_LastUpdate is true; otherwise the token is kept locally only.
     */
    @Override public void onNewToken(String token) {
        SharedPreferences db = this.getSharedPreferences("DB", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = db.edit();
        editor.putString("firebaseToken", token);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // this callback does not block.
        editor.apply();
        deviceNo = db.getLong("DeviceNo", 0);
        deviceHash = db.getString("DeviceHash","");
        if (db.getBoolean(this.getString(R.string.license_agreement_LastUpdate),false)) {
            // Network work runs on a new thread, off the thread that delivers this callback.
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        HashMap<String, String> Data = new HashMap<>();
                        Data.put("DeviceNo", String.valueOf(deviceNo));
                        Data.put("DeviceHash", deviceHash);
                        Data.put("Locale", Locale.getDefault().toString());
                        // Time is sent in whole seconds; for example, 1234567 ms becomes "1234".
                        Data.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                        Data.put("TimeZone", AppUtils.getTimeZoneId());
                        Data.put("Token", AppUtils.getToken(MessagingService.this));
                        Data.put("UserID", AppUtils.getUserId(MessagingService.this));
                        // The URL is the SSL server base, then the version string, then
                        // "/register.php"; both parts come from string resources.
                        String response = new HttpHelper().sendRequest(MessagingService.this.getString(R.string.app_server_ssl) + MessagingService.this.getString(R.string.app_version) + "/register.php", Data, null, null);
                        // Only the exact reply "error" triggers the single retry on the non-SSL
                        // base; the second reply is not checked.
                        if (response.equals("error"))
                            new HttpHelper().sendRequest(MessagingService.this.getString(R.string.app_server) + MessagingService.this.getString(R.string.app_version) + "/register.php", Data, null, null);
                    } catch (Exception e) {
                        // Failures are only logged, and there is no later retry, so a lost
                        // registration waits for the next token change.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Handles the data payload and the notification payload separately. A message carrying both
     * posts twice under the same id, and the later post replaces the earlier one.
     */
    @Override public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();
                // Starts true so that an empty "package" value shows the notification without
                // checking any package.
                boolean canShow = true;
                if (!data.get("package").equals("")) {
                    PackageManager pm = this.getPackageManager();
                    boolean app_installed;
                    try {
                        // getPackageInfo throws for a package that is not installed, so reaching
                        // the next line means it is present.
                        pm.getPackageInfo(data.get("package"), PackageManager.GET_META_DATA);
                        app_installed = true;
                    } catch (Exception e) {
                        app_installed = false;
                    }
                    // The message is shown only when "packageExists" matches the install state.
                    // For example, "true" with the package installed gives true == true and shows
                    // it. "true" without the package gives false. Any value other than "true"
                    // parses as false, so the notification is shown only when the package is
                    // missing.
                    canShow = Boolean.parseBoolean(data.get("packageExists")) == app_installed;
                }
                // Missing flag keys parse to false. A "setUri" of "startApp" opens the app, and
                // anything else is opened as a link.
                if (canShow)
                    showNotificationWithImage(this, data.get("setNotificationID"), data.get("setTicker"), data.get("setContentIcon"), data.get("setContentTitle"), data.get("setContentText"), Boolean.parseBoolean(data.get("NoClearEnabled")), Boolean.parseBoolean(data.get("SoundEnabled")), Boolean.parseBoolean(data.get("VibrationEnabled")), Boolean.parseBoolean(data.get("openedReport")), Boolean.parseBoolean(data.get("receivedReport")), data.get("setUri"));
            }
            // A notification payload reuses its title as the ticker, has no image, always uses
            // sound and vibration, never sends reports, and opens the app.
            if (remoteMessage.getNotification() != null)
                showNotificationWithImage(this, "", remoteMessage.getNotification().getTitle(), "", remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), false, true, true, false, false, "startApp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty imageUrl goes straight to showNotification. Otherwise the image is fetched, and
     * both the success and failure callbacks post the notification, the failure case without a
     * large icon, so a bad image URL still shows the text.
     */
    private void showNotificationWithImage(final Context context, final String notificationId, final String ticker, String imageUrl, final String title, final String text, final boolean noClear, final boolean sound, final boolean vibration, final boolean openedReport, final boolean receivedReport, final String uri) {
        if (!imageUrl.equals("")) {
            // Loads run at minimum thread priority, and the newest request in the queue is served
            // first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.MIN_PRIORITY).tasksProcessingOrder(QueueProcessingType.LIFO).build();
            ImageLoader.getInstance().init(config);
            // loadImage is asynchronous; the notification appears in a callback after
            // onMessageReceived has returned.
            ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                @Override public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    showNotification(context, notificationId, ticker, bitmap, title, text, noClear, sound, vibration, openedReport, receivedReport, uri);
                }

                @Override public void onLoadingFailed(String s, View view, FailReason failReason) {
                    showNotification(context, notificationId, ticker, null, title, text, noClear, sound, vibration, openedReport, receivedReport, uri);
                }
            });
        } else
            showNotification(context, notificationId, ticker, null, title, text, noClear, sound, vibration, openedReport, receivedReport, uri);
    }

    /**
     * Builds the tap intent, style, vibration, sound and no-clear flags, then posts the
     * notification and optionally reports its receipt.
     */
    private void showNotification(final Context context, final String notificationId, String ticker, Bitmap image, String title, String text, boolean noClear, boolean sound, boolean vibration, boolean openedReport, boolean receivedReport, String uri) {
        // Android reads this as off/on pairs: wait 500 ms, vibrate 500 ms, pause 500 ms, vibrate
        // 500 ms.
        long[] pattern = new long[]{500, 500, 500, 500};
        Intent intent;
        // "startApp" is a sentinel value; any other string is parsed as a URI and handed to
        // ACTION_VIEW, so a web link opens in whichever app handles it.
        if (uri.equals("startApp")) {
            intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(uri));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // it rather than creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The big-text style shows the whole text when the notification is expanded; the content
        // text is the collapsed line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(text);
        bigTextStyle.setBigContentTitle(title);
        // The channel id must match the channel created below for Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "MessagingService")
                .setStyle(bigTextStyle)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());
        // Public visibility shows the full content on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (image != null)
            builder.setLargeIcon(image);
        if (vibration)
            builder.setVibrate(pattern);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Creating a channel that already exists does not change its importance, so calling
            // this on each post is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("MessagingService", "Messaging Service", NotificationManager.IMPORTANCE_HIGH));
            Notification notification = builder.build();
            // Flags are set on the built Notification. FLAG_NO_CLEAR survives "clear all", while
            // auto-cancel still removes the notification on tap.
            if (noClear)
                notification.flags |= Notification.FLAG_NO_CLEAR;
            if (sound)
                notification.defaults |= Notification.DEFAULT_SOUND;
            // Posting comes before the report thread, so a receipt is sent only after notify
            // returned without throwing.
            notificationManager.notify(10, notification);
            // The notification-payload path passes an empty id, so only data messages with an id
            // and receivedReport set are reported.
            if (notificationId != null && !notificationId.equals("") && receivedReport)
                new Thread(new Runnable() {
                    @Override public void run() {
                        try {
                            HashMap<String, String> Data = new HashMap<>();
                            Data.put("Action", "received");
                            Data.put("NotificationID", notificationId);
                            Data.put("Locale", Locale.getDefault().toString());
                            Data.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                            Data.put("TimeZone", AppUtils.getTimeZoneId());
                            Data.put("Token", AppUtils.getToken(context));
                            Data.put("UserID", AppUtils.getUserId(context));
                            // Same SSL-first scheme as registration, against "/feedback.php" with
                            // Action "received".
                            String response = new HttpHelper().sendRequest(MessagingService.this.getString(R.string.app_server_ssl) + MessagingService.this.getString(R.string.app_version) + "/feedback.php", Data, null, null);
                            if (response.equals("error"))
                                new HttpHelper().sendRequest(MessagingService.this.getString(R.string.app_server) + MessagingService.this.getString(R.string.app_version) + "/feedback.php", Data, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
        }
    }

}
