package com.lanviza.capture;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceHolder;
import android.webkit.WebView;

import com.lanviza.LogTags;
import com.lanviza.core.ActivityTracker;
import com.lanviza.core.SessionInfo;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.crash.CrashHandler;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.options.Config;
import com.lanviza.transport.api.NetworkStatus;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.BitmapFingerprint;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.Constants;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.ViewNode;
import com.lanviza.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timer task for periodic capture and upload. Each run either retries a failed upload or starts a
 * new capture. Results arrive through callbacks and are processed on a single handler thread by
 * captureCallback.
 */
public class ScreenshotTask extends TimerTask {
    /**
     * Shared by all instances. Single-use captures from scheduleOnce are kept here so onScreenshot
     * can feed them frames.
     */
    private static final Set<ScreenshotManager> activeCaptures = new HashSet<>();
    /**
     * Static, set by setExternalProvider, and read by every later scheduleOnce.
     */
    private static Runnable externalProvider;

    private final EventQueue eventLogger;
    private final Config settings;
    private final SessionInfo session;
    private final ScreenshotListener screenshotListener;
    private final ScreenshotManager capturer;
    private final HandlerThread handlerThread;
    private final Handler handler;

    private volatile boolean stopped = false;
    private boolean paused = false;
    /**
     * Set when a capture or resend starts. Cleared when the cycle ends in any way: upload success
     * or failure, black or unchanged frame, or error. While it is set, run() starts nothing new.
     */
    private boolean busy = false;
    private Bitmap lastBitmap = null;
    private PixelBuffer pendingRaw = null;
    private DelayBackoff intervalTimer;
    private ViewNode viewNode = null;
    private Set<String> textOnScreen = null;
    private List<ElementInfo> adInfo = null;
    private BitmapFingerprint bitmapHash = null;
    private UploadPayload pendingUpload;
    private ServerClient restClient;
    private long lastCaptureTime;
    /**
     * Also stamped by resetState after a successful upload, so run() waits one delay after every
     * finished cycle.
     */
    private long lastFailureTime = 0;
    private int sequence = 0;
    /**
     * SENT means nothing is pending. Each FAILED value records which upload call must be repeated
     * for pendingUpload.
     */
    private SendState sendState = SendState.SENT;
    private Encryptor encryptor = null;

    public ScreenshotTask(EventQueue eventLogger, Config settings, SessionInfo manager,
                          ActivityTracker currentActivityProvider, final ScreenshotListener l) {
        this.eventLogger = eventLogger;
        this.settings = settings;
        this.session = manager;
        this.screenshotListener = l;

        // Starts at the configured interval. Each capture duration is fed to adjust().
        this.intervalTimer = new DelayBackoff(settings.getScreenshotInterval());

        setPaused(manager.isRecordingPaused());

        capturer = new ScreenshotManager(ScreenshotManager.CaptureMode.MULTIPLE_USE,
                settings, currentActivityProvider,
                manager.getViewHider(),
                new ScreenshotCallbacks() {

                    @Override
                    public void onScreenshotReady(Bitmap bitmap, ViewNode viewNode, Set<String> textOnScreen, List<ElementInfo> adInfo) {
                        lastBitmap = bitmap;

                        ScreenshotTask.this.adInfo = adInfo;
                        ScreenshotTask.this.viewNode = viewNode;
                        ScreenshotTask.this.textOnScreen = textOnScreen;
                        // handler is only assigned at the end of the constructor, so these
                        // callbacks must not fire before construction completes.
                        handler.post(captureCallback);
                    }

                    @Override
                    public void onViewsCaptured(PixelBuffer pb, long millis) {
                        lastCaptureTime = millis;
                        intervalTimer.adjust(lastCaptureTime);

                        // Raw GL pixels take precedence: captureCallback.run builds lastBitmap
                        // from pendingRaw.
                        lastBitmap = null;
                        pendingRaw = pb;
                        adInfo = null;
                        viewNode = null;
                        textOnScreen = null;
                        handler.post(captureCallback);
                    }

                    @Override
                    public void onBitmapCaptured(Bitmap bitmap, long millis) {
                        lastCaptureTime = millis;
                        intervalTimer.adjust(lastCaptureTime);

                        lastBitmap = bitmap;
                        adInfo = null;
                        viewNode = null;
                        textOnScreen = null;
                        handler.post(captureCallback);
                    }

                    @Override
                    public SurfaceHolder wrapSurfaceHolder(SurfaceHolder holder) {
                        return null;
                    }
                });

        // Every capture result is handled on this one thread, so captureCallback and its reused
        // stream see calls one at a time.
        handlerThread = new HandlerThread("lanviza-screenshot-handler", 1);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }

