/*
 * Static facade of the SDK: each public method passes its arguments unchanged to the single
 * SessionManager and returns that manager's result where there is one. Apart from that one
 * reference, the class holds no state and checks no order between calls, so any rule such as
 * calling setServerEndpoint before begin, as the example app does, lies in SessionManager.
 */
package com.lanviza;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.View;

import com.lanviza.modules.audio.AudioSample;
import com.lanviza.session.SessionManager;
import com.lanviza.transport.api.ServerClientFactory;

import java.io.File;
import java.net.URI;
import java.util.Map;

/**
 * The SDK's public entry point. Every call goes to one SessionManager, created on first use so that
 * loading this class (device/LibraryDetector looks it up by name) starts nothing.
 */
public final class LanviZa {

    /**
     * Returns false to drop a log line.
     */
    public interface LogEventFilter {
        /**
         * The filter is only stored through setLogEventFilter; this class never calls accept
         * itself.
         */
        boolean accept(String level, String tag, String message);
    }

    /**
     * Null until the first call through get, and never reset afterwards, so stop followed by a
     * later begin reaches the same manager.
     */
    private static SessionManager sessionManager;

    private LanviZa() {
    }

    /**
     * Every public method reaches the manager through here; being static synchronized, it locks
     * LanviZa.class, so two threads making their first call at once cannot build two managers.
     */
    private static synchronized SessionManager get() {
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        return sessionManager;
    }

    /**
     * ExampleActivity calls this from onCreate, after setServerEndpoint and before its screen,
     * event and user calls.
     */
    public static void begin(Context context, String token) { get().begin(context, token); }

    /**
     * The options map is handed over untouched; merging it with other options is left to the
     * manager.
     */
    public static void begin(Context context, String token, Map<String, String> options) { get().begin(context, token, options); }

    /**
     * ExampleActivity calls this from onDestroy, before super.onDestroy.
     */
    public static void stop() { get().stop(); }

    public static void pause() { get().pause(); }

    public static void resume() { get().resume(); }

    public static void prepare(Context context, String token) { get().prepare(context, token); }

    public static void installCrashHandler(Context context, String token) { get().installCrashHandler(context, token); }

    public static void addSessionStateListener(SessionStateListener listener) { get().addSessionStateListener(listener); }

    public static String getSessionUrl() { return get().getSessionUrl(); }

    public static void getDistributionStatus(Context context, String token, DistributionStatusListener listener) { get().getDistributionStatus(context, token, listener); }

    public static boolean hasCrashed(Context context) { return get().hasCrashed(context); }

    public static void setServerEndpoint(String serverUrl) { get().setServerEndpoint(serverUrl); }

    public static void setServerClientFactory(ServerClientFactory factory) { get().setServerClientFactory(factory); }

    public static void setServerClientFactoryKeepClient(ServerClientFactory factory) { get().setServerClientFactoryKeepClient(factory); }

    /**
     * The public and internal names differ: setUserId forwards to identify with the id alone.
     */
    public static void setUserId(String userId) { get().identify(userId); }

    /**
     * The first parameter is named userId, although the method is setCorrelationId; it goes with
     * the attribute map to the two-argument identify.
     */
    public static void setCorrelationId(String userId, Map<String, Object> attributes) { get().identify(userId, attributes); }

    /**
     * The manager's boolean comes back unchanged; this is one of the few setters here that returns
     * a value.
     */
    public static boolean setAttribute(String attributeName, String attributeValue) { return get().setAttribute(attributeName, attributeValue); }

    public static void setCurrentScreen(String screenName) { get().setCurrentScreen(screenName); }

    public static void addNamedEvent(String name) { get().addNamedEvent(name); }

    public static void addLogEvent(String tag, String message) { get().addLogEvent(tag, message); }

    public static void setLogEventFilter(LogEventFilter filter) { get().setLogEventFilter(filter); }

    public static void addMessage(String message) { get().addMessage(message); }

    public static void logThrowable(Throwable e) { get().logThrowable(e); }

    /**
     * Times and byte counts are forwarded exactly as given, with no check here on their order or
     * sign.
     */
    public static void addNetworkEvent(URI uri, String method, int responseCode, long timeStarted, long timeDone, long writtenBytes, long readBytes, String error) { get().addNetworkEvent(uri, method, responseCode, timeStarted, timeDone, writtenBytes, readBytes, error); }

    public static void updateLocation(Location location) { get().updateLocation(location); }

    public static void addAudioSample(AudioSample sample) { get().addAudioSample(sample); }

    public static void attachFile(File f) { get().attachFile(f); }

    public static void takeScreenshot() { get().takeScreenshot(); }

    public static void addScreenshot(Bitmap bmp) { get().addScreenshot(bmp); }

    public static void setScreenshotCallback(Runnable callback) { get().setScreenshotCallback(callback); }

    /**
     * One of three ways to mark a view: by the instance (as ExampleActivity does for its card
     * field), by view id or by tag.
     */
    public static void hideView(View v) { get().hideView(v); }

    public static void hideViewId(Integer viewId) { get().hideViewId(viewId); }

    public static void hideViewTag(String tag) { get().hideViewTag(tag); }

    public static void setPublicKey(String pem) { get().setPublicKey(pem); }

    public static void showFeedbackForm(Context context, String token, boolean shake) { get().showFeedbackForm(context, token, shake); }

    public static void sendFeedback(String text) { get().sendFeedback(text); }

    public static void sendPendingFeedback() { get().sendPendingFeedback(); }

    public static void setFeedbackOptions(FeedbackOptions fo) { get().setFeedbackOptions(fo); }

    public static void setFeedbackVerifier(FeedbackVerifier verifier) { get().setFeedbackVerifier(verifier); }

    public static void enableFeedbackForm(String method) { get().enableFeedbackForm(method); }

    public static void disableFeedbackForm() { get().disableFeedbackForm(); }

    public static void enableCrashReporter() { get().enableCrashReporter(); }

    public static void disableCrashReporter() { get().disableCrashReporter(); }

    public static void enableMetric(String metric) { get().enableMetric(metric); }

    public static void disableMetric(String metric) { get().disableMetric(metric); }

    public static void enableVideo(String policy, String quality, float framesPerSecond) { get().enableVideo(policy, quality, framesPerSecond); }

    public static void disableVideo() { get().disableVideo(); }

    public static void setMaxSessionLength(float duration) { get().setMaxSessionLength(duration); }

    public static void disableAutoUpdate() { get().disableAutoUpdate(); }
}
