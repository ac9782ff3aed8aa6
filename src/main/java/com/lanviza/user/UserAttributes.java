/*
 * Stores user attributes and a user id for a session and passes them to the server in two ways.
 * Attributes, up to 64 keys with length limits, become events in the session's event queue at once
 * while the session is active, and all of them are replayed whenever onSessionData runs. The user
 * id and the "email" attribute are sent as user data once an id is set and the session is active;
 * toIdentifyRequest builds the same pair and clears the pending flag, so sendUserData then does
 * nothing until setUserId sets it again. setCorrelationId sets both from a map, once.
 */
package com.lanviza.user;

import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.transport.events.SafeJsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds user attributes
 */
public class UserAttributes extends SessionListener {

    public static final int MAX_ATTRIBUTES = 64;

    public static final int MAX_KEY_LENGTH = 64;

    public static final int MAX_VALUE_LENGTH = 1024;

    private static final String EMAIL_KEY = "email";

    private final SessionInfo session;

    private HashMap<String, String> attributes = new HashMap<String, String>();

    private String userId = null;

    /**
     * Starts true; cleared only when toIdentifyRequest builds a request and set again by
     * setUserId.
     */
    private boolean pendingSend = true;

    /**
     * Set by the first setCorrelationId call with a non-null map; later such calls return early.
     */
    private boolean correlationIdSet = false;

    public UserAttributes(SessionInfo session) {
        this.session = session;
    }

    private void sendUserData() {
        // Nothing is sent until a user id exists and the session is recording;
        // onSessionData tries again. Any failure is only logged.
        if (pendingSend && getUserId() != null && session.isSessionActive()) {
            Log.d(LogTags.TAG, "sendUserData: " + getUserId());

            try {
                JSONObject data = new JSONObject();
                // With no email attribute, put receives null and the JSON object holds no "email"
                // key.
                data.put("email", attributes.get(EMAIL_KEY));
                data.put("correlationId", getUserId());

                HttpParams params = new HttpParams();
                params.put("data", data.toString());
                params.put("sessionToken", session.getSession().getSessionToken());

                session.getServerClient().sendUserData(params, new HttpCallback());
            } catch (Throwable t) {
                Log.d(LogTags.TAG, "sendUserData Throwable ", t);
            }
        }
    }

    /**
     * Sets an attribute to send to server.
     *
     * @param key   attribute key
     * @param value attribute value
     */
    public boolean setAttribute(String key, String value) {

        // Once 64 keys are held only an existing key can be updated. Keys over 64 characters and
        // values over 1024 characters are refused without a log.
        if (key == null || value == null) {
            Log.w(LogTags.TAG, "setAttribute will not accepts null key or value");
            return false;
        } else if ((attributes.size() >= MAX_ATTRIBUTES && !attributes.containsKey(key)) ||
                key.length() > MAX_KEY_LENGTH ||
                value.length() > MAX_VALUE_LENGTH) {
            return false;
        }

        // check if this attribute already exist
        // and if the current value is different
        // from the new value
        if (attributes.containsKey(key)
                && (attributes.get(key).compareTo(value) == 0)) {
            // An identical value returns false and queues no event.
            return false;
        }

        // update attributes map
        attributes.put(key, value);

        // When not recording, the value is only stored; onSessionData later replays every
        // stored attribute as an event.
        if (session.isSessionActive()) {
            // user info
            session.getEventQueue().addEventWithField(20, key, value);
        }

        return true;
    }

    public void setUserId(String userId) {
        this.pendingSend = true;
        this.userId = userId;
        sendUserData();
    }

    /**
     * Copies into a new SafeJsonObject, so changes to the result do not reach the stored map.
     */
    public JSONObject getAttributes() {
        SafeJsonObject attributes = new SafeJsonObject();
        for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
            attributes.put(entry.getKey(), entry.getValue());
        }
        return attributes;
    }

    public String toIdentifyRequest() {

        String email = attributes.get(EMAIL_KEY);
        String correlationId = userId;

        // With neither email nor user id the method returns null and leaves pendingSend unchanged.
        if (email != null || correlationId != null) {
            try {
                this.pendingSend = false;
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("correlationId", correlationId);
                return json.toString();
            } catch (JSONException e) {
                Log.e(LogTags.TAG, "Could not serialize identify request");
            }
        }

        return null;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserId: ");
        sb.append(getUserId());
        sb.append("\n");
        sb.append("attributes: ");
        sb.append(attributes.toString());
        return sb.toString();
    }

    /**
     * A null map does nothing and does not count as the single allowed call. Only Serializable
     * values are stored, as their toString text, and a null or empty id leaves the user id
     * unchanged.
     */
    public void setCorrelationId(String correlationId, Map<String, Object> attributes){
        if(attributes != null) {
            if (correlationIdSet) {
                Log.i(LogTags.TAG, "LanviZa.setCorrelationId() function can be called only once, Please use LanviZa.setUserId() or LanviZa.setAttribute() instead");
                return;
            }else{
                correlationIdSet = true;
            }

            for(Map.Entry<String, Object> entry : attributes.entrySet()) {
                if (entry.getValue() instanceof Serializable) {
                    setAttribute(entry.getKey(), entry.getValue().toString());
                }
            }
            if (correlationId != null && !correlationId.isEmpty()) {
                setUserId(correlationId);
            }
        }
    }

    @Override
    public void onSessionData(Context ctx, JSONObject extraData) {
        // User data goes first; then every stored attribute is queued again, including ones
        // already queued while the session was active.
        sendUserData();

        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            session.getEventQueue().addEventWithField(20, entry.getKey(), entry.getValue());
        }
    }
}
