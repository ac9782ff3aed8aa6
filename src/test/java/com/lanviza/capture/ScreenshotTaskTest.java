/*
 * Builds a ScreenshotTask wired as in production, but with a proxy SessionInfo, an EventQueue that
 * only records events, and a listener that records byte counts, and points its client at a local
 * HTTP server. setUp lays out an activity with a visible text, a password field and a text view
 * whose id is hidden through ViewHider. runUntilUpload runs the task and idles the main looper
 * repeatedly until the server receives a frame. The tests check that the frame arrives as a JPEG
 * with masked view-tree and text events, that an unchanged screen is not sent again, and that an
 * Encryptor moves the upload to the raw method with only the encrypted bytes in the body. tearDown
 * stops the task, then the server.
 */
package com.lanviza.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.core.SessionInfo;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.options.DefaultOptions;
import com.lanviza.session.SessionState;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.Encryptor;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** ScreenshotTask set up as SessionManager does, capturing a real activity and uploading to a local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTaskTest {

    private HttpServer server;
    /**
     * Each element is {URL-decoded query, raw body bytes}; decoding the query lets the assertions
     * match plain key=value pairs.
     */
    private final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
    /**
     * A copy-on-write list lets eventData iterate while addEvent appends without a
     * ConcurrentModificationException.
     */
    private final List<Event> recorded = new CopyOnWriteArrayList<>();
    /**
     * Byte counts passed to onBytesSent, compared with the size of the uploaded body.
     */
    private final BlockingQueue<Integer> sent = new LinkedBlockingQueue<>();
    private ScreenshotTask task;
    /**
     * Kept so the first test can change its text and background to make a new frame.
     */
    private TextView shown;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new Object[]{URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8"), exchange.getRequestBody().readAllBytes()});
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        shown = new TextView(activity);
        shown.setText("shown text");
        EditText password = new EditText(activity);
        // The password variation makes this field's text one that must appear in neither the view
        // tree nor the text events.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("pass-word");
        TextView hidden = new TextView(activity);
        hidden.setText("hidden text");
        // 4242 is the id passed to hider.hideViewId below, so this view's text must be kept out of
        // the events.
        hidden.setId(4242);
        layout.addView(shown);
        layout.addView(password);
        layout.addView(hidden);
        activity.setContentView(layout);
        // Idling lets the new content view lay out before the first capture.
        shadowOf(Looper.getMainLooper()).idle();

        ViewHider hider = new ViewHider();
        hider.hideViewId(4242);
        DefaultOptions options = new DefaultOptions();
        // Both view-tree and text recording are switched on, so the capture produces the events
        // that eventData later searches for the masked strings.
        options.setRecordViewTree(true);
        options.setRecordTextOnScreen(true);
        // A zero interval keeps the interval from holding back the back-to-back run calls in
        // runUntilUpload.
        options.setScreenshotInterval(0);
        SessionState state = new SessionState();
        state.setSessionToken("TOKEN");
        // The proxy answers only the five method names listed; any other method gets null, and a
        // method with a primitive return type would then throw a NullPointerException.
        SessionInfo info = (SessionInfo) Proxy.newProxyInstance(SessionInfo.class.getClassLoader(), new Class[]{SessionInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isSessionActive": return true;
                        case "isRecordingPaused": return false;
                        case "getViewHider": return hider;
                        case "getSession": return state;
                        case "getAppToken": return "APP";
                        default: return null;
                    }
                });
        EventQueue queue = new EventQueue() {
            @Override
            public void addEvent(Event e) {
                recorded.add(e);
            }
        };
        // Only onBytesSent is recorded; a lost network and a slow capture are ignored.
        task = new ScreenshotTask(queue, options, info, null, new ScreenshotTask.ScreenshotListener() {
            @Override
            public void onNetworkLost() {
            }

            @Override
            public void onBytesSent(int bytes) {
                sent.add(bytes);
            }

            @Override
            public void onSlowCapture(long elapsed) {
            }
        });
        // The client is set after construction and points at the local server's /services/ path.
        task.setRestClient(new ServerClient("http://127.0.0.1:" + server.getAddress().getPort() + "/services/"));
    }

    @After
    public void tearDown() {
        // The task is stopped before the server, so no capture is still uploading when the server
        // goes away.
        task.stop();
        server.stop(0);
    }

    /** Runs the task (on the main thread, as the timer's post does) until a frame reaches the server. */
    private Object[] runUntilUpload() throws InterruptedException {
        // Up to 200 tries with a 20 ms poll each gives roughly four seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            task.run();
            // Idling runs whatever the task posted to the main thread, where the capture takes
            // place.
            shadowOf(Looper.getMainLooper()).idle();
            Object[] request = requests.poll(20, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
        }
        throw new AssertionError("no upload");
    }

    /**
     * Returns the data of the first recorded event with this type and seq, or an empty string when
     * none matches, so the contains checks then fail.
     */
    private String eventData(int type, int seq) {
        for (Event e : recorded) {
            if (e.getType() == type && e.getData().optInt("seq") == seq) {
                return e.getData().toString();
            }
        }
        return "";
    }

    @Test
    public void maskedFrameIsUploadedAsJpegAndAnUnchangedFrameIsNotSentAgain() throws Exception {
        Object[] request = runUntilUpload();
        String query = (String) request[0];
        // The trailing & makes sure the method value is not merely the prefix of a longer name.
        assertTrue(query, query.startsWith("method=" + Constants.SCREENSHOT_METHOD + "&"));
        assertTrue(query, query.contains("sessionToken=TOKEN") && query.contains("seq=1"));
        byte[] body = (byte[]) request[1];
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the frame was compressed as JPEG.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{body[0], body[1]});

        String tree = eventData(Event.VIEWTREE, 1);
        String texts = eventData(Event.TEXT_ON_SCREEN, 1);
        assertTrue(tree, tree.contains("shown text"));
        assertTrue(texts, texts.contains("shown text"));
        // Neither the hidden view's text nor the password may appear in either event.
        for (String secret : new String[]{"hidden text", "pass-word"}) {
            assertFalse(tree, tree.contains(secret));
            assertFalse(texts, texts.contains(secret));
        }

        // The listener must report exactly the size of the uploaded body.
        assertEquals(body.length, (int) sent.poll(5, TimeUnit.SECONDS));
        // The upload runs on a looper thread named lanviza-screenshot-handler, found here by its
        // name so that it can be idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("lanviza-screenshot-handler")) {
                shadowOf(looper).idle(); // the upload's cycle has ended
            }
        }

        // The same screen again is captured but skipped; the next upload is the changed screen.
        task.run();
        shadowOf(Looper.getMainLooper()).idle();
        shown.setText("changed text");
        // The text and the background both change, so the next frame differs from the one that was
        // skipped.
        shown.setBackgroundColor(Color.RED);
        request = runUntilUpload();
        // seq=2 on the next upload shows that the skipped frame did not use up a sequence number.
        assertTrue((String) request[0], ((String) request[0]).contains("seq=2"));
        assertTrue(eventData(Event.TEXT_ON_SCREEN, 2).contains("changed text"));
    }

    @Test
    public void withAnEncryptorTheFrameGoesThroughTheRawUpload() throws Exception {
        // A one-element array lets the anonymous Encryptor hand back the bytes it received, since
        // a captured local cannot be reassigned.
        byte[][] plain = new byte[1][];
        task.setEncryptor(new Encryptor() {
            @Override
            public byte[] encrypt(byte[] bytes) {
                plain[0] = bytes;
                // A fixed result lets the test check that the body is exactly the encryptor's
                // output.
                return new byte[]{1, 2, 3};
            }

            @Override
            public String encryptToString(byte[] bytes) {
                return null;
            }
        });
        Object[] request = runUntilUpload();
        assertTrue((String) request[0], ((String) request[0]).startsWith("method=" + Constants.RAW_UPLOAD_METHOD + "&"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) request[1]);
        // A second plaintext byte of 0xD8 shows that the encryptor received the JPEG before it was
        // encrypted.
        assertEquals((byte) 0xd8, plain[0][1]);
        // On this path no view-tree or text events reach the queue.
        assertTrue(recorded.isEmpty());
    }
}
