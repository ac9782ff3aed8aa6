package com.lanviza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.lanviza.crash.CrashHandler;
import com.lanviza.session.SessionManager;
import com.lanviza.session.SessionState;
import com.lanviza.stub.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * An app, hosted by Robolectric, that embeds the SDK through LanviZa against the stand-in server.
 * Each test starts as a fresh app process: a new SDK instance and a new server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    public static final String APP_TOKEN = "app-token";

    protected StandInServer server;
    protected ActivityController<Activity> app;
    protected Activity activity;

    @Before
    public void startApp() throws Exception {
        newProcess();
        prepareDevice();
        server = new StandInServer().start();
        LanviZa.setServerEndpoint(server.getHost());
        app = Robolectric.buildActivity(Activity.class).setup();
        activity = app.get();
    }

    /** Ends the app's session too, so none of its timers outlives the test. */
    @After
    public void stopServer() throws Exception {
        LanviZa.stop();
        server.stop();
        newProcess();
    }

    /**
     * The app's process ends, its session's timers with it, and a new one starts: no SDK yet,
     * CrashHandler's static state unset, no uncaught-exception handler.
     */
    protected static void newProcess() throws Exception {
        Field sdk = LanviZa.class.getDeclaredField("sessionManager");
        sdk.setAccessible(true);
        if (sdk.get(null) != null) {
            Field session = SessionManager.class.getDeclaredField("session");
            session.setAccessible(true);
            ((SessionState) session.get(sdk.get(null))).stop();
        }
        sdk.set(null, null);
        for (Field field : CrashHandler.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * What an installed app has on a device: its manifest's install-time permissions (granted, also
     * in its package info's flags) and a signature.
     */
    public static void prepareDevice() {
        Application application = RuntimeEnvironment.getApplication();
        List<String> granted = Arrays.asList(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(application).grantPermissions(granted.toArray(new String[0]));
        PackageInfo info = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        info.signatures = new Signature[]{new Signature("00")};
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (granted.contains(info.requestedPermissions[i])) info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Begins a session with the server's option string and returns its token. */
    protected String begin(String options) throws InterruptedException {
        server.setOptions(options);
        int before = server.getSessionTokens().size();
        LanviZa.begin(activity, APP_TOKEN);
        await(() -> server.getSessionTokens().size() > before && LanviZa.getSessionUrl() != null);
        List<String> tokens = server.getSessionTokens();
        return tokens.get(tokens.size() - 1);
    }

    /** Waits for an event of that type to reach the server in the session and returns it. */
    protected JSONObject awaitEvent(String sessionToken, int type) throws InterruptedException {
        await(() -> !events(sessionToken, type).isEmpty());
        return events(sessionToken, type).get(0);
    }

    protected List<JSONObject> events(String sessionToken, int type) {
        return server.getEvents(sessionToken).stream().filter(e -> e.optInt("type") == type).collect(Collectors.toList());
    }
}