        if (restClient == null) {
            Log.d(LogTags.TAG, "restClient is not set!!");
            return;
        }

        if (paused) {
            return;
        }

        // Of the early returns, only this one is reported to the listener as a failure.
        if (settings.isVideoOnlyWifiEnabled() && !NetworkStatus.isWifiConnected()) {
            screenshotListener.onNetworkLost();
            return;
        }

        if (CrashHandler.isCrashing()) {
            // No new screenshot while the app is crashing
            return;
        }

        if (!session.isSessionActive()) {
            // No new screenshot while recording is not active
            return;
        }

        if (busy) {
            // We should not initiate a new screenshot if one is already in progress.
            return;
        }

        // For example, with a 1000 ms delay, a frame skipped at t=5000 blocks new captures until
        // t=6000.
        if (System.currentTimeMillis() - lastFailureTime < intervalTimer.getDelay()) {
            // Wait a full interval after a failed or skipped screenshot
            return;
        }

        // A failed upload is retried before any new capture. A failed state with no stored payload
        // falls through to a fresh capture.
        if (sendState != SendState.SENT) {
            // Last upload was not completed. Let's first try to finish that upload.
            UploadPayload buffered = pendingUpload;
            if (buffered != null) {
                busy = true;
                resend(buffered);
                return;
            }
        }

