package com.lanviza;

import org.json.JSONObject;

/**
 * Every callback is a no-op, so subclasses override only what they need.
 */
public abstract class SessionStateListener {

    public void onSessionStarted(String sessionUrl) {
    }

    public void onSessionFailed() {
    }

    public void onSessionStopped() {
    }

    public void onSessionLengthReached(long seconds) {
    }

    public void onNoAutoUpdateAvailable() {
    }

    /**
     * updateInfo is the server's reply offering the newer build.
     */
    public void onAutoUpdateAvailable(JSONObject updateInfo) {
    }

    public void onAutoUpdateDismissed() {
    }

    public void onAutoUpdateDownloadFailed() {
    }

    public void onAutoUpdateDownloadStarted() {
    }

    public void onAutoUpdateDownloadCompleted() {
    }
}
