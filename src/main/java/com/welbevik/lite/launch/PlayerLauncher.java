/*
 * Starts playback of an already resolved media item in the place named by playerType. The choices
 * are the full-screen player activity, or an external launcher when a stored flag asks for it; the
 * background or popup player service; the web player activity; whatever app handles the link; or a
 * named installed app. Fields travel as Intent extras, except for the popup service, which
 * receives them through the "DB" shared preferences. Each service is stopped first and started
 * with the new item 500 ms later, only if it no longer runs. applaunch checks that the package is
 * installed, then re-enters launch as openbrowser.
 */
package com.welbevik.lite.launch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.welbevik.lite.R;
import com.welbevik.lite.playertype.BackgroundPlayer;
import com.welbevik.lite.playertype.MainPlayer;
import com.welbevik.lite.playertype.PopupPlayer;
import com.welbevik.lite.playertype.WebPlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless, so every entry goes through the static launch method.
 */
public class PlayerLauncher {

    /**
     * Call on a thread with a Looper, usually the UI thread, because new Handler() binds to the
     * calling thread's Looper and toasts and dialogs are created directly. A playerType matching
     * no label does nothing, and a null one throws. The applaunch dialog uses AlertDialog.Builder,
     * which needs an Activity context to show.
     */
    public static void launch(final Context context, String playerType, String playerControl, final String mediaNo, final String mediaName,
                              final String mediaUrl, final String mediaType, final String headers, final String userAgent) {

        switch (playerType) {

            // These four labels share one route, so entries stored with any of them open the same
            // player.
            case "vitamioplayer":
            case "mediaplayer":
            case "defaultplayer":
            case "mainplayer":

                SharedPreferences db = context.getSharedPreferences("DB", Context.MODE_PRIVATE);

                // The flag is read on every call, so changing UseMXPlayer applies to the next
                // launch. With it on, only the URL, headers and user agent reach MxPlayerLauncher,
                // and the other fields are dropped.
                if(db.getBoolean("UseMXPlayer", false)){

                    MxPlayerLauncher.launch(context, mediaUrl, headers, userAgent);

                } else {

                    // The activity gets seven of the fields. Player type and open type are not
                    // passed on.
                    Intent intent = new Intent(context, MainPlayer.class);
                    intent.putExtra("MediaNo", mediaNo);
                    intent.putExtra("MediaName", mediaName);
                    intent.putExtra("MediaUrl", mediaUrl);
                    intent.putExtra("MediaType", mediaType);
                    intent.putExtra("PlayerControl", playerControl);
                    intent.putExtra("Headers", headers);
                    intent.putExtra("UserAgent", userAgent);
                    context.startActivity(intent);

                }

                break;

            case "vitamioserviceplayer":
            case "backgroundplayer":
            case "defaultserviceplayer":

                context.stopService(new Intent(context, BackgroundPlayer.class));

                // Give the stopped service time to shut down before starting it again
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // If the service still reports running after the delay, this request
                        // starts nothing.
                        boolean serviceRunning = AppUtils.isServiceRunning(context, BackgroundPlayer.class);

                        if(!serviceRunning){

                            Intent serIntent = new Intent(context, BackgroundPlayer.class);
                            serIntent.putExtra("MediaNo", mediaNo);
                            serIntent.putExtra("MediaName", mediaName);
                            serIntent.putExtra("MediaUrl", mediaUrl);
                            serIntent.putExtra("MediaType", mediaType);
                            serIntent.putExtra("PlayerControl", playerControl);
                            serIntent.putExtra("Headers", headers);
                            serIntent.putExtra("UserAgent", userAgent);
                            // AutoStart and HeadSet are put as the strings "true" and "false", so
                            // they arrive as String extras rather than booleans.
                            serIntent.putExtra("AutoStart", "true");
                            serIntent.putExtra("HeadSet", "false");

                            MediaHelper.startServiceCompat(context, serIntent);

                        }

                    }
                }, 500);

                break;

            case "webplayer":

                Intent webIntent = new Intent(context, WebPlayer.class);
                webIntent.putExtra("MediaNo", mediaNo);
                webIntent.putExtra("MediaName", mediaName);
                webIntent.putExtra("MediaUrl", mediaUrl);
                webIntent.putExtra("MediaType", mediaType);
                webIntent.putExtra("PlayerControl", playerControl);
                webIntent.putExtra("Headers", headers);
                webIntent.putExtra("UserAgent", userAgent);
                context.startActivity(webIntent);

                break;

            case "popupplayer":

                // Follows the same stop, wait and check sequence as the background service, with
                // the same 500 ms delay.
                context.stopService(new Intent(context, PopupPlayer.class));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        boolean serviceRunning = AppUtils.isServiceRunning(context, PopupPlayer.class);

                        if(!serviceRunning){

                            boolean permGranted = true;

                            // From API 23 (M) on, drawing over other apps needs the overlay
                            // permission. On older versions permGranted stays true and the check
                            // is skipped.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {

                                // The "package:" URI opens the overlay settings page for this app
                                // alone.
                                final Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));

                                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        try {

                                            context.startActivity(permissionIntent);

                                        } catch (Exception e) {

                                            e.printStackTrace();

                                        }

                                    }
                                };

                                // The OK button only opens settings. Nothing is started in this
                                // pass, so playback must be started again after the permission is
                                // granted.
                                AppUtils.showDialog(context, context.getString(R.string.standoutplayer_Permission_Title), context.getString(R.string.standoutplayer_Permission_Message), context.getString(android.R.string.ok), ok, context.getString(android.R.string.cancel), null);

                                permGranted = false;
                            }

                            if(permGranted){

                                // The toast appears before the commit result is known, so it also
                                // shows when the service is not started.
                                Toast.makeText(context, context.getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();

                                // The popup service reads its media from the preferences
                                SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("PopupPlayer_MediaNo", mediaNo);
                                editor.putString("PopupPlayer_MediaName", mediaName);
                                editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                                editor.putString("PopupPlayer_MediaType", mediaType);
                                editor.putString("PopupPlayer_PlayerControl", playerControl);
                                editor.putString("PopupPlayer_Headers", headers);
                                editor.putString("PopupPlayer_UserAgent", userAgent);

                                // commit writes synchronously and returns whether the write
                                // succeeded, so the service starts only once all seven keys are
                                // stored. A failed commit starts nothing.
                                if(editor.commit()){

                                    // The intent carries no extras, so every field must travel
                                    // through the PopupPlayer_ keys above.
                                    Intent serIntent = new Intent(context, PopupPlayer.class);

                                    MediaHelper.startServiceCompat(context, serIntent);

                                }

                            }

                        }

                    }
                }, 500);

                break;

            case "openbrowser":

                Pattern browserPattern = Pattern.compile("(.*?)://(.*?)$");
                Matcher browserMatch = browserPattern.matcher(mediaUrl);

                if(browserMatch.find()){

                    try {

                        // If no installed app handles the URI, startActivity throws and the catch
                        // tries the web player instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(mediaUrl));
                        context.startActivity(intent);

                    } catch (Exception e) {

                        // No app handles the link: fall back to the web player where possible
                        Pattern appPattern = Pattern.compile("(.*?)://(.*?)[/|-](.*?)$");
                        Matcher appMatch = appPattern.matcher(mediaUrl);

                        if(appMatch.find()){

                            // Schemes starting with "http" open the original URL unchanged in the
                            // web player.
                            if(appMatch.groupCount()>1 && appMatch.group(1).startsWith("http")){

                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", mediaUrl);
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);

                            } else if(appMatch.groupCount()==3 && appMatch.group(1).equals("fb") && !appMatch.group(3).equals("")){

                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", "https://www.facebook.com/" + appMatch.group(3));
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);

                            } else if(appMatch.groupCount()==3 && appMatch.group(1).equals("vnd.youtube") && !appMatch.group(3).equals("")) {

                                Intent intent = new Intent(context, WebPlayer.class);
                                intent.putExtra("MediaNo", mediaNo);
                                intent.putExtra("MediaName", mediaName);
                                intent.putExtra("MediaUrl", "https://www.youtube.com/watch?v=" + appMatch.group(3));
                                intent.putExtra("MediaType", mediaType);
                                intent.putExtra("PlayerControl", playerControl);
                                intent.putExtra("Headers", headers);
                                intent.putExtra("UserAgent", userAgent);
                                context.startActivity(intent);

                            } else {
                                Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                        }

                    }

                } else {
                    Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                }

                break;

            case "applaunch":

                // Media url has the form "<package>#<link>"
                Pattern appPattern = Pattern.compile("(.*?)#(.*?)$");
                Matcher appMatch = appPattern.matcher(mediaUrl);

                if(appMatch.find()){

                    PackageManager packageManager = context.getPackageManager();
                    // Group 1 stops at the first '#', so for "a.b#c#d" the package is "a.b" and
                    // the link passed on is "c#d".
                    final String packageName = appMatch.group(1);

                    try {

                        // getPackageInfo throws when the package is not installed, which leads to
                        // the install prompt in the catch. Its return value is not used.
                        packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);

                        // Re-enters launch as openbrowser, so the link after '#' gets the same
                        // view-intent handling and web player fallback.
                        launch(context, "openbrowser", playerControl, mediaNo, mediaName, appMatch.group(2), mediaType, headers, userAgent);

                    } catch (Exception e) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setTitle(R.string.playertypes_app_Notinstalled)
                                .setMessage(R.string.playertypes_app_Message)
                                .setPositiveButton(R.string.playertypes_app_Install, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Opens the store page for the missing package in whatever
                                        // app handles that web address.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));

                                    }
                                })
                                .setNegativeButton(R.string.playertypes_app_NotNow, null);
                        dialog.show();

                    }

                } else {
                    // Without a '#' the URL names no package, so it gets the incompatible-content
                    // toast.
                    Toast.makeText(context, context.getString(R.string.playertypes_IncompatibleContent), Toast.LENGTH_SHORT).show();
                }

                break;

        }

    }

}
