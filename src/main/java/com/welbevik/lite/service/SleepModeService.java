/*
 * onStartCommand shows a foreground notification and schedules sleepRunnable on a main-thread
 * Handler. A new start replaces the pending run, and onDestroy removes that run along with the
 * notification.
 */
package com.welbevik.lite.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welbevik.lite.R;
import com.welbevik.lite.playertype.BackgroundPlayer;
import com.welbevik.lite.playertype.PopupPlayer;

/**
 * The sleep timer: a foreground service that, after the "Time" extra in minutes, stops the
 * background and popup players, sends the user home (which pauses the full-screen player) and
 * stops itself. Stopping it first cancels the timer.
 */
public class SleepModeService extends Service {
    /**
     * Created with the service on the main thread, so sleepRunnable runs there too.
     */
    private Handler handler = new Handler();
    private Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {
            stopService(new Intent(SleepModeService.this, BackgroundPlayer.class));
            stopService(new Intent(SleepModeService.this, PopupPlayer.class));
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
            // Stopping itself runs onDestroy, which drops the notification.
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0; there the notification needs this
        // channel to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(new NotificationChannel("SleepMode", "Sleep Mode", NotificationManager.IMPORTANCE_MIN));
        }
        // A null intent or a missing extra gives 0 minutes, so the timer fires with no delay.
        int minutes = intent == null ? 0 : intent.getIntExtra("Time", 0);
        Notification notification = new NotificationCompat.Builder(this, "SleepMode")
                .setContentTitle(getString(R.string.sleepmode_Notification))
                .setContentText(getString(R.string.sleepmode_message_Ok, String.valueOf(minutes)))
                .setSmallIcon(R.drawable.ic_stat_notification)
                .build();
        startForeground(3, notification);
        // Removing first makes a repeated start replace the timer: starting with 30 and then 10
        // fires 10 minutes after the second start.
        handler.removeCallbacks(sleepRunnable);
        // The long factor keeps large values from overflowing int: 60 minutes gives 3,600,000 ms.
        handler.postDelayed(sleepRunnable, minutes * 60000L);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(sleepRunnable);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
