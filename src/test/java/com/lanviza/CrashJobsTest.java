/*
 * Checks crash capture with a recording default handler in place of the runtime's, so each crash
 * leaves the JVM running. One test crashes during a session while the server is down and expects
 * the stack trace and last screen stored under the session token, then sent after a simulated
 * restart. The other crashes with only the handler installed and expects an immediate report and
 * removal of the stored file.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanviza.crash.CrashHandler;
import com.lanviza.stub.StandInServer;
import com.lanviza.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 8: crashes. CrashHandler chains to the default handler it found (it kills nothing itself); on
 * a device that is the runtime's, which ends the process. Here a stand-in records what the SDK had
 * stored by then, and the JVM lives on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashJobsTest extends AppHarness {

    /**
     * Written from the crashing thread and read from the test thread, hence the copy-on-write
     * list.
     */
    private final List<String> storedAtProcessEnd = new CopyOnWriteArrayList<>();

    @Before
    public void installRuntimeHandler() {
        // Runs after the harness's before-method, which cleared any handler, so the SDK finds this
        // one to chain to; it records the files directory listing at that moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> storedAtProcessEnd.add(Arrays.toString(activity.getFilesDir().list())));
    }

    private static void crash(Thread thread) {
        // Calls whatever default handler is installed now, which is the SDK's if it has replaced
        // the recorder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(thread, new IllegalStateException("boom"));
    }

    @Test
    public void aCrashInASessionIsStoredBeforeTheProcessEndsAndSentWithItsLastScreenAtTheNextStart() throws Exception {
        TextView screen = new TextView(activity);
        screen.setText("crash screen");
        activity.setContentView(screen);
        String token = begin("video,viewtree");
        // With the server stopped, the crash cannot be sent at once and has to be kept on disk.
        server.stop();
        new Thread(() -> crash(Thread.currentThread())).start();
        await(() -> !storedAtProcessEnd.isEmpty());
        String stored = storedAtProcessEnd.get(0);
        assertTrue(stored, stored.contains(Constants.STACKTRACE_FILE + "." + token) && stored.contains(Constants.LAST_SCREENSHOT_FILE + "." + token));

        newProcess();
        server.start();
        LanviZa.setServerEndpoint(server.getHost());
        assertTrue(LanviZa.hasCrashed(activity));
        begin("");
        assertTrue(server.await(token, Constants.HEARTBEAT_METHOD, 1, 10000).get(0).fields.get("data").contains("boom"));
        // The stored last screen comes back as a frame with sequence 1000000 under the old token.
        await(() -> server.getRequests(token, Constants.SCREENSHOT_METHOD).stream().anyMatch(r -> "1000000".equals(r.fields.get("seq"))));
        await(() -> events(token, 23).toString().contains("crash screen"));
    }

    @Test
    public void withoutASessionTheInstalledHandlerSendsTheCrashAtOnceAndDropsItsStoredCopy() throws Exception {
        LanviZa.installCrashHandler(activity, APP_TOKEN);
        crash(Thread.currentThread());
        assertEquals(1, storedAtProcessEnd.size());
        StandInServer.Request report = server.await("", Constants.CONFIG_METHOD, 1, 10000).get(0);
        assertEquals("boom", report.fields.get("message"));
        assertTrue(report.fields.get("stackTrace").contains("IllegalStateException"));
        await(() -> !Arrays.toString(activity.getFilesDir().list()).contains(Constants.STACKTRACE_FILE));
    }
}
