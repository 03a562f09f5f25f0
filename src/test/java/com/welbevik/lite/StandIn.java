package com.welbevik.lite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welbevik.lite.activity.Main;
import com.welbevik.lite.activity.Splash;
import com.woxthebox.draglistview.DragListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server of stubs/ in this JVM, on the port the app's strings name, and waits
 * for work the app does off the main thread.
 */
public final class StandIn {
    public static final File STATE = new File("target/standin-state");
    private static StandInServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        server = new StandInServer(STATE, new File("stubs/server/files"), StandInServer.PORT);
        try {
            server.start(StandInServer.PORT);
            // A new run starts with empty logs.
            new File(STATE, "requests.log").delete();
            new File(STATE, "reports.log").delete();
        } catch (BindException alreadyRunning) {
            // Another test sandbox of this JVM started it.
        }
    }

    public static synchronized void stop() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** The app's first start: Splash with the agreement accepted; returns the intent for Main. */
    public static Intent firstStart() throws Exception {
        start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DB", 0).edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        return nextStarted(Robolectric.buildActivity(Splash.class).setup().get());
    }

    /** Waits for the next activity this one starts. */
    public static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Main as the app opens it, with its list loaded from the stand-in server. */
    public static Main startMain() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, firstStart()).setup().get();
        waitFor(() -> Main.medias.size() > 0 && list(main).getAdapter().getItemCount() > 0);
        return main;
    }

    public static RecyclerView list(Main main) {
        return ((DragListView) main.findViewById(R.id.mediaDragList)).getRecyclerView();
    }

    /** The names the main list shows now, in order. */
    public static List<String> shownNames(Main main) throws Exception {
        waitFor(() -> true);
        RecyclerView list = list(main);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 100000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.MediaName)).getText().toString());
        return names;
    }

    /** The row of the main list that shows this name. */
    public static View row(Main main, String name) throws Exception {
        shownNames(main);
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.MediaName)).getText().toString().equals(name))
                return list.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    /** A tap on the row of this name, once Main's one-second lock between taps is over; returns what it started. */
    public static Intent tap(Main main, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row(main, name).performClick();
        return nextStarted(main);
    }

    /**
     * A server on this machine for the one answer the stand-in server has no page for: it reads
     * each request, waits for go, then writes the reply and hangs up.
     */
    public static ServerSocket answer(byte[] reply, CountDownLatch go) throws Exception {
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
                    while (!request.readLine().isEmpty()) ;
                    go.await();
                    client.getOutputStream().write(reply);
                } catch (Exception closed) {
                }
            }
        }).start();
        return server;
    }

    /** The request lines the server has logged so far. */
    public static String requests() throws Exception {
        File log = new File(STATE, "requests.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /**
     * Runs the main looper, its clock going on 50 ms a step, until the condition holds, for at
     * most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog shown last. */
    public static void chooseInDialog(String entry) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** A private field of the app's object, for state no view shows. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
