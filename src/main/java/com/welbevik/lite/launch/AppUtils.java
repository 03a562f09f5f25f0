/*
 * Stateless static helpers: window flags, network and running-service checks, a two-button dialog,
 * device identifiers read from the "DB" preferences and the system settings, and two string
 * digests. hash gives an MD5 hex string and toCode a decimal CRC32; both return the same output
 * for the same input.
 */
package com.welbevik.lite.launch;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.zip.CRC32;

/**
 * Static helpers shared by the screens, the services and the launchers.
 */
public class AppUtils {

    public static void setFullScreenWindow(boolean fullScreen, Window window) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void hideNavigationBar(Window window) {
        // Sticky immersive mode lets a swipe show the bar briefly, then hides it again on its own.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (connectivityManager == null)
            return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which is also read as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE asks for every entry; services are compared by fully qualified
            // class name.
            for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * A null listener makes its button just close the dialog.
     */
    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    /**
     * The push token MessagingService stores, or "" before one arrives.
     */
    public static String getToken(Context context) {
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("firebaseToken", "");
    }

    public static String getUserId(Context context) {
        // The Android ID may be null; callers get the empty string instead.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The MD5 digest of the text in hex.
     */
    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, zero-padded and read unsigned, so a
                // byte of -1 gives "ff" and the 16-byte digest gives 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If the digest can't be computed, the text itself is returned unhashed.
            return text;
        }
    }

    /**
     * A number made from the name, the same for the same name, for playlists that carry no
     * numbers of their own.
     */
    public static String toCode(String name) {
        CRC32 crc = new CRC32();
        try {
            crc.update(name.getBytes("UTF-8"));
        } catch (Exception e) {
            // Falls back to the platform's default charset if UTF-8 encoding fails.
            crc.update(name.getBytes());
        }
        // The checksum is unsigned 32-bit, so the result is a decimal from 0 to 4294967295, at
        // most 10 digits.
        return String.valueOf(crc.getValue());
    }
}
