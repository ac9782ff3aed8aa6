package com.lanviza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allows us to see log messages easily.
 */
public class DebugUtils {

    public @interface TestOnly { }

    @SuppressLint("MissingPermission")
    public static void hideStatusBar(Activity activity) {
        // Called off the main thread, this does nothing.
        if (ThreadChecker.isMainThread()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static AtomicBoolean testRunning;

    /**
     * Looks up the Espresso class once and caches the result. The method is synchronized, so the
     * lookup runs only once.
     */
    private static synchronized boolean isRunningInTests() {
        if (testRunning == null) {
            boolean newValue;
            try {
                Class.forName("android.support.test.espresso.Espresso");
                newValue = true;
            } catch (ClassNotFoundException e) {
                newValue = false;
            }
            testRunning = new AtomicBoolean(newValue);
        }

        return testRunning.get();
    }

    // Enables or disables debug logging.
    private static final boolean debugEnabled = true;

    /**
     * Needs at least one argument; a null one is written as "null". Each message is followed by a
     * newline. A Throwable in the last position is also passed along on its own.
     */
    public static void logMessages(Object... messages) {
        StringBuilder builder = new StringBuilder("");
        for (Object msg : messages) {
            builder.append(msg).append('\n');
        }

        if (messages[messages.length - 1] instanceof Throwable) {
            Throwable t = (Throwable)messages[messages.length - 1];
            logInternal(builder.toString(), t);
        } else {
            logInternal(builder.toString(), null);
        }
    }

    // Intentionally a no-op.
    private static void logInternal(String message, Throwable t) {
    }
}
