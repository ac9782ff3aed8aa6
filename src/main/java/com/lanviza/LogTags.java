package com.lanviza;

/**
 * The log tag that every class of the SDK writes under.
 */
public final class LogTags {

    public static final String TAG = "LanviZa";

    private LogTags() {
    }
}
