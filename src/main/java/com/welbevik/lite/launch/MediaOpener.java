/*
 * Turns a media entry's twelve fields into a playable address and hands them to the caller's
 * Handler.Callback as a Message whose Bundle carries the same twelve keys. openType picks the
 * route. "direct" passes the fields on unchanged. "pattern", "staticpattern" and "graphm3u8" fetch
 * mediaUrl and pull a link out of the page. "callback" and "jsonitem" obtain a new JSON entry and
 * feed it back into open. Each fetching route shows a spinner, does the network work on a new
 * thread, then uses runOnUiThread to dismiss the spinner and either deliver the message or show a
 * toast.
 */
package com.welbevik.lite.launch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.welbevik.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state beyond the resolver, so one instance can serve repeated calls and the nested
 * calls that the callback and jsonitem routes make on the same instance.
 */
public class MediaOpener {

    /**
     * All worker threads started by this instance share this one resolver, so concurrent open
     * calls reach it from several threads at once.
     */
    private LinkResolver resolver = new LinkResolver();

    /**
     * Must run where dialogs and toasts can be created, normally the UI thread, because the
     * default branch and the spinners are created before any thread switch. For "direct" the
     * callback runs before open returns. For every other type it runs later on the UI thread, and
     * only on success. A null openType throws, as any switch on a null String does.
     */
    public void open(final Activity activity,
                     final String mediaNo, final String mediaName, final String mediaUrl, final String mediaType,
                     final String playerType, final String playerControl, final String openType,
                     final String patternText, final String staticText, final String linkIndex, final String headers, final String userAgent,
                     final Handler.Callback callback){

        // Labels are matched exactly and case-sensitively, so a value such as "Direct" falls to
        // the default toast.
        switch (openType){
            default:

                // Although it is written first, the default label only catches values that match
                // none of the cases below.
                Toast.makeText(activity, activity.getString(R.string.opentype_IncompatibleContent), Toast.LENGTH_SHORT).show();
                break;

            case "direct":

                // These keys are the same names read from the JSON entry in the callback and
                // jsonitem branches, so the receiver sees one set of field names whichever route
                // produced the message.
                Bundle bundle = new Bundle();
                bundle.putString("MediaNo", mediaNo);
                bundle.putString("MediaName", mediaName);
                bundle.putString("MediaUrl", mediaUrl);
                bundle.putString("MediaType", mediaType);
                bundle.putString("PlayerType", playerType);
                bundle.putString("PlayerControl", playerControl);
                bundle.putString("OpenType", openType);
                bundle.putString("PatternText", patternText);
                bundle.putString("StaticText", staticText);
                bundle.putString("LinkIndex", linkIndex);
                bundle.putString("Headers", headers);
                bundle.putString("UserAgent", userAgent);

                // handleMessage is called directly rather than posted to a Handler, so the
                // callback runs synchronously and its boolean result is ignored.
                Message message = new Message();
                message.setData(bundle);
                callback.handleMessage(message);

                break;

            case "staticpattern":

                // The indeterminate spinner stays up until the worker's UI runnable dismisses it,
                // which happens first on every outcome.
                final ProgressDialog staticpatternDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                staticpatternDialog.show();

                Runnable staticpatternRunnable = new Runnable() {
                    public void run() {

                        // The request runs synchronously on this worker thread, with null in place
                        // of the parameter map that the callback branch uses. Its result goes
                        // straight to resolvePattern without being checked.
                        String data = new HttpHelper().sendRequest(mediaUrl, null, headers, userAgent);
                        // The resolver's result is read as a plain string in which "", "error" and
                        // "notfound" are failure markers. Anything else is taken as the matched
                        // text.
                        final String response = resolver.resolvePattern(data, patternText, linkIndex);

                        // The spinner, the toasts and the callback all touch UI objects, so the
                        // outcome is handled on the UI thread rather than on the worker.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                staticpatternDialog.dismiss();

                                // An empty string and "error" both end in the generic error toast
                                // below, while "notfound" gets its own message.
                                if (!response.equals("") && !response.equals("error") && !response.equals("notfound")) {

                                    // The matched part is appended to the static prefix
                                    Bundle bundle = new Bundle();
                                    bundle.putString("MediaNo", mediaNo);
                                    bundle.putString("MediaName", mediaName);
                                    // For staticText "abc/" and a match "x1", the delivered
                                    // MediaUrl is "abc/x1". The other eleven fields, OpenType
                                    // included, go on unchanged.
                                    bundle.putString("MediaUrl", staticText + response);
                                    bundle.putString("MediaType", mediaType);
                                    bundle.putString("PlayerType", playerType);
                                    bundle.putString("PlayerControl", playerControl);
                                    bundle.putString("OpenType", openType);
                                    bundle.putString("PatternText", patternText);
                                    bundle.putString("StaticText", staticText);
                                    bundle.putString("LinkIndex", linkIndex);
                                    bundle.putString("Headers", headers);
                                    bundle.putString("UserAgent", userAgent);

                                    Message message = new Message();
                                    message.setData(bundle);
                                    callback.handleMessage(message);

                                } else {

                                    // The toasts use LENGTH_LONG so the failure reason stays
                                    // visible after the spinner disappears.
                                    if (response.equals("notfound")) {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                    }

                                }

                            }
                        });
                    }
                };

                // The thread is started and not kept, so open returns at once and the result
                // arrives later through runOnUiThread.
                Thread staticpatternThread = new Thread(staticpatternRunnable);
                staticpatternThread.start();

                break;

            case "graphm3u8":

                final ProgressDialog graphm3u8Dialog = ProgressDialog.show(activity,"",activity.getString(R.string.opentype_Connecting),true);
                graphm3u8Dialog.show();

                Runnable graphm3u8Runnable = new Runnable(){
                    public void run(){

                        String data = new HttpHelper().sendRequest(mediaUrl, null, headers, userAgent);
                        // resolveLinks receives the whole page. Any result other than a marker is
                        // parsed below as a JSON array of link strings, and a result that fails to
                        // parse only reaches printStackTrace in the outer catch, with no toast.
                        final String response = resolver.resolveLinks(data);

                        activity.runOnUiThread(new Runnable(){
                            public void run() {

                                graphm3u8Dialog.dismiss();

                                if (!response.equals("") && !response.equals("error") && !response.equals("notfound")) {

                                    try {

                                        final JSONArray array = new JSONArray(response);

                                        // Several links and no preset index: let the user choose
                                        if (array.length() > 1 && linkIndex.equals("")) {

                                            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

                                            dialog.setTitle(mediaName);

                                            List<String> list = new ArrayList<String>();
                                            // Labels count from 1 while the click index counts
                                            // from 0, so picking "Link 2" reads
                                            // array.getString(1).
                                            for (int i = 1; i <= array.length(); i++) {
                                                list.add("Link " + i);
                                            }
                                            CharSequence[] items = list.toArray(new CharSequence[list.size()]);

                                            // The listener captures the final array and the
                                            // original fields. It fires on a later click, after
                                            // this UI runnable has returned, and a dismissed
                                            // dialog delivers nothing.
                                            dialog.setItems(items,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int index) {

                                                            try {

                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("MediaNo", mediaNo);
                                                                bundle.putString("MediaName", mediaName);
                                                                bundle.putString("MediaUrl", array.getString(index));
                                                                bundle.putString("MediaType", mediaType);
                                                                bundle.putString("PlayerType", playerType);
                                                                bundle.putString("PlayerControl", playerControl);
                                                                bundle.putString("OpenType", openType);
                                                                bundle.putString("PatternText", patternText);
                                                                bundle.putString("StaticText", staticText);
                                                                bundle.putString("LinkIndex", linkIndex);
                                                                bundle.putString("Headers", headers);
                                                                bundle.putString("UserAgent", userAgent);

                                                                Message message = new Message();
                                                                message.setData(bundle);
                                                                callback.handleMessage(message);

                                                            } catch (Exception e) {

                                                                e.printStackTrace();

                                                            }

                                                        }
                                                    }
                                            );

                                            dialog.show();

                                        } else {

                                            // Starts at the first link. With three links, "last"
                                            // gives 2 and "1" gives 1. "5" fails the length check
                                            // and keeps 0. A non-numeric value such as "x" also
                                            // keeps 0, because Integer.valueOf throws into the
                                            // empty catch. An empty linkIndex with a single link
                                            // reaches here too and keeps 0.
                                            int index = 0;

                                            try {

                                                if (linkIndex.equals("last")) {
                                                    index = array.length() - 1;
                                                } else {
                                                    int i = Integer.valueOf(linkIndex);
                                                    if (i < array.length()) {
                                                        index = i;
                                                    }
                                                }

                                            } catch (Exception e) {
                                            }

                                            // An empty array makes getString(0) throw, so nothing
                                            // is delivered and the error is only logged.
                                            try {

                                                Bundle bundle = new Bundle();
                                                bundle.putString("MediaNo", mediaNo);
                                                bundle.putString("MediaName", mediaName);
                                                bundle.putString("MediaUrl", array.getString(index));
                                                bundle.putString("MediaType", mediaType);
                                                bundle.putString("PlayerType", playerType);
                                                bundle.putString("PlayerControl", playerControl);
                                                bundle.putString("OpenType", openType);
                                                bundle.putString("PatternText", patternText);
                                                bundle.putString("StaticText", staticText);
                                                bundle.putString("LinkIndex", linkIndex);
                                                bundle.putString("Headers", headers);
                                                bundle.putString("UserAgent", userAgent);

                                                Message message = new Message();
                                                message.setData(bundle);
                                                callback.handleMessage(message);

                                            } catch (Exception e) {

                                                e.printStackTrace();

                                            }

                                        }

                                    } catch (Exception e) {

                                        e.printStackTrace();

                                    }

                                } else if (response.equals("notfound")){

                                    Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_LONG).show();

                                } else {

                                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();

                                }

                            }
                        });

                    }
                };

                Thread graphm3u8Thread = new Thread(graphm3u8Runnable);
                graphm3u8Thread.start();

                break;

            case "pattern":

                final ProgressDialog patternDialog = ProgressDialog.show(activity,"",activity.getString(R.string.opentype_Connecting),true);
                patternDialog.show();

                Runnable patternRunnable = new Runnable(){
                    public void run(){

                        // Fetches and resolves exactly as staticpattern does. The difference is
                        // that the match itself becomes MediaUrl, with no prefix.
                        String data = new HttpHelper().sendRequest(mediaUrl, null, headers, userAgent);
                        final String response = resolver.resolvePattern(data, patternText, linkIndex);

                        activity.runOnUiThread(new Runnable(){
                            public void run() {

                                patternDialog.dismiss();

                                if (!response.equals("") && !response.equals("error") && !response.equals("notfound")) {

                                    Bundle bundle = new Bundle();
                                    bundle.putString("MediaNo", mediaNo);
                                    bundle.putString("MediaName", mediaName);
                                    // The matched text replaces mediaUrl, while OpenType stays
                                    // "pattern" in the delivered Bundle.
                                    bundle.putString("MediaUrl", response);
                                    bundle.putString("MediaType", mediaType);
                                    bundle.putString("PlayerType", playerType);
                                    bundle.putString("PlayerControl", playerControl);
                                    bundle.putString("OpenType", openType);
                                    bundle.putString("PatternText", patternText);
                                    bundle.putString("StaticText", staticText);
                                    bundle.putString("LinkIndex", linkIndex);
                                    bundle.putString("Headers", headers);
                                    bundle.putString("UserAgent", userAgent);

                                    Message message = new Message();
                                    message.setData(bundle);
                                    callback.handleMessage(message);

                                } else {

                                    if (response.equals("notfound")) {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Notfound), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                    }

                                }

                            }
                        });

                    }
                };

                Thread patternThread = new Thread(patternRunnable);
                patternThread.start();

                break;

            case "callback":

                final ProgressDialog callbackDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                callbackDialog.show();

                Runnable callbackRunnable = new Runnable(){
                    public void run() {

                        // Both requests run in sequence on this worker. The first result is not
                        // checked, so a failed fetch is still posted onward as whatever string
                        // sendRequest returned.
                        String data = new HttpHelper().sendRequest(mediaUrl, null, headers, userAgent);

                        // The fetched page is posted to the callback URL, which answers with a media item
                        Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("source", data);

                        // Here staticText is used as the callback address rather than as a URL
                        // prefix.
                        final String response = new HttpHelper().sendRequest(staticText, parameters, headers, userAgent);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                callbackDialog.dismiss();

                                // Unlike the pattern branches, "notfound" gets no special handling
                                // here. Any other non-empty, non-"error" reply is parsed as JSON,
                                // and a parse failure ends in the catch's error toast.
                                if (!response.equals("") && !response.equals("error")) {

                                    try {

                                        JSONObject object = new JSONObject(response);

                                        // All twelve keys must be present, because
                                        // JSONObject.getString throws on a missing key. The
                                        // reply's own OpenType decides the next step, so a reply
                                        // of type "callback" or "jsonitem" starts another fetch,
                                        // and the original callback receives only the final
                                        // message.
                                        open(activity, object.getString("MediaNo"), object.getString("MediaName"), object.getString("MediaUrl"), object.getString("MediaType"),
                                                object.getString("PlayerType"), object.getString("PlayerControl"), object.getString("OpenType"),
                                                object.getString("PatternText"), object.getString("StaticText"), object.getString("LinkIndex"), object.getString("Headers"), object.getString("UserAgent"), callback);

                                    } catch (Exception ex) {

                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();

                                    }

                                } else {

                                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();

                                }

                            }
                        });

                    }
                };

                Thread callbackThread = new Thread(callbackRunnable);
                callbackThread.start();

                break;

            case "jsonitem":

                final ProgressDialog jsonitemDialog = ProgressDialog.show(activity,"",activity.getString(R.string.opentype_Connecting),true);
                jsonitemDialog.show();

                Runnable jsonitemRunnable = new Runnable(){
                    public void run() {

                        // The fetched body itself must be the JSON entry. It is final so the UI
                        // runnable can read it.
                        final String data = new HttpHelper().sendRequest(mediaUrl, null, headers, userAgent);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                jsonitemDialog.dismiss();

                                // No resolver step applies here, so the raw body is checked only
                                // against "" and "error" before parsing.
                                if (!data.equals("") && !data.equals("error")) {

                                    try {

                                        JSONObject object = new JSONObject(data);

                                        // Re-enters open on the UI thread with the fetched entry,
                                        // so its OpenType may again be any handled type.
                                        open(activity, object.getString("MediaNo"), object.getString("MediaName"), object.getString("MediaUrl"), object.getString("MediaType"),
                                                object.getString("PlayerType"), object.getString("PlayerControl"), object.getString("OpenType"),
                                                object.getString("PatternText"), object.getString("StaticText"), object.getString("LinkIndex"), object.getString("Headers"), object.getString("UserAgent"), callback);

                                    } catch (Exception ex) {

                                        Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();

                                    }

                                } else {

                                    Toast.makeText(activity, activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();

                                }

                            }
                        });

                    }
                };

                Thread jsonitemThread = new Thread(jsonitemRunnable);
                jsonitemThread.start();

                break;
        }

    }

}
