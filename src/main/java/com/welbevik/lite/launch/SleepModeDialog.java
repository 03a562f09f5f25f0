/*
 * Shows a small dialog that sets or cancels the sleep timer run by SleepModeService. Set stops any
 * running service, and for a positive whole number it starts a new one through
 * MediaHelper.startServiceCompat with the number in the "Time" extra. Cancel only stops the
 * service. Both buttons show a toast.
 */
package com.welbevik.lite.launch;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welbevik.lite.R;
import com.welbevik.lite.service.SleepModeService;

public class SleepModeDialog {

    /*
       Uyku modu zamanlayıcısı ayarları için gerekli küçük pencereyi açıyor.
    */

    public static void  show (final Context context, boolean isBlackTheme) {
        // Views set by layout id exist only after show(), so the lookups follow it. If any of the
        // three is missing, the dialog opens without handlers.
        // Each dialog's buttons dismiss that dialog.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(context.getString(R.string.sleepmode_message_Title)).setView(R.layout.dialog_sleepmode)
                .create();
        dialog.show();

        Button setButton = dialog.findViewById(R.id.setButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        final EditText timeInput = dialog.findViewById(R.id.closingTime);

        if(setButton != null && cancelButton != null && timeInput != null) {
            // The dark theme swaps the backgrounds of both buttons and the input field.
            if(isBlackTheme) {
                setButton.setBackground(ContextCompat.getDrawable(context,R.drawable.buttonshape_dark));
                cancelButton.setBackground(ContextCompat.getDrawable(context,R.drawable.buttonshape_dark));
                timeInput.setBackground(ContextCompat.getDrawable(context,R.drawable.buttonshape_dark));
            }

            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stopping first means a new Set replaces any running timer instead of adding
                    // a second one, and a rejected value leaves none running.
                    context.stopService(new Intent(context, SleepModeService.class));
                    int sleepTime = 0;
                    try{
                        // Empty, non-numeric or out-of-int-range text throws, and sleepTime stays
                        // 0. So "15" starts a timer with Time=15, while "0", "-5" or "abc" take
                        // the cancel path.
                        sleepTime = Integer.parseInt(timeInput.getText().toString());
                    }
                    catch (Exception e){
                    e.printStackTrace();
                    }
                    if(sleepTime > 0){
                        Intent sleepIntent = new Intent(context, SleepModeService.class);
                        sleepIntent.putExtra("Time", sleepTime);

                        MediaHelper.startServiceCompat(context,sleepIntent);

                        // The number is passed as a string argument into the format resource.
                        Toast.makeText(context, context.getString(R.string.sleepmode_message_Ok,String.valueOf(sleepTime)),Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                    else{
                        Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel),Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.stopService(new Intent(context, SleepModeService.class));
                    Toast.makeText(context, context.getString(R.string.sleepmode_message_Cancel),Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }
    }
}
