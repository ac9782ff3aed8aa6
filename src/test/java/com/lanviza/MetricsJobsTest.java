/*
 * Checks that server-enabled metrics, manifest checks and user-interaction recording end up as
 * events in a session's batches. Each test starts a session with an option string and drives the
 * emulated device through Robolectric shadows. It then calls stop, which waits for the final
 * batch, before reading events by type through data and meta. The numeric types are the event
 * types the SDK sends, and meta lists the type field of each type 16 event.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanviza.utils.Constants;
import com.lanviza.utils.TouchHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 12 (metrics and checks) and 13 (touches). */
public class MetricsJobsTest extends AppHarness {

    @Test
    public void enabledMetricsAndChecksReachTheServer() throws Exception {
        // The host's pid, so the CPU sampler finds its /proc stat line; permissions follow the pid.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        prepareDevice();
        // An earlier session in the same process: the next one still reports its own connectivity.
        begin("");
        LanviZa.stop();
        String token = begin("cpu,memory,network,wifi,phone-signal,battery,anr");
        // The battery broadcast carries level 50, which the battery event must report.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        // Two and a half seconds of wall time pass before the stop, so the periodic samplers get
        // time to tick.
        long firstTick = System.currentTimeMillis() + 2500;
        await(() -> System.currentTimeMillis() > firstTick);
        stop(token);

        // Each of these four types must appear at least once in the session's events.
        for (int type : new int[]{14, 19, 20, 21}) assertFalse(events(token, type).isEmpty());
        assertEquals(50, data(token, 7).get(0).getInt("level"));
        // Meta: mobile network (13), no READ_PHONE_STATE for phone-signal (10); the manifest
        // declares the SDK's activities and ACCESS_NETWORK_STATE, so no 30, 31 or 32.
        List<Integer> meta = meta(token);
        assertTrue(meta.toString(), meta.contains(13) && meta.contains(10));
        assertTrue(meta.toString(), !meta.contains(30) && !meta.contains(31) && !meta.contains(32));
    }

    @Test
    public void aManifestWithoutActivitiesOrPermissionsIsReportedAsMissingThem() throws Exception {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.activities = null;
        info.requestedPermissions = null;
        info.requestedPermissionsFlags = null;
        server.setRequestBuildInfo(true);
        String token = begin("");
        // server.await blocks up to 5000 ms for one build-info request; with the manifest lists
        // set to null, its permissions field is an empty JSON array.
        assertEquals("[]", server.await(token, Constants.SESSION_STOP_METHOD, 1, 5000).get(0).fields.get("permissions"));
        stop(token);
        assertTrue(meta(token).toString(), meta(token).containsAll(List.of(30, 31, 32)));
    }

    @Test
    public void withReadPhoneStateCallAndSignalChangesAreRecorded() throws Exception {
        // Granting READ_PHONE_STATE lets phone-signal listen, so call-state and signal changes are
        // recorded and meta 10 stays absent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String token = begin("phone-signal");
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        // The ringing state (number "1") and a default-built signal strength are pushed through
        // the telephony shadow; the test expects that strength to be reported with isGsm 1.
        shadowOf(phone).setSignalStrength(SignalStrengthBuilder.newBuilder().build());
        stop(token);

        assertEquals(TelephonyManager.CALL_STATE_RINGING, data(token, 12).get(0).getInt("state"));
        assertEquals(1, data(token, 8).get(0).getInt("isGsm"));
        assertFalse(meta(token).contains(10));
    }

    @Test
    public void touchesKeysAndTapsAreRecordedUntilPaused() throws Exception {
        Button button = new Button(activity);
        button.setText("Go");
        activity.setContentView(button);
        String token = begin("user-interactions");
        // Recording is on once the SDK has wrapped the window callback in TouchHelper; idling the
        // looper then lays out the button so its location and size are real.
        await(() -> activity.getWindow().getCallback() instanceof TouchHelper);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // x and y are the button's centre in screen coordinates; for example, a button at (0, 0)
        // sized 100 by 50 gives (50, 25).
        int x = at[0] + button.getWidth() / 2, y = at[1] + button.getHeight() / 2;
        View decor = activity.getWindow().getDecorView();

        tap(decor, x, y);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // After a window scan (each second) has run again, pause stops the recording.
        long rescanned = System.currentTimeMillis() + 2500;
        await(() -> System.currentTimeMillis() > rescanned);
        // After the pause, the second tap and key B must add nothing.
        LanviZa.pause();
        tap(decor, x, y);
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
        stop(token);

        // Event 26 names the tapped control by its text, with kind 1 for this button; exactly one
        // such event shows that the paused tap went unrecorded.
        JSONObject label = data(token, 26).get(0);
        assertEquals("Go", label.getString("label"));
        assertEquals(1, label.getInt("kind"));
        List<JSONObject> touches = data(token, 3);
        JSONObject down = touches.get(0);
        assertEquals(x, down.getInt("x"));
        assertEquals(y, down.getInt("y"));
        assertEquals(MotionEvent.ACTION_DOWN, down.getInt("act"));
        // Down, up, the confirmed tap's point, then the key.
        assertEquals(4, touches.size());
        assertEquals(KeyEvent.KEYCODE_A, touches.get(3).getInt("kc"));
        assertEquals(1, events(token, 26).size());
    }

    private static void tap(View decor, int x, int y) {
        // Sends a down and, 50 ms later, an up at one point, then advances the main looper by 350
        // ms so work the SDK posted there for the tap can run.
        long t = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    /** Stops the session and waits for its last batch, which ends with the stop (meta 19). */
    private void stop(String token) throws InterruptedException {
        LanviZa.stop();
        await(() -> meta(token).contains(19));
    }

    private List<Integer> meta(String token) {
        // Lists the type of each meta (16) event's data in arrival order; an event whose data has
        // no type gives 0 through optInt.
        return data(token, 16).stream().map(d -> d.optInt("type")).collect(Collectors.toList());
    }

    private List<JSONObject> data(String token, int type) {
        // Gives the data object of each event of the type, or null where an event has none.
        return events(token, type).stream().map(e -> e.optJSONObject("data")).collect(Collectors.toList());
    }
}
