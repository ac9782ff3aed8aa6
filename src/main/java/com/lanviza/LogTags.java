package com.lanviza;

/**
 * The log tag that every class of the SDK writes under.
 */
public final class LogTags {

    public static final String SdkConstants = "LanviZa";
    public static final String TAG = SdkConstants;

    private LogTags() {
    }
}
