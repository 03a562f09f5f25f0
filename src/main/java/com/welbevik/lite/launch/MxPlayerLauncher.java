package com.welbevik.lite.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.welbevik.lite.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Opens a stream in the external MX Player app with its user agent and request headers.
 */
public class MxPlayerLauncher {
    private static final String PACKAGE = "com.mxtech.videoplayer.ad";

    public static void launch(Context context, String url, String headers, String userAgent) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        intent.setPackage(PACKAGE);
        // MX Player takes the request headers as one array of names and values.
        List<String> headerList = new ArrayList<>();
        if (userAgent != null && !userAgent.equals("")) {
            headerList.add("User-Agent");
            headerList.add(userAgent);
        }
        try {
            JSONObject headersObject = new JSONObject(headers);
            Iterator<String> names = headersObject.keys();
            while (names.hasNext()) {
                String name = names.next();
                headerList.add(name);
                headerList.add(headersObject.get(name).toString());
            }
        } catch (Exception e) {
            // No headers JSON: only the user agent is sent.
        }
        intent.putExtra("headers", headerList.toArray(new String[0]));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.playertypes_app_Notinstalled), Toast.LENGTH_LONG).show();
        }
    }
}
