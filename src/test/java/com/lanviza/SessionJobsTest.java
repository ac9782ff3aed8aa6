/*
 * Covers the session lifecycle against the harness's server: starting, pausing, backgrounding and
 * stopping, the reply codes a start can get, offline event files and their later upload,
 * build-info posting and endpoint setup. A shared listener appends each callback to calls as a
 * short string so tests can assert the exact order. restartApp and background emulate what a
 * device does between runs and when the app leaves the screen. writeEventFile plants a file as an
 * earlier run would have left it.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.Log;

import com.lanviza.events.Event;
import com.lanviza.stub.StandInServer;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.transport.api.ServerClientFactory;
import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 1 (sessions), 15 (listeners), 16 (build info) and 17 (endpoint). */
public class SessionJobsTest extends AppHarness {

    /**
     * A copy-on-write list, so callbacks on other threads can append while the test reads it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * It records only in tests that register it with addSessionStateListener.
     */
    private final SessionStateListener listener = new SessionStateListener() {
        @Override
        public void onSessionStarted(String sessionUrl) {
            calls.add("started " + sessionUrl);
        }

        @Override
        public void onSessionFailed() {
            calls.add("failed");
        }

        @Override
        public void onSessionStopped() {
            calls.add("stopped");
        }

        @Override
        public void onSessionLengthReached(long seconds) {
            calls.add("length " + seconds);
        }
    };

    @Test
    public void beginStartsASessionWhoseEventsReachTheServer() throws Exception {
        String token = begin("");
        LanviZa.addNamedEvent("opened");
        assertEquals("opened", awaitEvent(token, 25).getJSONObject("data").getString("name"));
        // The session url is the base url with "services/" replaced by "sessions/", followed by
        // the token; for example, ".../services/" and token abc give ".../sessions/abc".
        assertEquals(server.getBaseUrl().replace("services/", "sessions/") + token, LanviZa.getSessionUrl());
    }

    @Test
    public void pauseAndResumeReachTheSessionsPartsAndStopEndsIt() throws Exception {
        LanviZa.addSessionStateListener(listener);
        String token = begin("shake");
        String url = LanviZa.getSessionUrl();
        assertTrue(shakeListening());
        // Pausing removes the shake listener and resuming restores it.
        LanviZa.pause();
        assertFalse(shakeListening());
        LanviZa.resume();
        assertTrue(shakeListening());
        LanviZa.stop();
        // The test waits until meta types 5 and 19 are both present; the listener sees only the
        // start and the stop, and the url is cleared afterwards.
        await(() -> metaTypes(token).containsAll(Arrays.asList(5, 19)));
        assertEquals(Arrays.asList("started " + url, "stopped"), calls);
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void aSessionTimedOutInTheBackgroundRestartsOnReturnNamingThePreviousOne() throws Exception {
        LanviZa.addSessionStateListener(listener);
        // A 300 ms background timeout makes the session stop soon after the app leaves, marked by
        // the SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND meta type.
        server.setBackgroundTimeout(300);
        String first = begin("");
        String url = LanviZa.getSessionUrl();
        background();
        await(() -> metaTypes(first).contains(Event.SESSION_STOPPED_WHILE_WAS_IN_BACKGROUND));
        assertEquals(Arrays.asList("started " + url, "stopped"), calls);
        // Returning starts a second session whose meta events name the first session's url as
        // previousSessionUrl.
        app.start().resume();
        await(() -> server.getSessionTokens().size() == 2);
        String second = server.getSessionTokens().get(1);
        await(() -> events(second, 16).stream().anyMatch(e -> url.equals(e.optJSONObject("data").optString("previousSessionUrl"))));
    }

    @Test
    public void aSessionBackBeforeTheBackgroundTimeoutKeepsItsLengthCap() throws Exception {
        LanviZa.addSessionStateListener(listener);
        // The app returns before the 1000 ms timeout, so the same session continues and still
        // stops at its 5-second cap.
        server.setBackgroundTimeout(1000);
        begin("session-length=5s");
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
        background();
        app.start().resume();
        await(() -> calls.contains("stopped"));
        assertTrue(calls.contains("length 5"));
    }

    @Test
    public void code107IsOnlyLogged() throws Exception {
        LanviZa.addSessionStateListener(listener);
        // A 107 reply only logs an error mentioning the App Token: no listener call and no session
        // url.
        server.failNext(Constants.TIMEOUT_REQUEST_METHOD, 107);
        LanviZa.begin(activity, APP_TOKEN);
        await(() -> ShadowLog.getLogsForTag(LogTags.TAG).stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("App Token")));
        assertTrue(calls.isEmpty());
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void code122RestartsAtTheMovedEndpointWhichLaterStartsKeep() throws Exception {
        StandInServer moved = new StandInServer().start();
        try {
            // 86400000 ms is one day, so the redirect is valid until tomorrow in yyyy-MM-dd form
            // and is still in force when the second begin runs.
            server.setRedirect(moved.getHost(), new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(System.currentTimeMillis() + 86400000L)));
            // A 122 reply restarts the session at the moved host, and the start after restartApp
            // must go there too, so the redirect has to outlast the process.
            server.failNext(Constants.TIMEOUT_REQUEST_METHOD, 122);
            LanviZa.begin(activity, APP_TOKEN);
            await(() -> moved.getSessionTokens().size() == 1);
            restartApp();
            LanviZa.begin(activity, APP_TOKEN);
            await(() -> moved.getSessionTokens().size() == 2);
        } finally {
            // The second server is stopped in finally, so it stops even when an await times out.
            moved.stop();
        }
    }

