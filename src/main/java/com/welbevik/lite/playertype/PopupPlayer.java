/*
 * Plays media in a floating overlay window that lives inside a foreground service. Each start
 * command reads the media name, URL, type, headers and user agent from the "DB" shared preferences
 * and posts a notification whose tap broadcasts the stop action. It then adds a draggable overlay
 * holding a player view and hands preparation of the player to MediaHelper.preparePlayer. Every
 * exit path calls stopService: the close button, the notification broadcast, an empty URL, a
 * missing inflater, a player error, or the end of media that is not a segment file. onDestroy then
 * releases the player, removes the overlay and unregisters both receivers, while a ringing phone
 * only pauses playback.
 */
package com.welbevik.lite.playertype;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbevik.lite.R;
import com.welbevik.lite.launch.MediaHelper;

public class PopupPlayer extends Service {
    private SimpleExoPlayer player;
    /**
     * Filled from preferences on each start and kept so a segment stream can be prepared again
     * with the same arguments when it ends.
     */
    private String mediaUrl, mediaType, headers, userAgent;
    private WindowManager windowManager;
    private View popupView;
    private WindowManager.LayoutParams layoutParams;
    private ProgressBar progressBar;
    private ImageButton closeButton, dragButton;

    /**
     * Static, so it outlives a single service instance; the phone receiver compares against it so
     * it acts only on a change of state, and onDestroy clears it.
     */
    private static String lastPhoneState;

