package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.lanviza.logging.LogListener;
import com.lanviza.logging.LogcatReader;
import com.lanviza.modules.audio.AudioSample;
import com.lanviza.stub.StandInServer;
import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Jobs 3 (events), 4 (logs), 5 (user) and 14 (files). */
public class DataJobsTest extends AppHarness {

    @Test
    public void eventsAndAudioReachTheSession() throws Exception {
        // Added before any session, so it must not be among the session's network events.
        LanviZa.addNetworkEvent(URI.create("https://shop.test/early"), "GET", 200, 0, 1, 0, 0, null);
        String token = begin("gps");
        LanviZa.setCurrentScreen("Cart");
        LanviZa.addNamedEvent("paid");
        long now = System.currentTimeMillis();
        // Start and end are 40 ms apart, so the server sees a responseTime of 40.
        LanviZa.addNetworkEvent(URI.create("https://shop.test/pay"), "POST", 201, now, now + 40, 10, 20, null);
        Location location = new Location("gps");
        location.setLatitude(32.5);
        location.setLongitude(34.75);
        LanviZa.updateLocation(location);
        // Four sample bytes; the upload checked below is a 44-byte WAV header plus these four.
        LanviZa.addAudioSample(new AudioSample(new byte[]{1, 2, 3, 4}, 7, 1, 1, 16, 8000));

        JSONObject place = awaitEvent(token, 6).getJSONObject("data");
        assertEquals(32.5, place.getDouble("lat"), 0);
        assertEquals(34.75, place.getDouble("long"), 0);
        assertTrue(events(token, 18).stream().anyMatch(e -> e.optJSONObject("data").optString("name").equals("Cart")));
        assertEquals("paid", events(token, 25).get(0).getJSONObject("data").getString("name"));
        List<JSONObject> network = events(token, 24);
        assertEquals("only the one added in the session", 1, network.size());
        assertEquals("40", network.get(0).getJSONObject("data").getString("responseTime"));
        // Audio arrives as its own request, with the samples in a separate part.
        StandInServer.Request audio = server.await(token, Constants.SESSION_START_METHOD, 1, 5000).get(0);
        assertEquals("8000", audio.fields.get("sampleRate"));
        byte[] wav = audio.parts.get("samples").bytes;
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(44 + 4, wav.length);
    }

    @Test
    public void logEventsAreFilteredAndDeveloperEventsCapped() throws Exception {
        // The filter drops any message containing secret, whatever its level or tag.
        LanviZa.setLogEventFilter((level, tag, message) -> !message.contains("secret"));
        server.setOptions("");
        LanviZa.begin(activity, APP_TOKEN);
        // Logged before the server replies; the assertions below show it is kept and stamped
        // between 0 and 1 second of session time.
        LanviZa.addLogEvent("App", "before the server replied");
        await(() -> LanviZa.getSessionUrl() != null);
        String token = server.getSessionTokens().get(0);
        LanviZa.addLogEvent("App", "a secret");
        // Lines tagged dalvikvm are expected to be dropped as well.
        LanviZa.addLogEvent("dalvikvm", "GC freed");
        // Three messages and three throwables make six developer events, of which only five reach
        // the server.
        for (int i = 0; i < 3; i++) {
            LanviZa.addMessage("message " + i);
            LanviZa.logThrowable(new IllegalStateException("error " + i));
        }
        LanviZa.addLogEvent("App", "last");
        await(() -> logTexts(token).contains("last"));

        assertEquals(List.of("before the server replied", "last"), logTexts(token));
        double ts = events(token, 1).get(0).getDouble("ts");
        assertTrue("stamped at the session start: " + ts, ts >= 0 && ts < 1);
        List<JSONObject> developer = metaEvents(token, 24);
        assertEquals(5, developer.size());
        assertEquals("developer", developer.get(0).getJSONObject("data").getString("source"));
    }

    @Test
    public void capturedLogLinesOfThisProcessBecomeLogEvents() throws Exception {
        String token = begin("");
        // Reads the session manager's log listener by reflection so parsed lines can be delivered
        // the way the reader would deliver them.
        Field sdk = LanviZa.class.getDeclaredField("sessionManager");
        sdk.setAccessible(true);
        LogListener receiver = (LogListener) field(sdk.get(null), "logListener");
        LanviZa.setLogEventFilter((level, tag, message) -> !message.contains("secret"));
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        String pid = String.valueOf(android.os.Process.myPid());
        File log = new File(activity.getFilesDir(), "logcat.txt");
        // The second line's pid is 1 followed by this pid, so it names another process; of the
        // five lines, only the first is expected to become a log event, the rest being dropped by
        // parseLine or the listener.
        Files.write(log.toPath(), List.of(time + " W/Payments( " + pid + "): card declined",
                time + " I/Other( 1" + pid + "): another process", time + " D/dalvikvm( " + pid + "): GC freed",
                time + " I/Payments( " + pid + "): a secret", "not a log line"));

        LogcatReader reader = new LogcatReader(receiver);
        Method parseLine = LogcatReader.class.getDeclaredMethod("parseLine", String.class, String.class);
        parseLine.setAccessible(true);
        for (String line : Files.readAllLines(log.toPath())) {
            // parseLine gets the line and this process's pid and returns null for a line it
            // rejects.
            Object entry = parseLine.invoke(reader, line, pid);
            if (entry != null) {
                receiver.onLogEntry((Long) field(entry, "timestamp"), (String) field(entry, "level"),
                        (String) field(entry, "tag"), (String) field(entry, "text"));
            }
        }
        LanviZa.addLogEvent("App", "last");
        await(() -> logTexts(token).contains("last"));

        assertEquals(List.of("card declined", "last"), logTexts(token));
        JSONObject captured = events(token, 1).get(0);
        assertEquals("W", captured.getJSONObject("data").getString("level"));
        assertEquals("Payments", captured.getJSONObject("data").getString("tag"));
        // The line's time is now, so its offset from the session start stays under a minute.
        assertTrue("seconds since the session start", captured.getDouble("ts") >= 0 && captured.getDouble("ts") < 60);
    }