    @Test
    public void anotherCodeAppliesItsOptionsAndFailsTheSession() throws Exception {
        LanviZa.addSessionStateListener(listener);
        server.setOptions("shake");
        // With code 119 the options the server sent are still applied (shake listens), but the
        // session fails and has no url.
        server.failNext(Constants.TIMEOUT_REQUEST_METHOD, 119);
        LanviZa.begin(activity, APP_TOKEN);
        await(() -> calls.contains("failed"));
        assertTrue(shakeListening());
        assertNull(LanviZa.getSessionUrl());
    }

    @Test
    public void eventsOfAnOfflineStartAreKeptOnDiskAndSentAtALaterStart() throws Exception {
        server.stop();
        LanviZa.begin(activity, APP_TOKEN);
        LanviZa.addNamedEvent("offline");
        // The offline start is seen through its "offline-mode" log line; the named event is kept
        // for later.
        await(() -> ShadowLog.getLogsForTag(LogTags.TAG).stream().anyMatch(l -> l.msg.contains("offline-mode")));
        server.start();
        String token = begin("");
        // The offline event is written to the files directory but not sent during this session;
        // after restartApp it reaches the server under this session's token.
        await(() -> activity.getFilesDir().list().length > 0);
        assertTrue(events(token, 25).isEmpty());
        restartApp();
        begin("");
        assertEquals("offline", awaitEvent(token, 25).getJSONObject("data").getString("name"));
    }

    @Test
    public void eventFilesOfAnEarlierRunWithoutASessionAreSentInTheNewSession() throws Exception {
        // A file from an earlier run without a session is attached to the new session, so two
        // named events arrive under its token.
        writeEventFile(Constants.ANONYMOUS + "-1500", "earlier");
        String token = begin("");
        LanviZa.addNamedEvent("now");
        await(() -> events(token, 25).size() == 2);
    }

    /** Robolectric names the app's folder after the test, so this app's files path holds the word "anonymous". */
    @Test
    public void eventFilesAreSentWhenTheAppsFolderPathHoldsanonymous() throws Exception {
        assertTrue(activity.getFilesDir().getPath().contains(Constants.ANONYMOUS));
        // A file left for another token is sent under that token, next to the new session's own
        // event.
        writeEventFile("earlier-token", "earlier");
        String token = begin("");
        LanviZa.addNamedEvent("now");
        await(() -> events(token, 25).size() == 1 && events("earlier-token", 25).size() == 1);
    }

