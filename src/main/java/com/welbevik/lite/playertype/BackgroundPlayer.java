/*
 * Plays one stream in a foreground service and reports its state through status broadcasts.
 * onStartCommand reads the media fields, broadcasts "started", posts an ongoing notification,
 * prepares an ExoPlayer through MediaHelper, starts title polling, and registers stop and
 * phone-state receivers. While it runs, a Timer fetches the stream title every 10 s on a worker
 * thread and broadcasts "playing". onDestroy releases the player, cancels the timer, unregisters
 * the receivers and broadcasts "stopped". mediaName and fullTitle are static, so
 * BackgroundControllerFragment reads them without binding.
 */
package com.welbevik.lite.playertype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.welbevik.lite.R;
import com.welbevik.lite.launch.MediaHelper;
import com.welbevik.lite.launch.StreamTitleFetcher;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundPlayer extends Service {

    /*
     *   Main Variables
     */
    private String mediaNo;
    /**
     * Static so the UI can read it; it is overwritten by each start command.
     */
    public static String mediaName = "";
    private String mediaUrl;
    private String mediaType;
    private String headers;
    private String userAgent;

    /**
     * Set to null once polling ends, either from a failed fetch or from onDestroy. The worker
     * checks for null before reporting or reposting.
     */
    private Timer titleTimer = new Timer();
    /**
     * Set by the timer thread and cleared by the worker in finally, so a fetch longer than 10 s is
     * not overlapped by the next tick.
     */
    private boolean isFetchingTitle = false;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Starts as the app name for each start and is then replaced by each polled title.
     */
    public static String fullTitle = "";

    private SimpleExoPlayer player;

    /**
     * Static record of the last phone state, so repeated broadcasts of the same state are ignored;
     * onDestroy resets it.
     */
    private static String lastPhoneState;

    /*
     *   Service onCreate
     */
    @Override public void onCreate() {
        super.onCreate();
    }

    /*
     *   Service onStartCommand
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is set up, and the service only returns.
        if (intent != null) {
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            String autoStart = intent.getStringExtra("AutoStart");
            // AutoStart is passed to MediaHelper as a string, defaulting to "false".
            if (autoStart == null)
                autoStart = "false";
            // Until the first poll finishes, listeners see the app name as the title.
            fullTitle = this.getString(R.string.app_name);
            //region Send Broadcast Started
            Intent startIntent = new Intent();
            startIntent.setAction(this.getPackageName() + ".receiver.backgroundPlayerStatus");
            startIntent.putExtra("MediaNo", mediaNo);
            startIntent.putExtra("MediaName", mediaName);
            startIntent.putExtra("FullTitle", fullTitle);
            startIntent.putExtra("Status", "started");
            this.sendBroadcast(startIntent);
            //endregion
            //region Show Notification
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this.getPackageName() + ".receiver.BackgroundPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping the notification fires the BackgroundPlayerStop broadcast, which
            // stopReceiver turns into stopService.
            notificationBuilder = new NotificationCompat.Builder(this, "BackgroundPlayer")
                    .setTicker(this.getString(R.string.playerservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(this.getString(R.string.playerservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_backgroudplayer)
                    .setAutoCancel(true)
                    .setContentIntent(stopPendingIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // Minimum importance keeps this ongoing notification quiet.
                    NotificationChannel notificationChannel = new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR stops "clear all" from removing the notification while the service is
            // in the foreground.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 1 is reused by the poller's reposts, so they update this same notification.
            startForeground(1, notification);
            //endregion
            //region Player Set Up
            AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory();
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(factory)).build();
            player.addListener(new Player.EventListener() {
                @Override public void onSeekProcessed() {
                }

                @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override public void onLoadingChanged(boolean isLoading) {
                }

                @Override public void onRepeatModeChanged(int repeatMode) {
                }

                @Override public void onPositionDiscontinuity(int reason) {
                }

                // Any playback error ends the whole service, which then broadcasts "stopped".
                @Override public void onPlayerError(ExoPlaybackException error) {
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                }

                @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }

                // At STATE_ENDED the file name guessed from the URL decides what happens. A last
                // segment of "stream.ts" or ".bin" re-prepares with auto-start "true". Something
                // like "song.mp3" stops the service.
                @Override public void onPlayerStateChanged(boolean playWhenReady, int state) {
                    if (state == Player.STATE_ENDED) {
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts"))
                            MediaHelper.preparePlayer(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        else
                            stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                    }
                }
            });
            // First prepare, honouring the AutoStart extra.
            MediaHelper.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);
            //endregion
            //region Start Title Polling
            startTitlePolling();
            //endregion
            //region Register Broadcast Receivers
            IntentFilter backgroundPlayerStopIntentFilter = new IntentFilter();
            backgroundPlayerStopIntentFilter.addAction(this.getPackageName() + ".receiver.BackgroundPlayerStop");
            this.registerReceiver(stopReceiver, backgroundPlayerStopIntentFilter);
            IntentFilter phoneStateIntentFilter = new IntentFilter();
            phoneStateIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            // Phone-state broadcasts are delivered only when the app holds the phone-state
            // permission.
            this.registerReceiver(phoneStateReceiver, phoneStateIntentFilter);
            //endregion
        }
        // The service is not recreated after the system kills it.
        return Service.START_NOT_STICKY;
    }

    /*
     *   Start Title Polling
     */
    private void startTitlePolling() {
        if (!URLUtil.isValidUrl(mediaUrl) || !URLUtil.isHttpUrl(mediaUrl) || !Patterns.WEB_URL.matcher(mediaUrl).matches())
            return;
        final StreamTitleFetcher fetcher = new StreamTitleFetcher(mediaUrl);
        // Delay 0 and period 10000 ms: the first fetch starts at once, then one starts every 10 s.
        titleTimer.schedule(new TimerTask() {
            @Override public void run() {
                // Skips a tick while the previous fetch is still running.
                if (isFetchingTitle)
                    return;
                isFetchingTitle = true;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            fetcher.connect();
                            fullTitle = fetcher.getTitle();
                            // An empty title falls back to the playerservice_Playing string.
                            if (!fullTitle.equals("")) {
                                // Takes the title's chars back as ISO-8859-1 bytes and decodes
                                // those bytes both as UTF-8 and as ISO-8859-9.
                                String fullTitleUTF8 = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                                String fullTitleLatin5 = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                                // A shorter UTF-8 result means multibyte sequences were present.
                                // For example, "Ã¼" (bytes C3 BC) becomes "ü", so UTF-8 is chosen.
                                // ASCII "abc" keeps its length and takes the Latin-5 result, which
                                // is identical.
                                if (fullTitleUTF8.length() < fullTitle.length())
                                    fullTitle = fullTitleUTF8;
                                else
                                    fullTitle = fullTitleLatin5;
                            } else
                                fullTitle = BackgroundPlayer.this.getString(R.string.playerservice_Playing);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BackgroundPlayer.this.getPackageName() + ".receiver.backgroundPlayerStatus");
                            broadcastIntent.putExtra("MediaNo", mediaNo);
                            broadcastIntent.putExtra("MediaName", mediaName);
                            broadcastIntent.putExtra("FullTitle", fullTitle);
                            broadcastIntent.putExtra("Status", "playing");
                            // onDestroy clears titleTimer, so a fetch that outlives the service
                            // reports nothing.
                            if (titleTimer != null)
                                BackgroundPlayer.this.sendBroadcast(broadcastIntent);
                        } catch (Exception | OutOfMemoryError ignored) {
                            // Any failure, including running out of memory, stops polling for
                            // good, and the last title is kept.
                            if (titleTimer != null) {
                                titleTimer.cancel();
                                titleTimer = null;
                            }
                        } finally {
                            // Runs after every attempt while polling goes on: it resets the content
                            // text and reposts the foreground notification.
                            if (titleTimer != null) {
                                notificationBuilder.setContentText(BackgroundPlayer.this.getString(R.string.playerservice_ContentText));
                                notification = notificationBuilder.build();
                                notification.flags |= Notification.FLAG_NO_CLEAR;
                                startForeground(1, notification);
                            }
                            // Cleared last, so the next tick may start a new fetch.
                            isFetchingTitle = false;
                        }
                    }
                }).start();
            }
        }, 0, 10000);
    }

    /*
     *   Service onDestroy
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // The player is stopped before it is released, and only when onStartCommand created
            // it.
            player.stop();
            player.release();
        }
        if (titleTimer != null) {
            titleTimer.cancel();
            titleTimer = null;
        }
        // Resets the state so the next start does not treat its first phone-state broadcast as a
        // repeat.
        if (lastPhoneState != null && !lastPhoneState.equals(""))
            lastPhoneState = "";
        try {
            // The receivers are registered only when a non-null intent arrived, so unregistering
            // can throw; the exception is logged.
            unregisterReceiver(stopReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Passing true removes the ongoing notification as well.
        stopForeground(true);
        Intent stopIntent = new Intent();
        stopIntent.setAction(this.getPackageName() + ".receiver.backgroundPlayerStatus");
        stopIntent.putExtra("MediaNo", mediaNo);
        stopIntent.putExtra("MediaName", mediaName);
        // An empty FullTitle lets the controller clear its description.
        stopIntent.putExtra("FullTitle", "");
        stopIntent.putExtra("Status", "stopped");
        this.sendBroadcast(stopIntent);
    }

    /*
     *   Bind Service
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     *   Listen Broadcast Receivers
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Goes through stopService, so onDestroy performs all the cleanup.
            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);
                    // Ignores a broadcast whose state equals the previous one.
                    if (state != null && !state.equals(lastPhoneState)) {
                        lastPhoneState = state;
                        // Ringing pauses playback and idle resumes it. Off-hook changes nothing,
                        // so an answered call stays paused until it ends.
                        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                            if (player != null)
                                player.setPlayWhenReady(false);
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            if (player != null)
                                player.setPlayWhenReady(true);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

}
