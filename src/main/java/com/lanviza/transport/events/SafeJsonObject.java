/*
 * JSONObject subclass whose put overloads catch JSONException instead of throwing. They return the
 * object on success and null when the put fails, so event code can fill payloads without try
 * blocks. fromJsonObject copies any JSONObject by serializing and re-parsing it, and falls back to
 * an empty object, with a warning, if parsing fails.
 */
package com.lanviza.transport.events;

import android.util.Log;

import com.lanviza.LogTags;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeJsonObject extends JSONObject {

    public static SafeJsonObject fromJsonObject(JSONObject json) {
        try {
            // The string round trip gives a separate object of this subclass, so later puts on the
            // copy do not change the source.
            return new SafeJsonObject(json.toString());
        } catch (JSONException e) {
            Log.w(LogTags.TAG, "org.json.JSONObject is malfunctioning", e);
            return new SafeJsonObject();
        }
    }

    public SafeJsonObject() {
    }

    /**
     * The only constructor that still throws, because parsing the text can fail.
     */
    public SafeJsonObject(String jsonString) throws JSONException {
        super(jsonString);
    }

    @Override
    public JSONObject put(String name, boolean value) {
        // Stays null when super.put throws JSONException; the object is then left as it was before
        // the call.
        JSONObject result = null;
        try {
            result = super.put(name, value);
        } catch (JSONException e) { }
        return result;
    }

    @Override
    public JSONObject put(String name, double value) {
        // org.json rejects NaN and infinite doubles with JSONException, so such a value is dropped
        // and null is returned.
        JSONObject result = null;
        try {
            result = super.put(name, value);
        } catch (JSONException e) { }
        return result;
    }

    @Override
    public JSONObject put(String name, int value) {
        JSONObject result = null;
        try {
            result = super.put(name, value);
        } catch (JSONException e) { }
        return result;
    }

    @Override
    public JSONObject put(String name, long value) {
        JSONObject result = null;
        try {
            result = super.put(name, value);
        } catch (JSONException e) { }
        return result;
    }

    @Override
    public JSONObject put(String name, Object value) {
        JSONObject result = null;
        try {
            // A null value makes org.json remove the key instead of storing it, so a null tag or
            // text passed to LogEvent leaves that key out.
            result = super.put(name, value);
        } catch (JSONException e) { }
        return result;
    }
}
