/*
 * Shows a contact form that sends an email address and message to the server, together with the
 * device number, device hash, token and user id, and reports the outcome with toasts. onCreate
 * reads the theme flag and device values from the "DB" preferences, builds the screen and then
 * looks up the two fields through Init. Send checks its inputs, posts from a worker thread and
 * returns to the UI thread to show the result. A reply of "ok" closes the screen, and the back key
 * and the action bar's home item both just finish it.
 */
package com.welbevik.lite.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welbevik.lite.R;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.launch.HttpHelper;

import java.util.HashMap;

public class Contact extends AppCompatActivity {
    private SharedPreferences pref;
    /**
     * Read once in onCreate and sent with every message; they are 0 and an empty string when the
     * preferences never stored them.
     */
    private long deviceNo;
    private String deviceHash;
    private EditText emailField;
    private EditText messageField;
    /**
     * Must run after setContentView, since findViewById searches the inflated layout; onCreate
     * calls it last for that reason.
     */
    private void Init() {
        emailField = findViewById(R.id.edt_EmailAdress);
        messageField = findViewById(R.id.edt_Message);
    }
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The theme must be set before setContentView, because views take their style when they
        // are inflated.
        pref = getSharedPreferences("DB", Context.MODE_PRIVATE);
        if (pref.getBoolean("UseDarkTheme", false)) {
            setTheme(R.style.BlackTheme);
        }
        setContentView(R.layout.activity_contact);
        AppUtils.setFullScreenWindow(true, getWindow());
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        deviceNo = pref.getLong("DeviceNo", 0);
        deviceHash = pref.getString("DeviceHash", "");
        Init();
    }
    public void Send(View view) {
        // The checks run in the order network, email, message, and only the first failure shows a
        // toast, so nothing is sent unless all three pass.
        if (AppUtils.isNetworkAvailable(this)) {
            // The text is trimmed first, so an email field holding only spaces counts as empty.
            if (emailField.getText().toString().trim().equals("")) {
                Toast.makeText(this, getString(R.string.contact_email_Notfound),Toast.LENGTH_LONG).show();
            } else if (messageField.getText().toString().trim().equals("")) {
                Toast.makeText(this, getString(R.string.contact_message_Notfound),Toast.LENGTH_LONG).show();
            } else {
                // The request runs on a new thread because Android refuses network calls on the
                // main thread; the fields are read again inside it, so the values sent are those
                // present when the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String,String> params = new HashMap<>();
                        params.put("DeviceNo", String.valueOf(deviceNo));
                        params.put("DeviceHash", deviceHash);
                        params.put("Token", AppUtils.getToken(Contact.this));
                        params.put("UserID", AppUtils.getUserId(Contact.this));
                        params.put("Email", emailField.getText().toString().trim());
                        params.put("Message", messageField.getText().toString().trim());
                        final String result = new HttpHelper().sendRequest(getString(R.string.app_server_ssl)+ getString(R.string.app_version) +"/mesajbirak.php", params, null, null);
                        // Toasts and finish are posted back through runOnUiThread because the
                        // worker thread must not touch views.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the exact reply "ok" counts as success; any other reply
                                // leaves the form open with its text, so the user can try again.
                                if (result.equals("ok")) {
                                    Toast.makeText(Contact.this, getString(R.string.contact_send_Successful),Toast.LENGTH_LONG).show();
                                    Contact.this.finish();
                                } else {
                                    Toast.makeText(Contact.this, getString(R.string.contact_send_Error),Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }).start();
            }
        } else {
            Toast.makeText(this, getString(R.string.contact_internet_connection_Error),Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home behaves like back, which here only finishes; super is still called and its
            // result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
