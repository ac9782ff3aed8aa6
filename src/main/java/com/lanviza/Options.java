package com.lanviza;

import com.lanviza.utils.Constants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's own options, set through the API or the options map of begin. OptionsParser applies
 * them over the server's options. Values that OptionsParser cuts at the key length are stored as
 * "key=value".
 */
public class Options {

    private final Map<String, String> values = new HashMap<String, String>();

    /**
     * Merged into the options set so far; null changes nothing.
     */
    public void setOptions(Map<String, String> options) {
        if (options != null) {
            values.putAll(options);
        }
    }

    public String getString(String key) {
        return values.get(key);
    }

    public String getString(String key, String defaultValue) {
        return values.containsKey(key) ? values.get(key) : defaultValue;
    }

    /**
     * Null when absent and no default is given.
     */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        String value = values.get(key);
        return value != null ? Boolean.valueOf(value) : defaultValue;
    }

    public boolean isEnabled(String metric) {
        return Arrays.asList(getString(Constants.ENABLED_METRICS, "").split(",")).contains(metric);
    }

    public boolean isDisabled(String metric) {
        return Arrays.asList(getString(Constants.DISABLED_METRICS, "").split(",")).contains(metric);
    }

    private void addToList(String key, String item) {
        String list = values.get(key);
        values.put(key, list == null ? item : list + "," + item);
    }

    /**
     * A pipe separated list of methods; "shake" opens the form on a shake.
     */
    public void enableFeedbackForm(String method) {
        values.put(Constants.ENABLE_FEEDBACK_FORM, method);
    }

    public void disableFeedbackForm() {
        values.put(Constants.ENABLE_FEEDBACK_FORM, "");
    }

    public void enableCrashReporter() {
        values.put(Constants.ENABLE_CRASH_REPORTER, "true");
    }

    public void disableCrashReporter() {
        values.put(Constants.ENABLE_CRASH_REPORTER, "false");
    }

    public void enableMetric(String metric) {
        addToList(Constants.ENABLED_METRICS, metric);
    }

    public void disableMetric(String metric) {
        addToList(Constants.DISABLED_METRICS, metric);
    }

    public void disableVideo() {
        values.put(Constants.DISABLE_VIDEO_RECORDING, "true");
    }

    /**
     * policy "wifi" records video only on Wi-Fi; the screenshot interval is 1/fps seconds.
     */
    public void enableVideo(String policy, String quality, float framesPerSecond) {
        values.put(Constants.DISABLE_VIDEO_RECORDING, "false");
        values.put(Constants.VIDEO_ONLY_WIFI, String.valueOf("wifi".equals(policy)));
        values.put(Constants.VIDEO_QUALITY, Constants.VIDEO_QUALITY + "=" + quality);
        values.put(Constants.SCREENSHOT_INTERVAL, Constants.SCREENSHOT_INTERVAL + "=" + (1 / framesPerSecond));
    }

    /**
     * In seconds.
     */
    public void setMaxSessionLength(float duration) {
        values.put(Constants.SESSION_LENGTH, Constants.SESSION_LENGTH + "=" + (long) duration + "s");
    }

    public void disableAutoUpdate() {
        values.put(Constants.IGNORE_AUTO_UPDATE, "true");
    }
}
