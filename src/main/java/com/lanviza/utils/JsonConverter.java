package com.lanviza.utils;

import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts collections and bundles to org.json types. Nested lists, maps and bundles are converted
 * when they appear as values in a map or bundle.
 */
public class JsonConverter {

    /**
     * Converts a set of objects to JSON array.
     *
     * @param set of objects
     * @return JSON Array or null if the set is null
     */
    public static JSONArray toJsonArray(Set set) {
        if (set == null) {
            return null;
        } else {
            JSONArray jsonArray = new JSONArray();
            for (Object value : set) {
                jsonArray.put(value);
            }
            return jsonArray;
        }
    }

    /**
     * @param list of objects
     * @return JSON Array
     */
    public static JSONArray toJsonArray(List list) {
        // Unlike the Set overload, a null list throws NullPointerException.
        JSONArray jsonArray = new JSONArray();
        // Elements are stored as they are. Nested lists or maps inside a list are not converted.
        for (Object value : list) {
            jsonArray.put(value);
        }
        return jsonArray;
    }

    /**
     * @param set map of keys to values
     * @return JSON Object
     * @throws JSONException if a value cannot be stored
     */
    public static JSONObject toJsonObject(Map<String, Object> set) throws JSONException {
        // A null map throws. JSONObject.put with a null value removes the key, so null entries are
        // left out.
        JSONObject jsonObject = new JSONObject();
        for (String key : set.keySet()) {
            Object objectValue = set.get(key);
            if (objectValue instanceof List) {
                objectValue = toJsonArray((List) objectValue);
            } else if(objectValue instanceof Map) {
                // This is a raw cast, so a nested map with non-String keys throws
                // ClassCastException during iteration.
                objectValue = toJsonObject((Map) objectValue);
            } else if(objectValue instanceof Bundle) {
                objectValue = toJsonObject((Bundle) objectValue);
            }
            // put throws JSONException for NaN or infinite numbers.
            jsonObject.put(key, objectValue);
        }
        return jsonObject;
    }

    /**
     * @param bundle the bundle to convert
     * @return null if the bundle is null
     * @throws JSONException if a value cannot be stored
     */
    public static JSONObject toJsonObject(Bundle bundle) throws JSONException {
        if (bundle == null) {
            return null;
        } else {
            JSONObject jsonObject = new JSONObject();
            for (String key : bundle.keySet()) {
                // Values can be of any type. Only List, Map and Bundle are converted, and
                // everything else is stored unchanged.
                Object objectValue = bundle.get(key);
                if (objectValue instanceof List) {
                    objectValue = toJsonArray((List) objectValue);
                } else if(objectValue instanceof Map) {
                    objectValue = toJsonObject((Map) objectValue);
                } else if(objectValue instanceof Bundle) {
                    objectValue = toJsonObject((Bundle) objectValue);
                }
                jsonObject.put(key, objectValue);
            }
            return jsonObject;
        }
    }
}
