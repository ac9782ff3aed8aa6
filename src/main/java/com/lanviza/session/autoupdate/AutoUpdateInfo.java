package com.lanviza.session.autoupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value SessionPreferences keeps for auto-update, stored as JSON: the version code that was
 * running when an update was offered, under "time".
 */
public class AutoUpdateInfo {

    private final Long versionCode;

    public AutoUpdateInfo(long versionCode) {
        this.versionCode = versionCode;
    }

    private AutoUpdateInfo() {
        this.versionCode = null;
    }

    /**
     * Never null: nothing stored, "{}" or bad JSON give an info whose version code is null.
     */
    public static AutoUpdateInfo fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return o.has("time") ? new AutoUpdateInfo(o.getLong("time")) : new AutoUpdateInfo();
        } catch (Exception e) {
            return new AutoUpdateInfo();
        }
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public String toJson() {
        try {
            return new JSONObject().put("time", versionCode).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
