/*
 * Asks the server whether distribution is enabled for an app token and hands the answer to a
 * listener as a DistributionStatus. check validates its inputs, builds request parameters from the
 * token and the session's build details, and sends them through ServerClient. The callback parses
 * the reply into a DistributionStatusImpl. A failed request or an unparsable reply still calls the
 * listener, with a status that reports disabled and no update URL.
 */
package com.lanviza.modules.distribution;

import android.text.TextUtils;
import android.util.Log;

import com.lanviza.DistributionStatus;
import com.lanviza.DistributionStatusListener;
import com.lanviza.LogTags;
import com.lanviza.core.SessionInfo;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;

import org.json.JSONObject;

public class DistributionChecker {

    private final SessionInfo session;
    private final ServerClient apiClient;

    public DistributionChecker(SessionInfo session, ServerClient apiClient) {
        this.session = session;
        this.apiClient = apiClient;
    }

    public void check(String appToken, final DistributionStatusListener listener) {
        // Invalid input logs an error and returns before any request, so the listener is never
        // called in these two cases.
        if (TextUtils.isEmpty(appToken)) {
            Log.e(LogTags.TAG, "App token cannot be null or empty.");
            return;
        }

        if (listener == null) {
            Log.e(LogTags.TAG, "Listener cannot be null.");
            return;
        }

        HttpParams params = new HttpParams();
        params.put(Constants.PARAM_APP_TOKEN, appToken);
        params.put(Constants.PARAM_SDK_VERSION, "20200211-201a2b4-1.9.29");
        params.put(Constants.PARAM_PROTOCOL_VERSION, String.valueOf(2));
        params.put("platform", session.getBuildFlags());
        params.put("bundleVersion", session.getVersionCode());
        params.put("bundleShortVersion", session.getVersionName());
        params.put("bundleIdentifier", session.getPackageName());

        apiClient.requestDistributionStatus(params, new HttpCallback() {
            @Override
            public void onSuccess(String s) {
                DistributionStatusImpl status = new DistributionStatusImpl();
                // If the body is not JSON or lacks "status", the catch leaves both defaults, so
                // the listener still gets a status that reports disabled.
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    status.setEnabled("enabled".equals(jsonObject.getString("status")));
                    // optString yields an empty string when the key is absent, which
                    // isAutoUpdateAvailable treats as no update.
                    status.setAutoUpdateDownloadUrl(jsonObject.optString("autoUpdateDownloadUrl"));
                } catch (Throwable t) {
                    Log.e(LogTags.TAG, "Throwable", t);
                }
                listener.onResponse(status);
            }

            @Override
            public void onFailure(Throwable throwable, String body) {
                listener.onResponse(new DistributionStatusImpl());
            }
        });
    }

    /**
     * Its defaults mean disabled with no update URL, and a fresh instance is what a failed request
     * reports.
     */
    private static final class DistributionStatusImpl implements DistributionStatus {

        private boolean enabled = false;
        private String autoUpdateDownloadUrl = null;

        void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        void setAutoUpdateDownloadUrl(String autoUpdateDownloadUrl) {
            this.autoUpdateDownloadUrl = autoUpdateDownloadUrl;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean isAutoUpdateAvailable() {
            return !TextUtils.isEmpty(autoUpdateDownloadUrl);
        }

        @Override
        public String getAutoUpdateDownloadUrl() {
            return autoUpdateDownloadUrl;
        }
    }
}
