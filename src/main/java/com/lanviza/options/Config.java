/*
 * Read-only accessors over the session's options. Callers shown read from it, for example
 * FeedbackForm reading isVerifyEmail, isDisableFeedbackFooter and getMaxShakesAllowed to shape the
 * feedback screen.
 */
package com.lanviza.options;

/**
 * The options a session runs with, as OptionsParser builds them from the server's option string
 * and the app's own Options.
 */
public interface Config {

    boolean isCpuEnabled();

    long getSessionLengthLimit();

    boolean isAnonymousEnabled();

    boolean isGpsEnabled();

    boolean isDisableFeedbackFooter();

    boolean isWifiEnabled();

    boolean isRecordViewTree();

    boolean isUserInteractionEnabled();

    boolean isShakeForFeedback();

    boolean isLogcatEnabled();

    boolean isRecordAudioEnabled();

    boolean isPhoneSignalEnabled();

    boolean isInvalidateNativeScript();

    boolean isHideUserInput();

    boolean isNetworkEnabled();

    boolean isBatteryEnabled();

    boolean isAnrEnabled();

    boolean isVideoEnabled();

    boolean isDataOnlyWifiEnabled();

    int getJpegQuality();

    boolean isMicrophoneEnabled();

    boolean isVideoFrontCamera();

    boolean isMemoryEnabled();

    boolean isVideoOnlyWifiEnabled();

    float getVideoScale();

    long getScreenshotInterval();

    boolean isRecordOnBackground();

    boolean isInvalidateAppBar();

    boolean isVerifyEmail();

    boolean isIgnoreAutoUpdate();

    boolean isInvalidateViewOnScreenshot();

    boolean isBlinkingDotEnabled();

    boolean isRecordTextOnScreen();

    /**
     * FeedbackForm opens the shake prompt only while its shake count is below this; zero or less
     * turns shake prompts off.
     */
    int getMaxShakesAllowed();
}
