/*
 * Gathers in one contract what other code reads about a running session: identity values such as
 * the app token, user id and package name, timing and state such as the start time and whether
 * recording is paused, and shared helpers from the event queue to the server client and its
 * factory.
 */
package com.lanviza.core;

import com.lanviza.capture.ViewHider;
import com.lanviza.event.EventQueue;
import com.lanviza.options.Config;
import com.lanviza.session.SessionPreferences;
import com.lanviza.session.SessionState;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.transport.api.ServerClientFactory;
import com.lanviza.utils.Encryptor;

import org.json.JSONObject;

/**
 * Declares only getters for a session; how each value is filled is left to the implementer.
 * getConfig returns a Config, the interface that DefaultOptions implements.
 */
public interface SessionInfo {

    long getSessionStartTime();

    String getAppToken();

    String getCurrentScreen();

    String getPackageName();

    boolean isSessionActive();

    String getServerUrl();

    Config getConfig();

    SessionPreferences getPreferences();

    String getUserId();

    SessionState getSession();

    String getVersionCode();

    String getBuildFlags();

    JSONObject getUserAttributes();

    boolean isCrashHandlerInstalled();

    JSONObject getDeviceData();

    /**
     * Returned as a String, while Config.getSessionLengthLimit is a long in milliseconds; the two
     * are separate accessors.
     */
    String getSessionLimit();

    String getSessionUrl();

    ViewHider getViewHider();

    ServerClientFactory getServerClientFactory();

    EventQueue getEventQueue();

    String getVersionName();

    String getAppLabel();

    String getFilesDirPath();

    Encryptor getEncryptor();

    ServerClient getServerClient();

    boolean isRecordingPaused();
}
