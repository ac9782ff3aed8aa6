package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.capture.GlSurfaceSnapshotView;
import com.lanviza.stub.StandInServer;
import com.lanviza.utils.Constants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Jobs 6 and 7: screenshots, encryption. NATIVE graphics draw real pixels (LEGACY frames are black and skipped). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureJobsTest extends AppHarness {

    @After
    public void clearScreenshotCallback() {
        LanviZa.setScreenshotCallback(null);
    }

    /**
     * Adds a 40-pixel-high text row with a solid background, so its pixels can be told apart in a
     * frame.
     */
    private TextView text(LinearLayout layout, String s, int background) {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setBackgroundColor(background);
        v.setHeight(40);
        layout.addView(v);
        return v;
    }

    private List<StandInServer.Request> awaitRequests(String token, String method, int count) throws InterruptedException {
        await(() -> server.getRequests(token, method).size() >= count);
        return server.getRequests(token, method);
    }

    /**
     * Samples the frame at the view's centre, scaled by frame width over root width because the
     * uploaded frame may be smaller: with a root 480 wide, a frame 240 wide and a view at x 100 of
     * width 40, x becomes 60.
     */
    private static int colorAt(Bitmap frame, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float scale = frame.getWidth() / (float) v.getRootView().getWidth();
        return frame.getPixel((int) ((at[0] + v.getWidth() / 2) * scale), (int) ((at[1] + v.getHeight() / 2) * scale));
    }

    /**
     * Scans every pixel of the view's scaled rectangle for a strong red, using the same scaling as
     * colorAt.
     */
    private static boolean showsRed(Bitmap frame, View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float scale = frame.getWidth() / (float) v.getRootView().getWidth();
        for (int x = (int) (at[0] * scale); x < (int) ((at[0] + v.getWidth()) * scale); x++) {
            for (int y = (int) (at[1] * scale); y < (int) ((at[1] + v.getHeight()) * scale); y++) {
                int c = frame.getPixel(x, y);
                if (Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90) return true;
            }
        }
        return false;
    }

    @Test
    public void framesAreMaskedUploadedAsJpegAndAnUnchangedScreenIsSkipped() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView shown = text(layout, "shown text", Color.BLUE);
        EditText password = new EditText(activity);
        // Both password variants, text and numeric, are covered; the pin's text is red, so any
        // unmasked digit would show up in showsRed.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("pass-word");
        layout.addView(password);
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setText("4321");
        pin.setTextColor(Color.RED);
        layout.addView(pin);
        TextView byId = text(layout, "id text", Color.RED);
        byId.setId(4242);
        LanviZa.hideViewId(4242);
        LanviZa.hideView(text(layout, "view text", Color.RED));
        activity.setContentView(layout);

        String token = begin("video,viewtree,text-on-screen");
        StandInServer.Request shot = awaitRequests(token, Constants.SCREENSHOT_METHOD, 1).get(0);
        assertEquals("1", shot.fields.get("seq"));
        Bitmap frame = BitmapFactory.decodeByteArray(shot.body, 0, shot.body.length);
        assertTrue(Color.blue(colorAt(frame, shown)) > 200);
        int masked = colorAt(frame, byId);
        // A masked region must not keep the red background of the view hidden by id.
        assertFalse(Color.red(masked) > 200 && Color.green(masked) < 100);
        assertFalse(showsRed(frame, pin));
        // Types 23 and 28 are the events whose text is searched below; none may hold the password,
        // the pin or the hidden views' text.
        await(() -> !events(token, 23).isEmpty() && !events(token, 28).isEmpty());
        String seen = events(token, 23).toString() + events(token, 28);
        assertTrue(seen, seen.contains("shown text"));
        for (String secret : new String[]{"pass-word", "4321", "id text", "view text"}) {
            assertFalse(seen, seen.contains(secret));
        }

        // Waiting 2.5 seconds through await keeps the main looper running so capture ticks happen;
        // with nothing changed, no second frame may arrive.
        long end = System.currentTimeMillis() + 2500;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(1, server.getRequests(token, Constants.SCREENSHOT_METHOD).size());
        // A visible change must yield the next frame, numbered 2.
        shown.setText("changed text");
        assertEquals("2", awaitRequests(token, Constants.SCREENSHOT_METHOD, 2).get(1).fields.get("seq"));
    }

    @Test
    public void framesTheAppDrawsThroughTheScreenshotCallbackAreUploaded() throws Exception {
        Bitmap own = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.GREEN);
        // The callback hands in the app's own 200 by 100 green bitmap instead of a drawn screen.
        LanviZa.setScreenshotCallback(() -> LanviZa.addScreenshot(own));
        String token = begin("video");
        byte[] jpeg = awaitRequests(token, Constants.SCREENSHOT_METHOD, 1).get(0).body;
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // A width twice the height shows that the 2:1 aspect survived any scaling.
        assertEquals(2 * frame.getHeight(), frame.getWidth());
        assertTrue(Color.green(frame.getPixel(10, 10)) > 200 && Color.red(frame.getPixel(10, 10)) < 50);
    }

    @Test
    public void aGlSurfaceWhoseRendererIsNotSetYetDoesNotHangTheCapture() throws Exception {
        LinearLayout layout = new LinearLayout(activity);
        // Without a renderer, queueing an event on the surface throws.
        layout.addView(new GLSurfaceView(activity), new LinearLayout.LayoutParams(100, 100));
        activity.setContentView(layout);
        // A capture left waiting on the main thread for good is woken here, and the test fails.
        Thread main = Thread.currentThread();
        boolean[] hung = {false};
        // Timer runs on its own thread, so it can inspect the test thread's state and stack while
        // that thread is blocked; it first looks after one second, then every second.
        Timer watchdog = new Timer();
        watchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                if (main.getState() == Thread.State.WAITING && Arrays.stream(main.getStackTrace())
                        .anyMatch(f -> f.getClassName().equals(GlSurfaceSnapshotView.class.getName()))) {
                    hung[0] = true;
                    main.interrupt();
                }
            }
        }, 1000, 1000);
        String token = begin("video");
        awaitRequests(token, Constants.SCREENSHOT_METHOD, 1);
        // Cancelled before asserting, so the timer thread cannot interrupt a later test.
        watchdog.cancel();
        assertFalse(hung[0]);
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit key leaves room for the wrapped AES key and the IV in one PKCS#1 block each.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** The PEM body of the public key, as the app passes it. */
    private static String pem(KeyPair pair) {
        // Base64 of the key's X.509 encoding with MIME line breaks, without the PEM header and
        // footer lines.
        return Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** Unwraps the announced AES key and IV with the private key and decrypts the bytes with them. */
    private static byte[] decrypt(KeyPair pair, JSONObject announcement, byte[] bytes) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        byte[][] keyAndIv = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // Each value is Base64 of an RSA block whose plaintext is itself Base64 text, hence
            // the two decodes.
            String wrapped = announcement.getJSONObject("data").getString(i == 0 ? "aesKey" : "aesIv");
            keyAndIv[i] = Base64.getDecoder().decode(rsa.doFinal(Base64.getDecoder().decode(wrapped)));
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv[0], "AES"), new IvParameterSpec(keyAndIv[1]));
        return aes.doFinal(bytes);
    }

    private JSONObject announcement(String token) throws Exception {
        // Keeps meta events (type 16) whose data type is 28 and requires exactly one, so a key is
        // announced once per session.
        List<JSONObject> keys = events(token, 16);
        keys.removeIf(e -> e.optJSONObject("data").optInt("type") != 28);
        assertEquals(1, keys.size());
        return keys.get(0);
    }

    private String awaitEncryptedLine(String token, KeyPair pair) throws Exception {
        // Matches on the serialised events first, then takes the first app-tagged line in order
        // and decrypts its Base64 text.
        await(() -> events(token, 29).toString().contains("\"tag\":\"app\""));
        for (JSONObject line : events(token, 29)) {
            if ("app".equals(line.getJSONObject("data").getString("tag"))) {
                return new String(decrypt(pair, announcement(token), Base64.getDecoder().decode(line.getJSONObject("data").getString("text"))), "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void aPublicKeyIsAnnouncedAndLogLinesAndFramesAreEncryptedWithIt() throws Exception {
        KeyPair pair = keyPair();
        LanviZa.setPublicKey(pem(pair));
        String token = begin("video");
        LanviZa.addLogEvent("app", "secret line");
        assertEquals("secret line", awaitEncryptedLine(token, pair));
        // No plain log event (type 1) may appear once a key is set.
        assertTrue(events(token, 1).isEmpty());
        byte[] frame = decrypt(pair, announcement(token), awaitRequests(token, Constants.RAW_UPLOAD_METHOD, 1).get(0).body);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the decrypted raw upload is a JPEG
        // frame; plain screenshot uploads must be absent.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{frame[0], frame[1]});
        assertTrue(server.getRequests(token, Constants.SCREENSHOT_METHOD).isEmpty());
    }

    @Test
    public void aKeyTooShortToAnnounceTheAesKeyEncryptsNoLogLineWithIt() throws Exception {
        String token = begin("");
        // Two 192-bit primes give a modulus near 384 bits, a 48-byte block, so PKCS#1 v1.5 padding
        // leaves at most 37 bytes of plaintext.
        BigInteger modulus = BigInteger.probablePrime(192, new Random()).multiply(BigInteger.probablePrime(192, new Random()));
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537)));
        LanviZa.setPublicKey(Base64.getMimeEncoder().encodeToString(key.getEncoded()));
        LanviZa.addLogEvent("app", "secret line");
        // The later named event (type 25) arriving shows the log line had its chance to be sent,
        // so its absence means something.
        LanviZa.addNamedEvent("after");
        awaitEvent(token, 25);
        assertFalse(events(token, 29).toString().contains("\"tag\":\"app\""));
    }

    @Test
    public void aSecondPublicKeyIsIgnored() throws Exception {
        KeyPair first = keyPair();
        LanviZa.setPublicKey(pem(first));
        // The second call must not replace the first key; the line still decrypts with the first
        // private key.
        LanviZa.setPublicKey(pem(keyPair()));
        String token = begin("");
        LanviZa.addLogEvent("app", "secret line");
        assertEquals("secret line", awaitEncryptedLine(token, first));
    }
}