    @Test
    public void stopWithTheServerDownKeepsTheLastEventsOnDisk() throws Exception {
        String token = begin("");
        server.stop();
        LanviZa.addNamedEvent("last");
        LanviZa.stop();
        // With the server down, the last events are written to a file whose name holds the session
        // token.
        await(() -> Arrays.stream(activity.getFilesDir().list()).anyMatch(name -> name.contains(token)));
    }

    @Test
    public void buildInfoIsPostedWhenTheServerAsks() throws Exception {
        // The icon is set so the build info carries an icon part.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        server.setRequestBuildInfo(true);
        String token = begin("");
        // The build info is expected on the session-stop method, with the activity names, the
        // requested permissions and the icon.
        StandInServer.Request info = server.await(token, Constants.SESSION_STOP_METHOD, 1, 5000).get(0);
        assertTrue(info.fields.get("activities").contains(activity.getClass().getName()));
        assertTrue(info.fields.get("permissions").contains(android.Manifest.permission.INTERNET));
        assertTrue(info.parts.containsKey("icon"));
    }

    @Test
    public void theEndpointIsNormalisedAndAFactoryReplacesTheClient() throws Exception {
        List<String> urls = new CopyOnWriteArrayList<>();
        LanviZa.setServerEndpoint("http://" + server.getHost());
        LanviZa.setServerClientFactory(new ServerClientFactory() {
            @Override
            public ServerClient createClient(String serverUrl) {
                urls.add(serverUrl);
                // Calls the default factory, so only the url is recorded and the client behaves as
                // usual.
                return super.createClient(serverUrl);
            }
        });
        begin("");
        assertTrue(urls.contains(server.getBaseUrl()));
    }

    private boolean shakeListening() {
        return !shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty();
    }

    /** The app started again: a fresh SDK instance, with the same server. */
    private void restartApp() throws Exception {
        LanviZa.stop();
        // newProcess gives a fresh SDK instance, so the endpoint is set again, this time as a bare
        // host.
        newProcess();
        LanviZa.setServerEndpoint(server.getHost());
    }

    /** An event file an earlier run left for that token, holding one named event. */
    private void writeEventFile(String token, String name) throws Exception {
        // The name joins Constants.EVENTS_FILE, the token and a fixed suffix with dots.
        File file = new File(activity.getFilesDir(), Constants.EVENTS_FILE + "." + token + ".000001");
        // One batch holding a single type 25 event; the name is concatenated without escaping, so
        // it must not contain quotes.
        Files.write(file.toPath(), ("{\"events\":[{\"id\":1,\"type\":25,\"ts\":0,\"data\":{\"name\":\"" + name + "\"}}]}").getBytes(StandardCharsets.UTF_8));
    }

    private List<Integer> metaTypes(String token) {
        // Lists the type of each meta (16) event's data in arrival order; an event whose data has
        // no type adds 0.
        List<Integer> types = new java.util.ArrayList<>();
        for (JSONObject e : events(token, 16)) {
            types.add(e.optJSONObject("data").optInt("type"));
        }
        return types;
    }

    /** Robolectric leaves ActivityThread's record unpaused; a device marks it paused, which tells the SDK the app left. */
    private void background() throws Exception {
        app.pause();
        // Reflection reaches ActivityThread and its mActivities map, then sets paused on every
        // record there.
        Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
        Field records = thread.getClass().getDeclaredField("mActivities");
        records.setAccessible(true);
        for (Object record : ((Map<?, ?>) records.get(thread)).values()) {
            Field paused = record.getClass().getDeclaredField("paused");
            paused.setAccessible(true);
            paused.set(record, true);
        }
        // The stop comes after the records are marked, so the SDK sees a stopped app whose
        // activities are paused.
        app.stop();
    }
}
