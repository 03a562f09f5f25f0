/*
 * Settings screen that toggles a dark theme, keeps an ads-personalization checkbox in step with
 * Google's consent SDK, and lets the user wipe their data on the server and on the device.
 * onCreate loads device values and one editor from the "DB" preferences and applies the theme
 * before inflating. When a publisher id is available, it wires the clear-data button and asks
 * ConsentInformation for an update, whose callback shows or hides the consent controls. Both the
 * theme switch and a successful wipe relaunch Splash in a fresh task, so the app restarts with the
 * new state. The single prefsEditor is shared by the theme listener and the wipe thread.
 */
package com.welbevik.lite.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.welbevik.lite.R;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.HttpHelper;
import com.welbevik.lite.launch.MediaHelper;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity {
    /**
     * Created once in onCreate; clear() on it removes every key in "DB", including the theme flag
     * and the device values.
     */
    private SharedPreferences.Editor prefsEditor;
    private long deviceNo;
    private String deviceHash;
    /**
     * Stays null when the publisher id is empty, which is why the wipe thread checks it before
     * resetting consent.
     */
    private ConsentInformation consentInfo;
    private CheckBox personalizeCheckBox;
    /**
     * Assigned only inside the publisher-id branch; the consent callback decides its visibility.
     */
    private Button clearDataButton;
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        SharedPreferences pref = getSharedPreferences("DB", Context.MODE_PRIVATE);
        prefsEditor = pref.edit();
        deviceNo = pref.getLong("DeviceNo", 0);
        deviceHash = pref.getString("DeviceHash", "");
        // Set before setContentView so the inflated views take the dark style.
        if (pref.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_settings);
        AppUtils.setFullScreenWindow(true, getWindow());
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A stored value takes precedence over the resource default; an empty result skips all
        // consent and clear-data wiring, leaving those views as the layout defines them.
        String publisherID = pref.getString("AdMobPublisherId", getString(R.string.admob_publisherid));
        if (!publisherID.equals("")) {
            // requestConsentInfoUpdate takes an array of ids, so the single id is wrapped in one.
            final String[] publisherIds = { publisherID };
            clearDataButton = findViewById(R.id.ClearUserData);
            clearDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wipe runs only from this listener, which is passed as the yes action of
                    // the dialog below; the no action gets no listener.
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The server call is moved off the main thread; on any reply other
                            // than "ok", the local preferences stay as they are.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String,String> params = new HashMap<>();
                                    params.put("DeviceNo", String.valueOf(deviceNo));
                                    params.put("DeviceHash", deviceHash);
                                    params.put("Token", AppUtils.getToken(Settings.this));
                                    params.put("UserID", AppUtils.getUserId(Settings.this));
                                    String result = new HttpHelper().sendRequest(getString(R.string.app_server_ssl)+ getString(R.string.app_version) +"/cleardata.php", params, null, null);
                                    if (result.equals("ok")) {
                                        // commit writes synchronously and reports success, so the
                                        // restart happens only after the local data has actually
                                        // been removed.
                                        if(prefsEditor.clear().commit()) {
                                            if (consentInfo != null)
                                                consentInfo.setConsentStatus(ConsentStatus.UNKNOWN);
                                            Intent i = new Intent(Settings.this, Splash.class);
                                            // NEW_TASK with CLEAR_TASK removes every activity in
                                            // the current task, so the app starts again from
                                            // Splash with no old screens behind it.
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(i);
                                        }
                                    }
                                }
                            }).start();
                        }
                    };
                    AppUtils.showDialog(Settings.this, getString(R.string.app_name), getString(R.string.settings_ClearUserData_Message), getString(android.R.string.yes), onClickListener, getString(android.R.string.no), null);
                }
            });
            personalizeCheckBox = findViewById(R.id.PersonalizeAds);
            consentInfo = ConsentInformation.getInstance(this);
            consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Both controls show only in the EEA (or where unknown) and when the status is
                    // known. Otherwise they are hidden. A failed update leaves them as the layout
                    // sets them.
                    if (consentInfo.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN) {
                        switch (consentStatus) {
                            case UNKNOWN:
                                break;
                            case PERSONALIZED:
                                personalizeCheckBox.setChecked(true);
                                break;
                            case NON_PERSONALIZED:
                                personalizeCheckBox.setChecked(false);
                                break;
                        }
                        // Visibility is set only here, after a known status, so the checkbox never
                        // appears before its checked state matches the stored consent.
                        clearDataButton.setVisibility(View.VISIBLE);
                        personalizeCheckBox.setVisibility(View.VISIBLE);
                        personalizeCheckBox.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (!isFinishing()) {
                                    // A CheckBox flips its own state when tapped, so when
                                    // providers are null the tap changes only the box, not the
                                    // stored consent.
                                    List<AdProvider> adProviders = consentInfo.getAdProviders();
                                    if (adProviders != null) {
                                        MediaHelper.showConsentForm(Settings.this, adProviders, consentInfo, new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message msg) {
                                                // The checkbox is synced to the stored status
                                                // after the form closes, not to the tap, because
                                                // the user may dismiss the form without a change.
                                                switch (consentInfo.getConsentStatus()) {
                                                    case PERSONALIZED:
                                                        personalizeCheckBox.setChecked(true);
                                                        break;
                                                    case NON_PERSONALIZED:
                                                        personalizeCheckBox.setChecked(false);
                                                        break;
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        clearDataButton.setVisibility(View.GONE);
                        personalizeCheckBox.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String s) {
                }
            });
        }
        final CheckBox useTheme = findViewById(R.id.UseDarkTheme);
        // The saved value is applied before the listener is attached, so loading it does not
        // trigger a restart.
        useTheme.setChecked(pref.getBoolean("UseDarkTheme", false));
        useTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefsEditor.putBoolean("UseDarkTheme", isChecked);
                // apply writes to disk later, but the in-memory preferences already hold the new
                // value when Splash reads the same "DB" file in this process.
                prefsEditor.apply();
                // Restarting from Splash in a cleared task recreates every screen, and each picks
                // up the theme in its own onCreate.
                Intent i = new Intent(Settings.this, Splash.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home behaves like back, which here only finishes the screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
