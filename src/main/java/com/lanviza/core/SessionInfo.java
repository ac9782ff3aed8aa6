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
 * getOptions returns a Config, the interface that DefaultOptions implements.
 */
public interface SessionInfo {

    long getStartTime();

    String getAppToken();

    String getSessionId();

    String getAppVersion();

    boolean isRecording();

    String getDeviceModel();

    Config getOptions();

    SessionPreferences getDeviceInfo();

    String getUserId();

    SessionState getActivityInfo();

    String getSessionName();

    String getAppName();

    JSONObject getCustomData();

    boolean isAnonymous();

    JSONObject getExtraData();

    String getBuildId();

    String getPlatform();

    ViewHider getSensorInfo();

    ServerClientFactory getUploadConfig();

    EventQueue getUserInfo();

    String getApiKey();

    String getServerUrl();

    String getSdkVersion();

    Encryptor getLocation();

    ServerClient getNetworkConfig();
}
