/*
 * Checks that the app's own option calls, made before begin, override the option string the server
 * returns, in both directions. Before each test, a white content view is set and a no-op default
 * crash handler is installed. Whether the SDK replaced that handler can then be seen by identity,
 * and whether shake is on can be seen in the sensor manager's listener list.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 2: the app's option calls over the server's option string make the Config a session runs with. */
public class OptionsJobsTest extends AppHarness {

    /** The handler a device has before the SDK installs its own. */
    private final Thread.UncaughtExceptionHandler platformHandler = (thread, error) -> { };

    @Before
    public void showContent() {
        View content = new View(activity);
        content.setBackgroundColor(Color.WHITE);
        activity.setContentView(content);
        // The default handler is process-wide, so it is reset before each test; otherwise a
        // handler an earlier test's SDK installed would remain.
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }

    @Test
    public void enablingCallsTurnOnWhatTheServerLeftOff() throws Exception {
        // Each enabling call turns on something the empty server option string left off; disabling
        // and then enabling the crash reporter is expected to leave it enabled.
        LanviZa.enableVideo("always", "low", 2);
        LanviZa.enableMetric("wifi");
        LanviZa.disableCrashReporter();
        LanviZa.enableCrashReporter();
        LanviZa.enableFeedbackForm("shake");
        LanviZa.disableAutoUpdate();
        String token = begin("");
        await(() -> !server.getRequests(token, Constants.SCREENSHOT_METHOD).isEmpty());
        assertNotSame(platformHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(shakeListening());
        // disableAutoUpdate appears as a true flag in the session options that the start request
        // sends.
        String options = server.getRequests(token, Constants.TIMEOUT_REQUEST_METHOD).get(0).fields.get(Constants.PARAM_SESSION_OPTIONS);
        assertTrue(new JSONObject(options).getBoolean(Constants.IGNORE_AUTO_UPDATE));
        LanviZa.stop();
        awaitEvent(token, 19);
    }

    @Test
    public void disablingCallsOverrideTheServer() throws Exception {
        LanviZa.disableVideo();
        LanviZa.disableMetric("wifi");
        LanviZa.disableCrashReporter();
        LanviZa.disableFeedbackForm();
        // The server asks for video, wifi and shake, yet the earlier disabling calls must leave no
        // screenshots, no type 19 events, the platform handler in place and no shake listener.
        String token = begin("video,wifi,shake");
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        LanviZa.stop();
        // The wait ends at the meta event of type 19 that the stop produces, so the absence checks
        // cover the whole session.
        await(() -> events(token, 16).stream().anyMatch(e -> e.optJSONObject("data").optInt("type") == 19));
        assertTrue(server.getRequests(token, Constants.SCREENSHOT_METHOD).isEmpty());
        assertTrue(events(token, 19).isEmpty());
        assertSame(platformHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertFalse(shakeListening());
    }

    @Test
    public void videoOnWifiRecordsOnlyOnWifi() throws Exception {
        // With video limited to wifi, no screenshot arrives within 1.5 s on the default network;
        // marking wifi as connected must then start them.
        String token = begin("video=wifi");
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        assertTrue(server.getRequests(token, Constants.SCREENSHOT_METHOD).isEmpty());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        await(() -> !server.getRequests(token, Constants.SCREENSHOT_METHOD).isEmpty());
    }

    @Test
    public void maxSessionLengthEndsTheSessionThroughTheListener() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        LanviZa.addSessionStateListener(new SessionStateListener() {
            @Override
            public void onSessionLengthReached(long seconds) {
                calls.add("length " + seconds);
            }

            @Override
            public void onSessionStopped() {
                calls.add("stopped");
            }
        });
        // The app's cap of 1 second overrides the server's 5 minutes, so the listener sees "length
        // 1" and then a stop.
        LanviZa.setMaxSessionLength(1);
        begin("session-length=5m");
        await(() -> calls.size() == 2);
        assertEquals(Arrays.asList("length 1", "stopped"), calls);
    }

    private boolean shakeListening() {
        return !shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
    }
}