    @Test
    public void userIdAndAttributesReachTheServer() throws Exception {
        String token = begin("");
        // setAttribute returns true only when the value changes; a repeat or a null key gives
        // false.
        assertTrue(LanviZa.setAttribute("plan", "gold"));
        assertFalse("unchanged", LanviZa.setAttribute("plan", "gold"));
        assertFalse("no key", LanviZa.setAttribute(null, "x"));
        LanviZa.setCorrelationId("user-7", Collections.singletonMap("team", "blue"));
        // The second id's call adds no kind-20 meta event: only plan and the first id's team are
        // expected.
        LanviZa.setCorrelationId("user-8", Collections.singletonMap("team", "red"));

        // The first identify request carries the first correlation id.
        JSONObject identify = new JSONObject(server.await(token, Constants.APP_INFO_METHOD, 1, 5000).get(0).fields.get("data"));
        assertEquals("user-7", identify.getString("correlationId"));
        LanviZa.addNamedEvent("done");
        awaitEvent(token, 25);
        assertEquals(2, metaEvents(token, 20).size());
        assertEquals("gold", metaEvents(token, 20).get(0).getString("plan"));
        assertEquals("blue", metaEvents(token, 20).get(1).getString("team"));
    }

    @Test
    public void attachedFilesAreUploadedAtMostFive() throws Exception {
        String token = begin("");
        // A missing file uploads nothing.
        LanviZa.attachFile(new File(activity.getFilesDir(), "missing.txt"));
        for (int i = 0; i < 6; i++) {
            File file = new File(activity.getFilesDir(), "notes.txt");
            // Same name each round with new content; after the first, uploads are renamed.
            Files.write(file.toPath(), ("note " + i).getBytes(StandardCharsets.UTF_8));
            LanviZa.attachFile(file);
        }
        await(() -> metaEvents(token, 23).size() == 5);

        List<StandInServer.Request> uploads = server.getRequests(token, Constants.FILE_METHOD);
        assertEquals(5, uploads.size());
        // The second upload gets -0 inserted before the extension.
        assertEquals("notes-0.txt", uploads.get(1).fields.get("name"));
        JSONObject event = metaEvents(token, 23).get(0);
        assertEquals("notes.txt", event.getString("name"));
        // The meta event keeps the file's own name and points at the server's files path.
        assertTrue(event.getString("url").startsWith("https://" + server.getHost() + "/files/"));
    }

    @Test
    public void aFileWithoutExtensionKeepsItsName() throws Exception {
        String token = begin("");
        File file = new File(activity.getFilesDir(), "notes");
        Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));
        LanviZa.attachFile(file);
        LanviZa.attachFile(file);
        List<StandInServer.Request> uploads = server.await(token, Constants.FILE_METHOD, 2, 10000);
        assertEquals("notes", uploads.get(0).fields.get("name"));
        // Without an extension, the suffix goes at the end of the name.
        assertEquals("notes-0", uploads.get(1).fields.get("name"));
    }

    @Test
    public void aNewSessionMayAttachFiveFilesAgain() throws Exception {
        String first = begin("");
        File file = new File(activity.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "note".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 5; i++) {
            LanviZa.attachFile(file);
        }
        server.await(first, Constants.FILE_METHOD, 5, 10000);
        LanviZa.stop();
        String second = begin("");
        LanviZa.attachFile(file);
        // A fresh session starts the count and the naming again, so the file keeps its plain name.
        assertEquals("notes.txt", server.await(second, Constants.FILE_METHOD, 1, 10000).get(0).fields.get("name"));
    }

    private List<String> logTexts(String token) {
        // The text of each log event (type 1), in the order the server lists them.
        return events(token, 1).stream().map(e -> e.optJSONObject("data").optString("text")).collect(Collectors.toList());
    }

    /** The data of the session's meta events (type 16) of that kind. */
    private List<JSONObject> metaEvents(String token, int kind) {
        return events(token, 16).stream().map(e -> e.optJSONObject("data"))
                .filter(d -> d.optInt("type") == kind).collect(Collectors.toList());
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
