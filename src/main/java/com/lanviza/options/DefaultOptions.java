/*
 * Holds the merged recording settings as plain fields behind the Config getters; OptionsParser
 * creates one per parse, applies option strings through the setters, then lets the app's options
 * overwrite some of them before returning it as a Config. Numeric fields start at working defaults
 * rather than zero, so an instance nobody configured still reports a 15-minute session cap, a
 * one-second screenshot interval, JPEG quality 80, full-size video and three allowed shakes. No
 * field is final and nothing is synchronized, so readers see whatever the last setter stored.
 */
package com.lanviza.options;

/**
 * Every flag starts off; OptionsParser turns them on from option strings and the app's options.
 * Setters store values as given, without range checks.
 */
public class DefaultOptions implements Config {
    /**
     * Used only when neither the option strings nor the app set video-quality; OptionsParser maps
     * quality words to 72, 48 or 32, so any parsed quality replaces this 80.
     */
    private int jpegQuality = 80;
    /**
     * OptionsParser stores 1.0 for "high" or when it has no context, and 0.5 otherwise, so this
     * default matches the "high" case.
     */
    private float videoScale = 1.0f;

    /**
     * OptionsParser lets the app's options switch cpu, logcat, gps, wifi, battery, network,
     * memory, phone-signal and mic both on and off; most of the other flags can only be switched
     * on there.
     */
    private boolean logcatEnabled = false;
    private boolean memoryEnabled = false;
    private boolean videoEnabled = false;
    /**
     * Also switched on by the data-only-wifi and video=wifi options, not only by video-only-wifi.
     */
    private boolean videoOnlyWifiEnabled = false;
    /**
     * Set in OptionsParser only by the data-only-wifi option string, which also sets
     * videoOnlyWifiEnabled; the app's options never change it.
     */
    private boolean dataOnlyWifiEnabled = false;
    private boolean cpuEnabled = false;
    private boolean phoneSignalEnabled = false;
    private boolean gpsEnabled = false;
    private boolean wifiEnabled = false;
    private boolean microphoneEnabled = false;
    private boolean recordAudioEnabled = false;
    private boolean batteryEnabled = false;
    private boolean networkEnabled = false;
    private boolean shakeForFeedback = false;
    private boolean videoFrontCamera = false;
    private boolean hideUserInput = false;
    private boolean invalidateViewOnScreenshot = false;
    private boolean invalidateNativeScript = false;
    private boolean invalidateAppBar = false;
    private boolean recordOnBackground = false;
    private boolean anonymousEnabled = false;
    private boolean verifyEmail = false;
    private boolean anrEnabled = false;
    private boolean userInteractionEnabled = false;

    private boolean recordViewTree = false;
    private boolean recordTextOnScreen = false;
    private boolean ignoreAutoUpdate = false;
    private boolean blinkingDotEnabled = false;

    /**
     * Milliseconds, 900000 by default; OptionsParser stores -1 here for "unlimited", so a negative
     * value means no cap, not a limit already reached.
     */
    private long sessionLengthCap = 60 * 15 * 1000; // 15 min
    /**
     * Milliseconds between screenshots; values parsed by OptionsParser land between 500 and 10000,
     * so the 1000 default sits inside that range.
     */
    private long screenshotInterval = 1 * 1000; // 1 second

    /**
     * Changed in OptionsParser only by a max-shakes-allowed= option string; the app's options
     * never touch it.
     */
    private int maxShakesAllowed = 3;
    private boolean disableFeedbackFooter = false;

    @Override
    public boolean isCpuEnabled() {
        return cpuEnabled;
    }

    /**
     * Reports sessionLengthCap under the Config name; applyAppOptions reads it as the server's
     * value before merging in the app's session-length.
     */
    @Override
    public long getSessionLengthLimit() {
        return sessionLengthCap;
    }

