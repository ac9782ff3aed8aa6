/*
 * Builds a Config in two passes: parseOptions walks an array of option strings, setting flags on a
 * fresh DefaultOptions for exact words and parsing values after prefixes such as video-quality= or
 * session-length=, then applyAppOptions lets the app-supplied Options turn selected flags on or
 * off and replace video quality, screenshot interval and the video flags. The same helpers turn
 * quality words, interval seconds and session-length text into the stored numbers in both passes.
 * Only the session length is merged rather than replaced.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.Options;
import com.lanviza.utils.Constants;

/**
 * Turns option strings into a DefaultOptions, then lets the app's options override them. Unrecognized
 * strings are ignored; when a setting repeats, the last one in the array wins.
 */
public class OptionsParser {

    /**
     * Milliseconds per second, used to turn parsed seconds and minutes into the millisecond values
     * DefaultOptions stores.
     */
    private static final long SECOND_MILLIS = 1000;
    /**
     * 900000 ms, used when a session-length value has neither an m or s suffix nor the word
     * unlimited.
     */
    private static final long DEFAULT_SESSION_LENGTH_MS = 15 * 60 * SECOND_MILLIS;
    /**
     * JPEG qualities picked by parseJpegQuality for the words high, medium and low; any other word
     * gets the high value.
     */
    private static final int JPEG_QUALITY_HIGH = 72;
    private static final int JPEG_QUALITY_MEDIUM = 48;
    private static final int JPEG_QUALITY_LOW = 32;
    /**
     * Bounds in seconds for screenshot-interval; parseScreenshotInterval clamps into them, so 0.2
     * becomes 500 ms and 30 becomes 10000 ms.
     */
    private static final float MIN_SCREENSHOT_INTERVAL_SEC = 0.5f;
    private static final float MAX_SCREENSHOT_INTERVAL_SEC = 10.0f;

    /**
     * When null, getVideoScaleFor returns 1.0 for every quality word.
     */
    private final Context appContext;
    /**
     * Must be non-null: applyAppOptions calls it unconditionally at the end of every parseOptions.
     */
    private final Options appOptions;

    public OptionsParser(Context appContext, Options appOptions) {
        this.appContext = appContext;
        this.appOptions = appOptions;
    }

    /**
     * Returns 0.5 for any word other than high, including medium, low and unknown words, and 1.0
     * for high or when no context was given; a null word throws only when a context is present.
     */
    private float getVideoScaleFor(String scale) {
        return (appContext != null && !scale.equals("high"))
                ? 0.5f
                : 1.0f;
    }

    /**
     * Starts from 1000 ms so a value that Float.valueOf rejects, such as "fast", keeps the default
     * instead of failing the whole parse.
     */
    private long parseScreenshotInterval(String value) {
        long screenshotIntervalMillis = 1 * SECOND_MILLIS;

        try {

            float min = MIN_SCREENSHOT_INTERVAL_SEC;
            float max = MAX_SCREENSHOT_INTERVAL_SEC;
            // Clamps before converting: "2.5" gives 2.5 seconds and 2500 ms, while "0" becomes 0.5
            // and 500 ms.
            float screenshotIntervalFloat = Math.min(max, Math.max(min, Float.valueOf(value)));
            // The cast truncates toward zero, so "1.0005" gives 1000 ms.
            screenshotIntervalMillis = (long) (screenshotIntervalFloat * SECOND_MILLIS);

        } catch (NumberFormatException e) {

            // No worries, we'll go with the default value
        }

        return screenshotIntervalMillis;
    }

    /**
     * Converts text such as "5m" or "30s" to milliseconds: "5m" gives 300000 and "30s" gives
     * 30000. The digits before the suffix go through Long.valueOf uncaught, so "5xm" or a bare "m"
     * throws NumberFormatException out of parseOptions.
     */
    private long parseSessionLength(String value) {
        long sessionLength;

        // The m test runs first and only the last character decides the unit; "unlimited" ends in
        // neither m nor s and falls through to its own test.
        if (value.endsWith("m")) {

            String s = value.substring(0, value.length() - 1);
            Log.v(LogTags.TAG, "Maximum session length is " + Constants.truncateAtNewline(s) + " minutes");
            sessionLength = Long.valueOf(s) * 60 * SECOND_MILLIS;

        } else if (value.endsWith("s")) {

            String s = value.substring(0, value.length() - 1);
            Log.v(LogTags.TAG, "Maximum session length is " + Constants.truncateAtNewline(s) + " sec");
            sessionLength = Long.valueOf(s) * SECOND_MILLIS;

        } else if (value.equals("unlimited")) {

            // -1 marks no cap; applyAppOptions relies on this marker when merging the two caps.
            sessionLength = -1;

        } else {

            Log.v(LogTags.TAG, "Unparsable " + Constants.truncateAtNewline("session-length") + " value '" + Constants.truncateAtNewline(value) + "'");
            // Anything else, such as "20" with no suffix, falls back to the 15-minute default
            // rather than failing.
            sessionLength = DEFAULT_SESSION_LENGTH_MS;

        }

        return sessionLength;
    }

