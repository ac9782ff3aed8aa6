/*
 * Drives the feedback activity under Robolectric against a throwaway HTTP server on localhost.
 * open writes a blank 20×20 PNG into the app's files directory and starts the activity with that
 * path, a session token, default options, the server URL and the files directory as extras. send
 * fills the email and text fields and clicks the button found by its content description. The
 * server's handler records each request's raw query and body in a queue that the tests poll, and
 * stopServer shuts the server down after each test. The tests check the multipart upload, storage
 * through FeedbackStore when the server is gone, the translated refusal of blank text, and the
 * toolbar's colour swatch.
 */
package com.lanviza.activities;

import static com.lanviza.AppHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanviza.FeedbackOptions;
import com.lanviza.activities.feedback.CircleToggleButton;
import com.lanviza.activities.feedback.DrawingToolbar;
import com.lanviza.activities.feedback.DrawingView;
import com.lanviza.activities.feedback.FeedbackView;
import com.lanviza.activities.feedback.FeedbackScreen;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.modules.feedback.FeedbackStore;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Constants;
import com.lanviza.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The feedback screen with the extras session.feedback.FeedbackForm starts it with. */
@RunWith(RobolectricTestRunner.class)
public class ProvideFeedbackActivityTest {

    /**
     * Set by startServer and set back to null by the first test once it stops the server itself,
     * so stopServer does not stop it a second time.
     */
    private HttpServer server;
    /**
     * Each element is {raw query, body}; the body is decoded as ISO-8859-1 so every byte maps to
     * one char and the multipart text stays searchable even with the PNG's binary bytes in it.
     */
    private final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
    private final String filesDir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private String startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress when
        // the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(new String[]{exchange.getRequestURI().getRawQuery(), new String(body, StandardCharsets.ISO_8859_1)});
            // The length 2 matches the two bytes of the "{}" body written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/";
    }

    private ProvideFeedbackActivity open(String serverUrl) {
        File shot = new File(filesDir, "shot.png");
        // The screenshot file has to exist before the activity starts, since only its path goes in
        // as an extra; an empty ARGB bitmap is enough.
        FileUtils.trySaveBytes(shot, BitmapUtils.toPngBytes(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProvideFeedbackActivity.class)
                .putExtra(Constants.ENCODED_20, new FeedbackOptions.Builder().build())
                .putExtra(Constants.ENCODED_23, "token-1")
                .putExtra(Constants.ENCODED_26, shot.getAbsolutePath())
                .putExtra(Constants.ENCODED_28, serverUrl)
                .putExtra(Constants.ENCODED_37, filesDir);
        // setup runs create, start and resume, so the view tree exists by the time send looks it
        // up.
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, intent).setup().get();
    }

    private static void send(ProvideFeedbackActivity activity, String email, String text) {
        // The content root is expected to hold a FeedbackScreen as its first child; the cast fails
        // if that layout changes.
        FeedbackScreen view = (FeedbackScreen) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view.getEmailField().setText(email);
        view.getFeedbackField().setText(text);
        ArrayList<View> found = new ArrayList<>();
        // The send button has no id to use here, so it is found by its content description; get(0)
        // throws if no view carries that description.
        view.findViewsWithText(found, FeedbackView.SEND_FEEDBACK_DESCRIPTION, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search that returns the first match in pre-order, checking the view itself
        // before its children, or null when nothing matches.
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View match = find(((ViewGroup) view).getChildAt(i), type);
            if (match != null) return match;
        }
        return null;
    }

    @Test
    public void sendsTextEmailAndScreenshotOrStoresThemWhenTheServerIsUnreachable() throws Exception {
        ProvideFeedbackActivity activity = open(startServer());
        send(activity, "me@example.com", "It broke");
        // The send happens off the test thread, so the poll waits up to five seconds and returns
        // null if no request arrives.
        String[] request = requests.poll(5, TimeUnit.SECONDS);
        assertEquals("method=" + Constants.FEEDBACK_METHOD, request[0]);
        // Each multipart part header ends with a blank line (CRLF CRLF) before its value, so these
        // strings match a field name directly followed by its value.
        assertTrue(request[1].contains("name=\"text\"\r\n\r\nIt broke"));
        assertTrue(request[1].contains("name=\"email\"\r\n\r\nme@example.com"));
        assertTrue(request[1].contains("name=\"sessionToken\"\r\n\r\ntoken-1"));
        assertTrue(request[1].contains("name=\"screenshot\""));
        // After a successful send the activity finishes and FeedbackStore holds nothing.
        await(activity::isFinishing);
        assertEquals(0, FeedbackStore.countStoredFeedback(filesDir));

        // The URL is taken from the still-running server's port, so the second activity targets an
        // address where nothing listens once the server is stopped.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/";
        server.stop(0);
        server = null;
        activity = open(url);
        send(activity, "me@example.com", "Offline");
        await(activity::isFinishing);
        // With the server unreachable the feedback is kept, leaving exactly one stored entry.
        assertEquals(1, FeedbackStore.countStoredFeedback(filesDir));
    }

    @Test
    @Config(qualifiers = "iw")
    public void emptyTextIsRefusedWithTheTranslatedMessage() throws Exception {
        ProvideFeedbackActivity activity = open(startServer());
        // Two spaces are expected to count as empty text, so whitespace alone must be refused.
        send(activity, "me@example.com", "  ");
        // Idling the main looper runs the posted work that shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        String message = TranslationFactory.create(activity).translate("Please fill in the form");
        // Under the iw qualifier the translation must differ from the English key; otherwise the
        // next assertion could not show that the toast was translated.
        assertFalse(message.equals("Please fill in the form"));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // No request within 300 ms shows that nothing was sent.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void toolbarColourPressChangesTheDrawingColour() throws Exception {
        // This test makes no request, so the URL only has to be well formed.
        ProvideFeedbackActivity activity = open("http://127.0.0.1:1/");
        View root = activity.findViewById(android.R.id.content);
        // Discard, then black, white, red swatches.
        ((CircleToggleButton) ((DrawingToolbar) find(root, DrawingToolbar.class)).getChildAt(3)).setPressed(true);
        DrawingView drawing = (DrawingView) find(root, DrawingView.class);
        // The paint field is private, so reflection reads the colour that the drawing view will
        // draw with.
        Field paint = DrawingView.class.getDeclaredField("paint");
        paint.setAccessible(true);
        assertEquals(Color.RED, ((android.graphics.Paint) paint.get(drawing)).getColor());
    }
}
