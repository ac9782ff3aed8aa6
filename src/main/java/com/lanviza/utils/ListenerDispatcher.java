/*
 * Fans session events out to every registered SessionListener, calling each one in registration
 * order on the caller's thread. Null listeners are dropped at registration, while a listener added
 * twice receives each event twice. A listener that throws stops delivery to the listeners after
 * it. Adding a listener from inside a callback makes the ArrayList iterator throw
 * ConcurrentModificationException.
 */
package com.lanviza.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import com.lanviza.capture.CaptureResult;
import com.lanviza.core.SessionListener;

public class ListenerDispatcher {

    /**
     * Package-private and unsynchronized, so registration and dispatch from different threads are
     * not coordinated.
     */
    ArrayList <SessionListener> listeners = new ArrayList<SessionListener>();

    public void addListener(SessionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void onActivityResumed(Activity instance) {
        for (SessionListener listener : listeners) {
            listener.onActivityResumed(instance);
        }
    }

    /**
     * Forwards to onContextStarted; the dispatcher's method names do not always match the
     * listener's.
     */
    public void onAppStart(Context instance) {
        for (SessionListener listener : listeners) {
            listener.onContextStarted(instance);
        }
    }

    public void onOffline() {
        for (SessionListener listener : listeners) {
            listener.onOffline();
        }
    }

    public void onSessionData(Context context, JSONObject sessionInfo) {
        for (SessionListener listener : listeners) {
            listener.onSessionData(context, sessionInfo);
        }
    }

    public void onCrash(Context instance, CaptureResult result) {
        for (SessionListener listener : listeners) {
            listener.onCrash(instance, result);
        }

    }

    public void onActivityPaused(Activity instance) {
        for (SessionListener listener : listeners) {
            listener.onActivityPaused(instance);
        }
    }

    public void onError(Throwable t) {
        for (SessionListener listener : listeners) {
            listener.onError(t);
        }
    }

    public void onMessage(String name) {
        for (SessionListener listener : listeners) {
            listener.onMessage(name);
        }
    }

    /**
     * Forwards each ready file to onFileReady on every listener.
     */
    public void onFile(File file) {
        for (SessionListener listener : listeners) {
            listener.onFileReady(file);
        }
    }

    public void onSessionStopped() {
        for (SessionListener listener : listeners) {
            listener.onSessionStopped();
        }
    }
}