    /**
     * Matching is exact and case-sensitive, so "High" lands in the default branch, which gives the
     * high value anyway.
     */
    private int parseJpegQuality(String quality) {
        int jpegQuality;

        if (quality.equals("high"))
            jpegQuality = JPEG_QUALITY_HIGH;
        else if (quality.equals("medium"))
            jpegQuality = JPEG_QUALITY_MEDIUM;
        else if (quality.equals("low"))
            jpegQuality = JPEG_QUALITY_LOW;
        else // high
            jpegQuality = JPEG_QUALITY_HIGH;

        return jpegQuality;
    }

    /**
     * A null array or null entry throws. An empty array yields the defaults plus the app's options.
     */
    public Config parseOptions(String[] options) {
        DefaultOptions result = new DefaultOptions();

        // Each string takes the first branch it matches, tested in the order written.
        for (String opt : options) {
            if (opt.equals("logcat"))
                result.setLogcatEnabled(true);

            else if (opt.equals("cpu"))
                result.setCpuEnabled(true);

            else if (opt.equals("gps"))
                result.setGpsEnabled(true);

            else if (opt.equals("wifi"))
                result.setWifiEnabled(true);

            else if (opt.equals("battery"))
                result.setBatteryEnabled(true);

            else if (opt.equals("network"))
                result.setNetworkEnabled(true);

            else if (opt.equals("memory"))
                result.setMemoryEnabled(true);

            else if (opt.equals("mic"))
                result.setMicrophoneEnabled(true);

            else if (opt.equals("record-audio"))
                result.setRecordAudioEnabled(true);

            else if (opt.equals("phone-signal"))
                result.setPhoneSignalEnabled(true);

            else if (opt.equals("hide-user-input"))
                result.setHideUserInput(true);

            else if (opt.equals("video"))
                result.setVideoEnabled(true);

            else if (opt.equals("video=wifi")) {

                // video=wifi turns video on and restricts it to Wi-Fi in one option.
                result.setVideoEnabled(true);
                result.setVideoOnlyWifiEnabled(true);

            } else if (opt.equals("video-only-wifi"))
                result.setVideoOnlyWifiEnabled(true);

            else if (opt.equals("data-only-wifi")) {

                // data-only-wifi also restricts video to Wi-Fi but leaves videoEnabled itself
                // unchanged.
                result.setVideoOnlyWifiEnabled(true);
                result.setDataOnlyWifiEnabled(true);

            } else if (opt.equals("shake"))
                result.setShakeForFeedback(true);

            else if (opt.equals("video-front-camera"))
                result.setVideoFrontCamera(true);

            else if (opt.equals("record-on-background"))
                result.setRecordOnBackground(true);

            else if (opt.equals("anonymous"))
                result.setAnonymousEnabled(true);

            else if (opt.equals("verify-email"))
                result.setVerifyEmail(true);

            else if (opt.equals("anr"))
                result.setAnrEnabled(true);

            else if (opt.equals("user-interactions"))
                result.setUserInteractionEnabled(true);

            else if (opt.startsWith("video-quality=")) {

                // 14 is the length of "video-quality=", so "video-quality=medium" yields "medium",
                // quality 48, and scale 0.5 when a context is set.
                String quality = opt.substring(14);
                result.setJpegQuality(parseJpegQuality(quality));
                result.setVideoScale(getVideoScaleFor(quality));

            } else if (opt.startsWith("screenshot-interval=")) {

                // 20 is the length of "screenshot-interval="; the rest is seconds, clamped by
                // parseScreenshotInterval.
                String value = opt.substring(20);
                long screenshotIntervalMillis = parseScreenshotInterval(value);
                result.setScreenshotInterval(screenshotIntervalMillis);

            } else if (opt.startsWith("session-length=")) {

                // 15 is the length of "session-length="; unlike the interval, a bad number here
                // throws.
                String value = opt.substring(15);
                long sessionLengthMillis = parseSessionLength(value);
                result.setSessionLengthCap(sessionLengthMillis);

            } else if (opt.equals("x-invalidate-view-on-screenshot")) {

                result.setInvalidateViewOnScreenshot(true);

            } else if (opt.equals("x-invalidate-nativescript")) {

                result.setInvalidateNativeScript(true);

            } else if (opt.equals("x-invalidate-appbar")) {

                result.setInvalidateAppBar(true);

            } else if (opt.startsWith("max-shakes-allowed=")) {

                // 19 is the length of "max-shakes-allowed="; Integer.valueOf is not caught, so
                // "max-shakes-allowed=many" aborts the parse.
                String value = opt.substring(19);
                result.setMaxShakesAllowed(Integer.valueOf(value));

            } else if (opt.startsWith("viewtree")) {

                // This and the next three branches use startsWith, so any string beginning with
                // the word, such as "viewtree=off", still turns the flag on.
                result.setRecordViewTree(true);

            } else if (opt.startsWith("text-on-screen")) {

                result.setRecordTextOnScreen(true);

            } else if (opt.startsWith("disable-feedback-footer")) {

                result.setDisableFeedbackFooter(true);

            } else if (opt.startsWith("blinking-dot")) {

                result.setBlinkingDotEnabled(true);
            }
        }

        // Runs last so the app's settings override the server's.
        applyAppOptions(result);
        return result;
    }

