/*
 * Sends a playback status report for one media item to the address stored under ReportServerUrl in
 * the "DB" preferences. It sends nothing when that address is empty or AppUtils reports no
 * network. The request runs on a new thread, and the reply is ignored.
 */
package com.welbevik.lite.launch;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ReportSender {

    public static void sendReport(final Context context, final long deviceNo, final String deviceHash, final String userId, final String mediaNo, final String status, final String message) {

        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        final String reportServerUrl = prefs.getString("ReportServerUrl", "");

        if (!reportServerUrl.equals("") && AppUtils.isNetworkAvailable(context)) {

            Thread thread = new Thread(new Runnable() {
                public void run() {

                    Map<String, String> values = new HashMap<String, String>();
                    values.put("DeviceNo", String.valueOf(deviceNo));
                    values.put("DeviceHash", deviceHash);
                    values.put("UserID", userId);

                    // Media number, status and message are URL-encoded into the query string so
                    // characters such as '&' cannot split it. The device fields go in the
                    // parameter map.
                    new HttpHelper().sendRequest(reportServerUrl + "?mediano=" + Uri.encode(mediaNo) + "&status=" + Uri.encode(status) + "&message=" + Uri.encode(message), values, null, null);

                }
            });

            thread.start();

        }

    }

}
