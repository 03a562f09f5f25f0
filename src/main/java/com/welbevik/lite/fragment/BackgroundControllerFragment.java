/*
 * Shows a small player bar while BackgroundPlayer runs and hides it otherwise. Between onResume
 * and onPause, a receiver applies the service's status broadcasts to the bar's visibility, name
 * and title. onResume also copies the service's static mediaName and fullTitle, so state missed
 * while paused is caught up. The play button stops the service and hides the bar at once.
 */
package com.welbevik.lite.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbevik.lite.R;
import com.welbevik.lite.launch.AppUtils;
import com.welbevik.lite.playertype.BackgroundPlayer;

public class BackgroundControllerFragment extends Fragment {

    /*
     *   Main Variables
     */
    private RelativeLayout backgroundControllerRelativeLayout;
    /**
     * Bound in onCreateView and written by both the receiver and UpdateUI.
     */
    private TextView mediaName;
    private TextView description;

    /*
     *   Create Fragment
     */
    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);
        backgroundControllerRelativeLayout = view.findViewById(R.id.BackgroundControllerRelativeLayout);
        ImageButton playButton = view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // getContext is null when the fragment is detached, so the stop is skipped then,
                // but the bar is still hidden.
                final Context context = getContext();
                if (context != null)
                    context.stopService(new Intent(getContext(), BackgroundPlayer.class));
                // Hidden right away instead of waiting for the service's "stopped" broadcast.
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }
        });
        mediaName = view.findViewById(R.id.MediaName);
        description = view.findViewById(R.id.Description);
        return view;
    }

    /*
     *   Resume Fragment
     */
    @Override public void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            IntentFilter backgroundPlayerIntentFilter = new IntentFilter();
            // The action string must match the one BackgroundPlayer builds from the same package
            // name.
            backgroundPlayerIntentFilter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            // Registered on every resume and paired with the unregister in onPause.
            context.registerReceiver(backgroundControllerBroadcastReceiver, backgroundPlayerIntentFilter);
            UpdateUI(context);
        }
    }

    /*
     *   Pause Fragment
     */
    @Override public void onPause() {
        super.onPause();
        final Context context = getContext();
        if (context != null)
            try {
                // Unregistering a receiver that was never registered throws, for example when the
                // context was null at resume; the catch absorbs that.
                context.unregisterReceiver(backgroundControllerBroadcastReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    /*
     *   Listen Broadcast Receivers
     */
    BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Any status other than "stopped", such as "started" or "playing", shows the bar.
            if (!intent.getStringExtra("Status").equals("stopped"))
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            else
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            mediaName.setText(intent.getStringExtra("MediaName"));
            // A "stopped" broadcast carries an empty FullTitle, which clears the description.
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };

    /*
     *   Update UI
     */
    private void UpdateUI(Context context) {
        // Reads the service's static fields, since this fragment holds no binding to the service.
        if (AppUtils.isServiceRunning(context, BackgroundPlayer.class)) {
            mediaName.setText(BackgroundPlayer.mediaName);
            description.setText(BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
    }

}