    private void applyAppOptions(DefaultOptions result) {

        // For each flag the enable check runs before the disable check, so if the app reports both
        // for the same key the flag ends up false.
        if (appOptions.isEnabled("cpu")) result.setCpuEnabled(true);
        if (appOptions.isDisabled("cpu")) result.setCpuEnabled(false);

        if (appOptions.isEnabled("logcat")) result.setLogcatEnabled(true);
        if (appOptions.isDisabled("logcat")) result.setLogcatEnabled(false);

        if (appOptions.isEnabled("gps")) result.setGpsEnabled(true);
        if (appOptions.isDisabled("gps")) result.setGpsEnabled(false);

        if (appOptions.isEnabled("wifi")) result.setWifiEnabled(true);
        if (appOptions.isDisabled("wifi")) result.setWifiEnabled(false);

        if (appOptions.isEnabled("battery")) result.setBatteryEnabled(true);
        if (appOptions.isDisabled("battery")) result.setBatteryEnabled(false);

        if (appOptions.isEnabled("network")) result.setNetworkEnabled(true);
        if (appOptions.isDisabled("network")) result.setNetworkEnabled(false);

        if (appOptions.isEnabled("memory")) result.setMemoryEnabled(true);
        if (appOptions.isDisabled("memory")) result.setMemoryEnabled(false);

        if (appOptions.isEnabled("phone-signal")) result.setPhoneSignalEnabled(true);
        if (appOptions.isDisabled("phone-signal")) result.setPhoneSignalEnabled(false);

        if (appOptions.isEnabled("mic")) result.setMicrophoneEnabled(true);
        if (appOptions.isDisabled("mic")) result.setMicrophoneEnabled(false);

        Boolean disableVideo = appOptions.getBoolean("disable-video-recording", null);
        // The app's flag is inverted: true turns video off.
        if (disableVideo != null) result.setVideoEnabled(!disableVideo);

        // Unlike the option strings, the app's value can set the Wi-Fi restriction back to false,
        // even after data-only-wifi set it.
        Boolean videoOnlyWifi = appOptions.getBoolean("video-only-wifi", null);
        if (videoOnlyWifi != null) result.setVideoOnlyWifiEnabled(videoOnlyWifi);

        String videoQuality = appOptions.getString("video-quality");
        if (videoQuality != null) {
            // An app string shorter than the 14-character prefix throws
            // StringIndexOutOfBoundsException here.
            String quality = videoQuality.substring(14); // "video-quality="
            result.setJpegQuality(parseJpegQuality(quality));
            result.setVideoScale(getVideoScaleFor(quality));
        }

        String screenshotInterval = appOptions.getString("screenshot-interval");
        if (screenshotInterval != null) {
            // Same prefix handling as in parseOptions: the 20-character "screenshot-interval="
            // must be part of the app's string.
            String value = screenshotInterval.substring(20);
            long screenshotIntervalMillis = parseScreenshotInterval(value);
            result.setScreenshotInterval(screenshotIntervalMillis);
        }

        String sessionLength = appOptions.getString("session-length");
        if (sessionLength != null) {
            // Strips the 15-character "session-length=" from the app's string before parsing, as
            // parseOptions does.
            String value = sessionLength.substring(15);
            long sessionLengthMillis = parseSessionLength(value);
            // The app can only shorten the cap: the server's 900000 with the app's "5m" gives 300000.
            // -1 ("unlimited") is no cap, so it never wins over a cap on the other side.
            long serverMillis = result.getSessionLengthLimit();
            // With both sides at -1 the result stays -1.
            result.setSessionLengthCap(sessionLengthMillis == -1 ? serverMillis : serverMillis == -1 ? sessionLengthMillis : Math.min(sessionLengthMillis, serverMillis));
        }

        // With false passed as the default, only an app value of true turns the flag on; nothing
        // here turns it off.
        Boolean ignoreAutoUpdate = appOptions.getBoolean("ignore-auto-update", false);
        if (ignoreAutoUpdate != null && ignoreAutoUpdate) {
            result.setIgnoreAutoUpdate(ignoreAutoUpdate);
        }

    }
}