    /**
     * Called with true by the wifi option string, and with either value by the app's wifi enable
     * or disable setting.
     */
    public void setWifiEnabled(boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    @Override
    public boolean isAnonymousEnabled() {
        return anonymousEnabled;
    }

    @Override
    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    @Override
    public boolean isDisableFeedbackFooter() {
        return disableFeedbackFooter;
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    @Override
    public boolean isRecordViewTree() {
        return recordViewTree;
    }

    /**
     * OptionsParser calls this together with setVideoScale, both from the same quality word, so
     * there the two change as a pair.
     */
    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    /**
     * Accepts -1 as the unlimited marker; applyAppOptions calls this a second time with the merged
     * server and app caps.
     */
    public void setSessionLengthCap(final long sessionLengthCap) {
        this.sessionLengthCap = sessionLengthCap;
    }

    public void setBatteryEnabled(final boolean batteryEnabled) {
        this.batteryEnabled = batteryEnabled;
    }

    @Override
    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    @Override
    public boolean isShakeForFeedback() {
        return shakeForFeedback;
    }

    public void setDataOnlyWifiEnabled(final boolean dataOnlyWifiEnabled) {
        this.dataOnlyWifiEnabled = dataOnlyWifiEnabled;
    }

    @Override
    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    @Override
    public boolean isRecordAudioEnabled() {
        return recordAudioEnabled;
    }

    public void setGpsEnabled(final boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    @Override
    public boolean isPhoneSignalEnabled() {
        return phoneSignalEnabled;
    }

    @Override
    public boolean isInvalidateNativeScript() {
        return invalidateNativeScript;
    }

    @Override
    public boolean isHideUserInput() {
        return hideUserInput;
    }

    @Override
    public boolean isNetworkEnabled() {
        return networkEnabled;
    }

    public void setInvalidateViewOnScreenshot(final boolean invalidateViewOnScreenshot) {
        this.invalidateViewOnScreenshot = invalidateViewOnScreenshot;
    }

    public void setLogcatEnabled(final boolean logcatEnabled) {
        this.logcatEnabled = logcatEnabled;
    }

    @Override
    public boolean isBatteryEnabled() {
        return batteryEnabled;
    }

    @Override
    public boolean isAnrEnabled() {
        return anrEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public boolean isDataOnlyWifiEnabled() {
        return dataOnlyWifiEnabled;
    }

    @Override
    public int getJpegQuality() {
        return jpegQuality;
    }

    /**
     * Builds a one-line dump of 26 settings for logging; videoScale, videoFrontCamera, the
     * invalidate flags, ignoreAutoUpdate, maxShakesAllowed and disableFeedbackFooter are left out,
     * and verifyEmail appears under the label testerEmailVerifyNeeded.
     */
    @Override
    public String toString() {
        return String.format(
                "Options{" +
                        "jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, " +
                        "videoEnabled=%b, videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, " +
                        "cpuEnabled=%b, phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, " +
                        "microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, " +
                        "sessionLengthCap=%d,screenshotInterval=%d, shakeForFeedback=%b, hideUserInput=%b, " +
                        "recordOnBackground=%b, anonymousEnabled=%b, testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, " +
                        "userInteractionEnabled=%b}" +
                        "recordViewTree=%b, recordTextOnScreen=%b, blinkingDotEnabled=%b",
                jpegQuality, logcatEnabled, memoryEnabled,
                videoEnabled, videoOnlyWifiEnabled, dataOnlyWifiEnabled,
                cpuEnabled, phoneSignalEnabled, gpsEnabled, wifiEnabled,
                microphoneEnabled, batteryEnabled, networkEnabled,
                sessionLengthCap, screenshotInterval, shakeForFeedback, hideUserInput,
                recordOnBackground, anonymousEnabled, verifyEmail, anrEnabled, recordAudioEnabled,
                userInteractionEnabled,
                recordViewTree, recordTextOnScreen, blinkingDotEnabled
        );
    }

    @Override
    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    @Override
    public boolean isVideoFrontCamera() {
        return videoFrontCamera;
    }

    @Override
    public boolean isMemoryEnabled() {
        return memoryEnabled;
    }

    @Override
    public boolean isVideoOnlyWifiEnabled() {
        return videoOnlyWifiEnabled;
    }

    /**
     * Either 1.0 or 0.5 when set by OptionsParser, and 1.0 if no video-quality was given.
     */
    @Override
    public float getVideoScale() {
        return videoScale;
    }

    public void setUserInteractionEnabled(boolean userInteractionsEnabled) {
        this.userInteractionEnabled = userInteractionsEnabled;
    }

    /**
     * The video=wifi option string calls this together with setVideoOnlyWifiEnabled; the app's
     * disable-video-recording flag calls it with the inverse of its value.
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Called from three option strings (video=wifi, video-only-wifi, data-only-wifi) and from the
     * app's video-only-wifi value, which can also set it back to false.
     */
    public void setVideoOnlyWifiEnabled(boolean videoOnlyWifiEnabled) {
        this.videoOnlyWifiEnabled = videoOnlyWifiEnabled;
    }

    /**
     * Milliseconds, in the 500 to 10000 range when set by OptionsParser, and 1000 if
     * screenshot-interval was absent or not a number.
     */
    @Override
    public long getScreenshotInterval() {
        return screenshotInterval;
    }

    public void setVideoScale(float videoScale) {
        this.videoScale = videoScale;
    }

    @Override
    public boolean isRecordOnBackground() {
        return recordOnBackground;
    }

    @Override
    public boolean isInvalidateAppBar() {
        return invalidateAppBar;
    }

    public void setBlinkingDotEnabled(boolean blinkingDotEnabled) {
        this.blinkingDotEnabled = blinkingDotEnabled;
    }

    public void setCpuEnabled(boolean cpuEnabled) {
        this.cpuEnabled = cpuEnabled;
    }

    @Override
    public boolean isVerifyEmail() {
        return verifyEmail;
    }

    public void setDisableFeedbackFooter(boolean disableFeedbackFooter) {
        this.disableFeedbackFooter = disableFeedbackFooter;
    }

    public void setVideoFrontCamera(boolean videoFrontCamera) {
        this.videoFrontCamera = videoFrontCamera;
    }

    /**
     * In OptionsParser this can become true only from the app's options; no option string sets it.
     */
    @Override
    public boolean isIgnoreAutoUpdate() {
        return ignoreAutoUpdate;
    }

    public void setHideUserInput(boolean hideUserInput) {
        this.hideUserInput = hideUserInput;
    }

    public void setIgnoreAutoUpdate(boolean ignoreAutoUpdate) {
        this.ignoreAutoUpdate = ignoreAutoUpdate;
    }

    public void setInvalidateAppBar(boolean invalidateAppBar) {
        this.invalidateAppBar = invalidateAppBar;
    }

    public void setInvalidateNativeScript(boolean invalidateNativeScript) {
        this.invalidateNativeScript = invalidateNativeScript;
    }

    @Override
    public boolean isInvalidateViewOnScreenshot() {
        return invalidateViewOnScreenshot;
    }

    @Override
    public boolean isBlinkingDotEnabled() {
        return blinkingDotEnabled;
    }

    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
    }

    public void setMicrophoneEnabled(boolean microphoneEnabled) {
        this.microphoneEnabled = microphoneEnabled;
    }

    public void setNetworkEnabled(boolean networkEnabled) {
        this.networkEnabled = networkEnabled;
    }

    public void setPhoneSignalEnabled(boolean phoneSignalEnabled) {
        this.phoneSignalEnabled = phoneSignalEnabled;
    }

    public void setRecordAudioEnabled(boolean recordAudioEnabled) {
        this.recordAudioEnabled = recordAudioEnabled;
    }

    /**
     * Only the record-on-background option string turns this on; nothing in OptionsParser turns it
     * off.
     */
    public void setRecordOnBackground(boolean recordOnBackground) {
        this.recordOnBackground = recordOnBackground;
    }

    public void setRecordTextOnScreen(boolean recordTextOnScreen) {
        this.recordTextOnScreen = recordTextOnScreen;
    }

    public void setRecordViewTree(boolean recordViewTree) {
        this.recordViewTree = recordViewTree;
    }

    public void setShakeForFeedback(boolean shakeForFeedback) {
        this.shakeForFeedback = shakeForFeedback;
    }

    public void setVerifyEmail(boolean verifyEmail) {
        this.verifyEmail = verifyEmail;
    }

    @Override
    public boolean isRecordTextOnScreen() {
        return recordTextOnScreen;
    }

    public void setScreenshotInterval(long screenshotInterval) {
        this.screenshotInterval = screenshotInterval;
    }

    public void setAnrEnabled(boolean anrEnabled) {
        this.anrEnabled = anrEnabled;
    }

    public void setAnonymousEnabled(boolean anonymousEnabled) {
        this.anonymousEnabled = anonymousEnabled;
    }

    /**
     * Receives the auto-unboxed Integer.valueOf of the text after max-shakes-allowed=; a
     * non-numeric value throws before this is called.
     */
    public void setMaxShakesAllowed(int maxShakesAllowed) {
        this.maxShakesAllowed = maxShakesAllowed;
    }

    @Override
    public int getMaxShakesAllowed() {
        return maxShakesAllowed;
    }

}
