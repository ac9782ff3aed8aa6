package com.lanviza.session.autoupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value SessionPreferences keeps for auto-update, stored as JSON.
 */
public class AutoUpdateInfo {

    private final Long time;

    public AutoUpdateInfo(long time) {
        this.time = time;
    }

    private AutoUpdateInfo() {
        this.time = null;
    }

    /**
     * Never null: nothing stored, "{}" or bad JSON give an info whose time is null.
     */
    public static AutoUpdateInfo fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.has("time") ? new AutoUpdateInfo(o.getLong("time")) : new AutoUpdateInfo();
        } catch (Exception e) {
            return new AutoUpdateInfo();
        }
    }

    public Long getTime() {
        return time;
    }

    public String toJson() {
        try {
            return new JSONObject().put("time", time).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
