package com.lanviza.core;

import android.app.Activity;
import android.content.Context;

import com.lanviza.capture.CaptureResult;

import java.io.File;

import org.json.JSONObject;

/**
 * Every callback is a no-op, so subclasses override only what they need. ActivityTracker calls
 * onAppBackground on entering the background, onAppForeground on returning, and onScreenChanged on an
 * activity change.
 */
public abstract class SessionListener {

    public void onAppBackground() {

    }

    public void onActivityPaused(Activity activity) {

    }

    public void onAppForeground(Context activity) {

    }

    public void onSessionData(Context context, JSONObject json) {

    }

    public void onCrash(Context context, CaptureResult captureResult) {
    }

    public void onFileReady(File file) {

    }

    public void onScreenChanged(String activityName) {

    }

    public void onError(Throwable throwable) {

    }

    public void onOffline() {

    }

    public void onActivityResumed(Activity activity) {

    }

    public void onContextStarted(Context activity) {

    }

    public void onMessage(String message) {

    }

    public void onSessionStopped() {

    }

}