    /**
     * A null intent does nothing. START_NOT_STICKY means the system does not recreate the service
     * with a null intent after killing it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start while the popup runs replaces it, so the earlier overlay and player go first.
            if (popupView != null)
                windowManager.removeView(popupView);
            if (player != null)
                player.release();
            // A missing key reads as "", so a start without a stored URL reaches the stop branch
            // further down.
            SharedPreferences preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
            String mediaName = preferences.getString("PopupPlayer_MediaName", "");
            mediaUrl = preferences.getString("PopupPlayer_MediaUrl", "");
            mediaType = preferences.getString("PopupPlayer_MediaType", "");
            headers = preferences.getString("PopupPlayer_Headers", "");
            userAgent = preferences.getString("PopupPlayer_UserAgent", "");

            // The action string is built the same way as the filter registered for stopReceiver,
            // so tapping the notification reaches that receiver and stops the service.
            Intent notificationIntent = new Intent(getPackageName() + ".receiver.PopupPlayerStop");
            PendingIntent notificationPI = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PopupPlayer")
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.standoutplayer_NotificationMessage))
                    .setSmallIcon(R.drawable.ic_stat_popupplayer)
                    .setAutoCancel(true)
                    .setContentIntent(notificationPI)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            // The channel id must equal the one given to the builder, otherwise the notification
            // has no channel on Android O and later; IMPORTANCE_MIN keeps it quiet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            final Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR stops the user from swiping the notification away while the overlay is
            // shown.
            notification.flags |= Notification.FLAG_NO_CLEAR;

            // Running in the foreground with notification id 2 keeps the service from being
            // stopped as a background service while the overlay plays.
            startForeground(2, notification);

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                // The view is inflated with no parent because it is attached straight to a window
                // by the WindowManager.
                popupView = layoutInflater.inflate(R.layout.popup_player, null);

                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                // Newer systems require TYPE_APPLICATION_OVERLAY for windows over other apps;
                // FLAG_NOT_FOCUSABLE keeps key focus with the window behind the popup.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                } else {
                    layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }

                // x and y are measured from the top-left corner, and the drag handler moves the
                // window by changing these two values.
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.x = 5;
                layoutParams.y = 5;

                // The width is two thirds of the shorter screen side, so orientation does not
                // change it: 1080x1920 and 1920x1080 both give 720; height stays WRAP_CONTENT.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                    layoutParams.width = displayMetrics.heightPixels * 2 / 3;
                } else {
                    layoutParams.width = displayMetrics.widthPixels * 2 / 3;
                }

                windowManager.addView(popupView, layoutParams);

                closeButton = popupView.findViewById(R.id.closeButton);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // stopService leads to onDestroy, which does all the teardown.
                        stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                    }
                });

                dragButton = popupView.findViewById(R.id.dragButton);

                dragButton.setOnTouchListener(new View.OnTouchListener() {
                    // These fields belong to the listener and keep the window position and finger
                    // position from the last ACTION_DOWN.
                    private int startX, startY;
                    private float startRawX, startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Without recording the start on touch-down, a move would jump the
                            // window by the distance from an earlier touch.
                            case MotionEvent.ACTION_DOWN:
                                startX = layoutParams.x;
                                startY = layoutParams.y;

                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // The window moves by the finger's travel: starting at x=5 with
                                // raw x 100, a move to raw x 160 gives x=65.
                                layoutParams.x = startX + (int) (event.getRawX() - startRawX);
                                layoutParams.y = startY + (int) (event.getRawY() - startRawY);

                                windowManager.updateViewLayout(popupView, layoutParams);
                                return true;
                        }
                        // Other actions, such as cancel, are not consumed.
                        return false;
                    }
                });

                // The receivers registered after this block are still registered on this path, and
                // onDestroy unregisters them.
                if (mediaUrl.equals("")) {
                    stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                } else {
                    progressBar = popupView.findViewById(R.id.progressBar);
                    PlayerView playerView = popupView.findViewById(R.id.playerView);
                    playerView.requestFocus();

                    // The close and drag buttons appear and disappear together with the playback
                    // controls.
                    playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                        @Override
                        public void onVisibilityChange(int visibility) {
                            if (visibility == View.VISIBLE) {
                                closeButton.setVisibility(View.VISIBLE);
                                dragButton.setVisibility(View.VISIBLE);
                            } else {
                                closeButton.setVisibility(View.GONE);
                                dragButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

                    // Adaptive selection lets the track selector switch video quality as bandwidth
                    // changes.
                    player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory)).build();
                    player.addListener(new Player.EventListener() {
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            // Ready hides the spinner only when playWhenReady is true. Any state
                            // other than ready or ended shows it again.
                            switch (playbackState) {
                                case Player.STATE_READY:
                                    if (playWhenReady) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    break;
                                case Player.STATE_ENDED:
                                    // Segment-style streams are restarted when they end; anything else closes the popup
                                    String mediaFileName = URLUtil.guessFileName(mediaUrl, null, null);
                                    if (mediaFileName.endsWith(".bin") || mediaFileName.endsWith(".ts")) {
                                        // The same stored arguments prepare the stream again.
                                        MediaHelper.preparePlayer(PopupPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                                    } else {
                                        stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                                    }
                                    break;
                                default:
                                    // For example, buffering and idle fall here.
                                    progressBar.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {

                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            // Any playback error closes the popup rather than retrying.
                            stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
                        }

                        @Override
                        public void onSeekProcessed() {

                        }

                        @Override
                        public void onPositionDiscontinuity(int reason) {

                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                        }
                    });

                    // The view is bound before preparation so the first frames and state changes
                    // have somewhere to show.
                    playerView.setPlayer(player);
                    MediaHelper.preparePlayer(this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
            } else {
                // Without an inflater there is no overlay to show, so the service stops.
                stopService(new Intent(PopupPlayer.this, PopupPlayer.class));
            }

            // Both receivers are registered on each non-null start, after the overlay setup.
            IntentFilter filterStop = new IntentFilter();
            filterStop.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            registerReceiver(stopReceiver, filterStop);

            IntentFilter filterPhoneState = new IntentFilter();
            filterPhoneState.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, filterPhoneState);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown order is player first, then the overlay, phone state, receivers and finally the
        // foreground notification.
        super.onDestroy();

        if (player != null) {
            player.stop();
            player.release();
        }

        if ((windowManager != null) && (popupView != null)) {
            windowManager.removeView(popupView);
        }

        // Clearing it makes the first phone state seen by a later instance count as a change.
        if ((lastPhoneState != null) && (!lastPhoneState.equals(""))) {
            lastPhoneState = "";
        }

        // Each unregister has its own try, so a receiver that was never registered cannot stop the
        // other from being unregistered or skip stopForeground.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true also removes the notification.
        stopForeground(true);
    }

    /**
     * The stop action is registered at run time from onStartCommand.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, PopupPlayer.class));
        }
    };

    /**
     * Only a change to RINGING has an effect, and only while the player is set to play: it pauses
     * and shows a toast. Other states just update lastPhoneState.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
                    if (phoneState != null) {
                        // Repeated broadcasts carrying the same state are ignored.
                        if (!phoneState.equals(lastPhoneState)) {
                            lastPhoneState = phoneState;

                            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if ((player != null) && (player.getPlayWhenReady())) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The service only runs when started; it returns no binder, so it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
