/*
 * Gates startup on a per-version agreement flag kept in the "DB" preferences, then hands off to
 * register(), which runs on a worker thread. register() posts the device's stored number and hash,
 * locale, time, time zone, push token and Android ID. It tries the SSL server first and the plain
 * one when the answer is "error", then copies the answer's known keys into the same preferences.
 * Main is opened from the UI thread afterwards whether or not the answer could be stored.
 */
package com.welbevik.lite.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.welbevik.lite.R;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.HttpHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * The launcher screen: asks for the agreement once per agreement version, registers the device
 * with the app server, stores the settings it answers and opens Main.
 */
public class Splash extends AppCompatActivity {
    /**
     * Copied as strings, each only when the answer has it; a missing key keeps the value stored
     * earlier.
     */
    private static final String[] STRING_SETTINGS = {"DeviceHash", "MediaServerUrl", "ReportServerUrl", "AdMobPublisherId", "AdMobBannerAdUnitId", "AdMobInterstitialAdUnitId"};
    /**
     * Copied with getBoolean, which throws on a value it can't read as a boolean; that skips the
     * commit, so nothing from the answer is stored.
     */
    private static final String[] BOOLEAN_SETTINGS = {"AdMobBannerAds", "AdMobInterstitialAds", "AdMobInterstitialAggressiveMod", "UseMXPlayer", "SENSOR_LANDSCAPE"};
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (pref.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        // The flag's key is the agreement's last-update text, so changing that text makes a fresh
        // key that reads false and shows the dialog again.
        final String agreementKey = getString(R.string.license_agreement_LastUpdate);
        if (pref.getBoolean(agreementKey, false)) {
            register();
        } else {
            // Not cancelable: back and outside taps can't dismiss it, so only the two buttons
            // leave.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.license_agreement_Text))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pref.edit().putBoolean(agreementKey, true).apply();
                            register();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining closes the screen without registering; the flag stays
                            // false, so the dialog returns on the next launch.
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * Registers off the main thread, as MessagingService does, then opens Main. When the server
     * can't be reached, the stored settings stay.
     */
    private void register() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> data = new HashMap<>();
                // Before the first successful answer these are 0 and the empty string.
                data.put("DeviceNo", String.valueOf(pref.getLong("DeviceNo", 0)));
                data.put("DeviceHash", pref.getString("DeviceHash", ""));
                data.put("Locale", Locale.getDefault().toString());
                data.put("Time", String.valueOf(System.currentTimeMillis() / 1000));
                data.put("TimeZone", AppUtils.getTimeZoneId());
                data.put("Token", AppUtils.getToken(Splash.this));
                data.put("UserID", AppUtils.getUserId(Splash.this));
                String response = new HttpHelper().sendRequest(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/register.php", data, null, null);
                if (response.equals("error"))
                    response = new HttpHelper().sendRequest(getString(R.string.app_server) + getString(R.string.app_version) + "/register.php", data, null, null);
                try {
                    JSONObject settings = new JSONObject(response);
                    SharedPreferences.Editor editor = pref.edit();
                    // getLong throws when DeviceNo is absent or not a number, which jumps to the
                    // catch before commit, so none of the answer is kept.
                    editor.putLong("DeviceNo", settings.getLong("DeviceNo"));
                    for (String key : STRING_SETTINGS)
                        if (settings.has(key))
                            editor.putString(key, settings.getString(key));
                    for (String key : BOOLEAN_SETTINGS)
                        if (settings.has(key))
                            editor.putBoolean(key, settings.getBoolean(key));
                    if (settings.has("AdsCount"))
                        editor.putInt("AdsCount", settings.getInt("AdsCount"));
                    // commit writes synchronously on this worker thread, so the new settings are
                    // saved before Main is started below.
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(Splash.this, Main.class));
                        // Finishing keeps Splash off the back stack.
                        finish();
                    }
                });
            }
        }).start();
    }
}
