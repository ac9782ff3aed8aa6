/*
 * Runs the transport jobs against StandInServer, started fresh before each test together with a
 * session whose token includes System.nanoTime, so that requests are looked up by a token unique
 * to the test. Event batches go through an EventQueue that writes them to a temporary folder while
 * the server is down and sends them once it is back. CrashSender, FileUploader and
 * DistributionChecker are each driven directly, with their effect checked on the server or in
 * their callbacks. Asynchronous work is awaited with waitFor, which polls a condition, and with
 * deliver, which waits for a callback posted to the main looper and then runs it.
 */
package com.lanviza.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanviza.DistributionStatus;
import com.lanviza.core.SessionInfo;
import com.lanviza.crash.CrashSender;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.modules.distribution.DistributionChecker;
import com.lanviza.modules.upload.FileUploader;
import com.lanviza.session.SessionState;
import com.lanviza.stub.StandInServer;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.transport.api.ServerClientFactory;
import com.lanviza.utils.Constants;
import com.lanviza.utils.StackTraceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Events, crash reports, files and distribution status reaching the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TransportJobsTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so file counts start
     * from zero.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private SessionState session;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer().start();
        session = new SessionState();
        // The nanoTime suffix gives each test a token of its own on the server.
        session.start("tok" + System.nanoTime(), new ServerClientFactory(), server.getBaseUrl());
    }

    @After
    public void stopServer() {
        // The session is stopped before the server it talks to.
        session.stop();
        server.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second limit with a 20 ms sleep between checks; the final assert fails the test if
        // the condition is still false at the end.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the next HttpCallback delivery posted to the main looper. */
    private static void deliver() throws InterruptedException {
        // A main looper that is not idle has a queued callback; idle then runs it on the test
        // thread.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SessionInfo info(EventQueue queue) {
        // Only getSession and getEventQueue answer; every other method returns null.
        return (SessionInfo) Proxy.newProxyInstance(SessionInfo.class.getClassLoader(), new Class<?>[]{SessionInfo.class},
                (proxy, method, args) -> method.getName().equals("getSession") ? session
                        : method.getName().equals("getEventQueue") ? queue : null);
    }

    private static Event event(String value) {
        // Each event has a single value field, which the tests read back from the server's copy.
        return new Event(16, Collections.singletonMap("value", value));
    }

    @Test
    public void eventBatchesArriveGunzippedAndOutliveTheServerBeingDown() throws Exception {
        String token = session.getSessionToken();
        File dir = folder.getRoot();
        EventQueue queue = new EventQueue();
        // The storage path is where batches are written when they cannot be sent.
        queue.setStoragePath(dir.getPath());
        queue.setSession(session);
        queue.setTransport(session.getApiClient());
        queue.start();

        // With the server stopped before the first flush, the batch has to be written to dir.
        server.stop();
        queue.addEvent(event("first"));
        queue.flush();
        // One file in dir shows that the batch was stored.
        waitFor(() -> dir.list().length == 1);
        server.start();
        // Waits up to 20000 ms for the first UPLOAD_DATA_METHOD request under this token; it
        // arrives only after the server restarts.
        server.await(token, Constants.UPLOAD_DATA_METHOD, 1, 20000);
        assertEquals("first", server.getEvents(token).get(0).getJSONObject("data").getString("value"));
        // The stored file is removed once its upload has gone through.
        waitFor(() -> dir.list().length == 0);

        queue.addEvent(event("second"));
        queue.flush();
        // The second batch is sent straight away, bringing this token's upload count to two.
        server.await(token, Constants.UPLOAD_DATA_METHOD, 2, 20000);
        assertEquals("second", server.getEvents(token).get(1).getJSONObject("data").getString("value"));
        queue.stop();
    }

    @Test
    public void storedCrashReportIsDeletedOnlyOnAnOkReply() throws Exception {
        String token = session.getSessionToken();
        String dir = folder.getRoot().getPath();
        new StackTraceStore(dir).saveStackTrace(token, new JSONObject().put("message", "boom"));
        CrashSender sender = new CrashSender(new ServerClient(server.getBaseUrl()), dir);

        // The next HEARTBEAT_METHOD request is answered with 500, so the first send has to leave
        // the stored report in place.
        server.failNext(Constants.HEARTBEAT_METHOD, 500);
        sender.sendStoredReports();
        deliver();
        // After the failed reply the report file is still there.
        assertEquals(1, folder.getRoot().list().length);

        sender.sendStoredReports();
        deliver();
        // After an OK reply the report file is deleted.
        assertEquals(0, folder.getRoot().list().length);
        List<StandInServer.Request> sent = server.getRequests(token, Constants.HEARTBEAT_METHOD);
        assertEquals(2, sent.size());
        // The second request's data field carries the saved report JSON.
        assertEquals("boom", new JSONObject(sent.get(1).fields.get("data")).getString("message"));
    }

    @Test
    public void uploadedFileComesBackAsAnEventWithItsUrl() throws Exception {
        File file = folder.newFile("notes.txt");
        Files.write(file.toPath(), "file body".getBytes("UTF-8"));
        EventQueue queue = new EventQueue();

        // onFileReady uploads without blocking, so waitFor polls until the queue holds the
        // resulting event.
        new FileUploader(info(queue)).onFileReady(file);
        waitFor(() -> queue.getEvents().size() == 1);

        JSONObject data = queue.getEvents().get(0).toJson().getJSONObject("data");
        assertEquals(23, data.getInt("type"));
        assertEquals("notes.txt", data.getString("name"));
        // The event's url has to serve back exactly the bytes that were written to the file.
        assertArrayEquals("file body".getBytes("UTF-8"), new URL(data.getString("url")).openStream().readAllBytes());
    }

    @Test
    public void distributionStatusFollowsTheServersAnswer() throws Exception {
        // Only app-on is set, as enabled; the test expects app-off to come back disabled.
        server.setDistribution("app-on", true, "");
        List<DistributionStatus> answers = new ArrayList<>();
        DistributionChecker checker = new DistributionChecker(info(null), new ServerClient(server.getBaseUrl()));

        checker.check("app-on", answers::add);
        // Each answer arrives as a main-looper callback, so deliver runs it before the next check,
        // which keeps the answers in order.
        deliver();
        checker.check("app-off", answers::add);
        deliver();

        assertTrue(answers.get(0).isEnabled());
        assertFalse(answers.get(1).isEnabled());
    }
}
