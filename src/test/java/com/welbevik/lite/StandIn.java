package com.welbevik.lite;

import android.os.Looper;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server of stubs/ in this JVM, on the port the app's strings name, and waits
 * for work the app does off the main thread.
 */
public final class StandIn {
    public static final File STATE = new File("target/standin-state");
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started)
            return;
        try {
            new StandInServer(STATE, new File("stubs/server/files"), StandInServer.PORT).start(StandInServer.PORT);
        } catch (BindException alreadyRunning) {
            // Another test sandbox of this JVM started it.
        }
        started = true;
    }

    /** The request lines the server has logged so far. */
    public static String requests() throws Exception {
        File log = new File(STATE, "requests.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
