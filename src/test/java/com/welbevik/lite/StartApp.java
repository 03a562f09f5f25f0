/*
 * Drives the app from a launcher intent to its main screen under Robolectric, then prints each
 * visible row and saves a PNG of the window. StandIn.start brings up the local server first.
 * Splash is built with the launcher intent, an agreement dialog is accepted if one is up, and the
 * intent Splash starts is used to build Main. Once the list adapter has rows, the decor view is
 * laid out at the window size so the rows exist as children, and that laid-out view is drawn into
 * a bitmap.
 */
package com.welbevik.lite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welbevik.lite.activity.Main;
import com.welbevik.lite.activity.Splash;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start example, not a test: starts the app the way a launcher does, from the manifest's
 * launcher activity, against the stand-in server, follows the activities the app starts, prints
 * the main screen's list and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIn.start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(org.robolectric.RuntimeEnvironment.getApplication(), Splash.class);
        final Activity splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        // When Splash leaves an AlertDialog up, its positive button is pressed so that Splash goes
        // on to start the next activity.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            // The user accepts the agreement.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        final Main main = Robolectric.buildActivity(Main.class, StandIn.nextStarted(splash)).setup().get();
        final RecyclerView list = ((DragListView) main.findViewById(R.id.mediaDragList)).getRecyclerView();
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View decor = main.getWindow().getDecorView();
        // Exact specs at the window's own size; without this pass the RecyclerView may have no
        // children to print or draw.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getChildAdapterPosition maps each visible child back to its index in Main.medias, so
            // the category printed belongs to the row shown.
            System.out.println(((TextView) row.findViewById(R.id.MediaName)).getText() + " | " + ((TextView) row.findViewById(R.id.Description)).getText()
                    + " | category " + Main.medias.get(list.getChildAdapterPosition(row)).getCategoryName());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }
}