        busy = true;
        capturer.takeScreenshots(true);
    }

    /**
     * Repeats the upload over the same path that failed: the stored ciphertext via uploadRawBytes,
     * or the plain JPEG via uploadImage.
     */
    private void resend(UploadPayload payload) {
        try {
            Log.d(LogTags.TAG, "Resending previous screenshot");
            switch (sendState) {
                case FAILED_ENCRYPTED:
                    restClient.uploadRawBytes(payload.headers, payload.getPayload(), payload.transport);
                    break;
                case FAILED_UNENCRYPTED:
                    restClient.uploadImage(payload.headers, payload.body, payload.transport);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            Log.e(LogTags.TAG, Constants.SCREENSHOT_ERROR_MESSAGE, e);
            // A throwing resend drops the pending upload, clears busy and waits one delay.
            resetState();
        }
    }

    /**
     * Ends the current cycle after success or error. Stamping lastFailureTime makes the next
     * capture wait a full delay.
     */
    private void resetState() {
        sendState = SendState.SENT;
        pendingUpload = null;
        lastBitmap = null;
        busy = false;
        lastFailureTime = System.currentTimeMillis();
    }

    /**
     * Quitting drops messages still queued on the handler. The timer task itself is not cancelled
     * here.
     */
    public void stop() {
        handlerThread.quit();
    }

    public interface ScreenshotListener {
        void onNetworkLost();

        void onBytesSent(int bytes);

        void onSlowCapture(long elapsed);
    }

    public static final int TYPE_SCREENSHOT = 0;

    /**
     * One-off capture, separate from the periodic cycle, whose result goes to listener through the
     * FrameDispatcher. When an external provider is registered, the capturer stays in
     * activeCaptures until the dispatcher runs its pending task.
     */
    public static void scheduleOnce(SessionInfo info, ActivityTracker currentActivityProvider,
                                    final CaptureListener listener) {
        FrameDispatcher dispatcher = new FrameDispatcher(new CaptureListener() {
            @Override
            public void onCaptured(CaptureResult result) {
                listener.onCaptured(result);
            }
        });

        final ScreenshotManager capturer = new ScreenshotManager(ScreenshotManager.CaptureMode.SINGLE_USE,
                info.getConfig(), currentActivityProvider,
                info.getViewHider(),
                dispatcher);

        // If there is an already set up provider, we should use it.
        final Runnable provider = externalProvider;
        if (provider != null) {
            capturer.setExternalProvider(provider);
            activeCaptures.add(capturer);
            dispatcher.setPendingTask(new Runnable() {
                @Override
                public void run() {
                    activeCaptures.remove(capturer);
                }
            });
        }

        // Schedule timeouts for the frame dispatcher
        dispatcher.scheduleTimeout();

        // Start taking screenshots with this instance
        capturer.takeScreenshots(true);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void onScreenshot(Bitmap bitmap) {
        // Iterates over a copy, so removals from activeCaptures during delivery do not break the
        // loop.
        Set<ScreenshotManager> captures = new HashSet<>(activeCaptures);
        for(ScreenshotManager capture : captures) {
            capture.deliverBitmap(bitmap);
        }

        // If we have an active capture at this moment, deliver the frame to
        // continue it. Otherwise pass it to the existing screenshot-based
        // capture cycle.
        if (!capturer.deliverBitmap(bitmap)) {
            lastBitmap = bitmap;
            handler.post(captureCallback);
        }
    }

    public void setEncryptor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public void setRestClient(ServerClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Static, so it also applies to scheduleOnce calls made later from any instance.
     */
    public void setExternalProvider(Runnable r) {
        externalProvider = r;
        capturer.setExternalProvider(r);
    }

    public ScreenshotCallback getCaptureCallback() {
        return captureCallback;
    }

    private enum SendState {
        SENT, FAILED_ENCRYPTED, FAILED_UNENCRYPTED;
        public static SendState fromName(String name) {
            // Enum.valueOf throws for an unknown name and for null.
            return Enum.valueOf(SendState.class, name);
        }
    }

    public interface ScreenshotCallback extends Runnable {
        void onCaptured(String inputToken, Bitmap screenshotBitmap, ViewNode attachedViewNodeClone, Set<String> textOnScreen);
    }

    /**
     * onSuccess reports the size and resets state. onFailure reports a failure
     * and keeps the payload for a retry.
     */
    private class ScreenshotUploadCallback extends HttpCallback {
        private int screenshotSize;
        /**
         * Must be set before the upload starts, because markFailed uses it to choose the resend
         * path.
         */
        private boolean encrypted = false;

        private ScreenshotUploadCallback(int size) {
            super();
            this.screenshotSize = size;
        }

        @Override
        public void onSuccess(String str) {
            super.onSuccess(str);
            screenshotListener.onBytesSent(screenshotSize);
            resetState();
        }

        void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }

        @Override
        public void onFailure(Throwable e, String str) {
            super.onFailure(e, str);
            Log.d(LogTags.TAG, "Failed to send screenshot # " + sequence + ", Message: " + e.getMessage());
            screenshotListener.onNetworkLost();
            markFailed(encrypted);
        }
    }

    /**
     * pendingUpload is kept so the next run() retries it after waiting one delay.
     */
    private void markFailed(boolean encrypted) {
        sendState = encrypted ? SendState.FAILED_ENCRYPTED : SendState.FAILED_UNENCRYPTED;
        busy = false;
        lastFailureTime = System.currentTimeMillis();
    }

    private ScreenshotCallback captureCallback = new ScreenshotCallback() {
        // Reused for every capture and reset at the start of each one.
        private ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Weak keys let tracked WebViews be garbage collected.
        private final WeakHashMap<WebView, String> destinationUrls = new WeakHashMap<>(2);

        @Override
        public void onCaptured(String token, Bitmap original, ViewNode viewNode, Set<String> textOnScreen) {
            // A black frame is skipped like an unchanged one: no upload, sequence stays the same,
            // and the next capture waits a delay.
            if (BitmapUtils.isBlack(original)) {
                Log.d(LogTags.TAG, Constants.BLACK_SCREEN_MESSAGE);
                lastBitmap = null;
                ScreenshotTask.this.viewNode = null;
                ScreenshotTask.this.textOnScreen = null;
                busy = false;
                lastFailureTime = System.currentTimeMillis();
                return;
            }

            try {
                long timestamp = System.currentTimeMillis();

                stream.reset();
                int quality = settings.getJpegQuality();
                // Sizes are truncated toward zero. For example, scale 0.5 turns 1080x1920 into
                // 540x960. A scale that yields 0 makes this throw, which ends in resetState.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(original,
                        (int) (original.getWidth() * settings.getVideoScale()),
                        (int) (original.getHeight() * settings.getVideoScale()), true);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);

                // Incremented before any upload, so events and metadata share the number. It
                // advances even when the upload fails, and a retry reuses the stored metadata.
                sequence++;

                // View-tree and text events are logged only for unencrypted uploads.
                if (encryptor == null) {
                    if (viewNode != null) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("seq", sequence);
                        params.put("viewNode", viewNode);
                        Event event = new Event(Event.VIEWTREE, params);
                        eventLogger.addEvent(event);
                    }
                    if (textOnScreen != null && textOnScreen.size() > 0) {
                        Map<String, Object> params = new HashMap<>(2);
                        params.put("seq", sequence);
                        params.put("textOnScreen", new ArrayList<>(textOnScreen));
                        Event event = new Event(Event.TEXT_ON_SCREEN, params);
                        eventLogger.addEvent(event);
                    }
                }

                Map<String, String> metadata = new HashMap<>(8);
                metadata.put("sessionToken", session.getSession().getSessionToken());
                metadata.put("seq", String.valueOf(sequence));
                metadata.put("timestamp", String.valueOf(timestamp));
                metadata.put(Constants.APP_TOKEN_KEY, token);
                metadata.put("type", String.valueOf(TYPE_SCREENSHOT));
                metadata.put("lastScreenshotTime", String.valueOf(lastCaptureTime));
                metadata.put("interval", String.valueOf(intervalTimer.getDelay()));

                if (adInfo != null && adInfo.size() > 0) {
                    addAdInfo(adInfo, metadata);
                }

                // The size reported on success is the unencrypted JPEG size.
                final ScreenshotUploadCallback uploadCallback = new ScreenshotUploadCallback(stream.size());
                byte[] bytes = stream.toByteArray();

                // Stored before sending so a failure can be retried. In the encrypted case the
                // payload is replaced below, so a resend sends the same ciphertext.
                pendingUpload = new UploadPayload(metadata, bytes, uploadCallback);

                if (encryptor != null) {
                    Log.v(LogTags.TAG, "Sending out encrypted screenshot of " + bytes.length + " bytes");
                    byte[] encrypted = encryptor.encrypt(bytes);
                    Log.v(LogTags.TAG, "Encrypted array is " + encrypted.length + " bytes");
                    uploadCallback.setEncrypted(true);

                    pendingUpload.setPayload(encrypted);
                    restClient.uploadRawBytes(metadata, encrypted, uploadCallback);
                } else {
                    uploadCallback.setEncrypted(false);
                    restClient.uploadImage(metadata, bytes, uploadCallback);
                }

            } catch (GeneralSecurityException e) {
                // Encryption failed, the screenshot is skipped and the cycle ends
                resetState();
            } catch (Throwable th) {
                Log.e(LogTags.TAG, Constants.SCREENSHOT_ERROR_MESSAGE, th);
                resetState();
            }
        }

        @Override
        public void run() {
            // GL readback rows arrive bottom-up and are flipped before building a bitmap. A null
            // flip result ends the cycle without an upload.
            if (pendingRaw != null) {
                int[] rawFlipped = BitmapUtils.flipVertically(pendingRaw.getPixels(),
                        pendingRaw.getWidth(), pendingRaw.getHeight());
                if (rawFlipped == null) {
                    busy = false;
                    return;
                } else {
                    pendingRaw.pixels = rawFlipped;
                }

                lastBitmap = Bitmap.createBitmap(pendingRaw.pixels,
                        pendingRaw.getWidth(), pendingRaw.getHeight(), Bitmap.Config.ARGB_8888);
                pendingRaw = null;
            }

            if (lastBitmap == null) {
                busy = false;
                return;
            }

            // Compared with the last frame that reached onCaptured, whether or not its upload
            // succeeded.
            if (bitmapHash != null && !bitmapHash.hasChanged(lastBitmap)) {
                lastBitmap = null;
                viewNode = null;
                textOnScreen = null;
                busy = false;
                lastFailureTime = System.currentTimeMillis();
                return;
            }

            bitmapHash = new BitmapFingerprint(lastBitmap);
            // "NONE" is sent when the session has no app token.
            final String currentAppToken = session.getAppToken() != null
                    ? session.getAppToken() : "NONE";
            onCaptured(currentAppToken, lastBitmap, viewNode, textOnScreen);
        }

        // Only the first element is reported. The header holds encoded JSON such as
        // {"ads":[{"network":..., "rect":[left, top, right, bottom]}]}, plus destinationUrl when
        // one is recorded for the first WebView under the ad's view.
        private void addAdInfo(List<ElementInfo> elements, Map<String, String> headers) throws JSONException {
            WebView webView = null;
            String destinationUrl = null;

            List<WebView> webViewList = ViewUtils.findAllByClass(elements.get(0).getView(), WebView.class);
            if (webViewList != null && webViewList.size() > 0) {
                webView = webViewList.get(0);
                if (destinationUrls.containsKey(webView)) {
                    destinationUrl = destinationUrls.get(webView);
                }
            }

            JSONObject extra = new JSONObject();
            JSONArray meta = new JSONArray();

            JSONObject ad = new JSONObject();
            ad.put("network", elements.get(0).getName());

            JSONArray bounds = new JSONArray();
            bounds.put(elements.get(0).getBounds().left);
            bounds.put(elements.get(0).getBounds().top);
            bounds.put(elements.get(0).getBounds().right);
            bounds.put(elements.get(0).getBounds().bottom);
            ad.put("rect", bounds);

            if (destinationUrl != null) {
                ad.put("destinationUrl", destinationUrl);
            }

            meta.put(ad);
            extra.put("ads", meta);

            // Uri.encode percent-escapes the JSON so it can be carried as a header value.
            headers.put("extra", Uri.encode(extra.toString()));
        }
    };
}
