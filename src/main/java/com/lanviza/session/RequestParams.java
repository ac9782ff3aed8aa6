/*
 * Builds a fixed set of string parameters once in create, describing the build, device and
 * install, then either copies them out as a map or layers per-request event fields on top of them
 * in buildEventParams. The private constructor makes create the only way to get an instance, so
 * every instance starts from the same base keys.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lanviza.Options;
import com.lanviza.core.SessionInfo;
import com.lanviza.library.http.HttpParams;
import com.lanviza.crash.CrashStateTracker;
import com.lanviza.user.UserAttributes;
import com.lanviza.transport.api.NetworkStatus;
import com.lanviza.transport.events.SafeJsonObject;
import com.lanviza.utils.Constants;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.PackageUtils;
import com.lanviza.utils.ProcessUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RequestParams {
	private final Map<String, String> params = new HashMap<>();

	private RequestParams() {
	}

	public static RequestParams create(Context context, String buildId, SessionInfo sessionInfo, PackageManager packageManager, Set<String> loadedPlugins) {
		RequestParams map = new RequestParams();
		map.params.put(Constants.PARAM_BUILD_ID, buildId);
		map.params.put(Constants.PARAM_SDK_VERSION, "20200211-201a2b4-1.9.29");
		map.params.put(Constants.PARAM_PROTOCOL_VERSION, String.valueOf(2));
		map.params.put(Constants.PARAM_APP_NAME, sessionInfo.getBuildFlags());
		map.params.put(Constants.PARAM_SESSION_NAME, sessionInfo.getVersionCode());
		map.params.put(Constants.PARAM_API_KEY, sessionInfo.getVersionName());
		map.params.put(Constants.PARAM_SERVER_URL, sessionInfo.getAppLabel());
		map.params.put(Constants.PARAM_APP_VERSION, sessionInfo.getPackageName());
		map.params.put(Constants.PARAM_APP_BUILD, sessionInfo.getSessionLimit());
		// Encoded as "1" or "0" so every value in the map stays a string.
		map.params.put(Constants.PARAM_SERVICE_RUNNING, ProcessUtils.isServiceRunning(context)
				? "1"
				: "0");
		map.params.put(Constants.PARAM_EXTRA_DATA, sessionInfo.getDeviceData().toString());
		map.params.put(Constants.PARAM_INSTALLER_PACKAGE, PackageUtils.getInstallerPackage(context));

		// Target SDK is only sent when a package manager was supplied; with null the key is simply
		// absent rather than empty.
		if (packageManager != null) {
			String packageName = PackageUtils.getPackageName(context);
			map.params.put(Constants.PARAM_TARGET_SDK_VERSION, String.valueOf(PackageUtils.getTargetSdkVersion(packageManager, packageName)));
		}

		if (loadedPlugins != null) {
			// Joined with commas in the set's iteration order; an empty set still adds the key,
			// with an empty string.
			String join = TextUtils.join(",", loadedPlugins);
			map.params.put(Constants.PARAM_PLUGINS, join);
		}

		String signatureHash = PackageUtils.getSignatureHash(context);
		if (signatureHash != null) {
			map.params.put(Constants.PARAM_SIGNATURE_HASH, signatureHash);
		}

		return map;
	}

	public Map<String, String> toMap() {
		// Returns a fresh HashMap, so callers can change the result without touching the stored
		// parameters.
		return new HashMap<>(params);
	}

	public HttpParams toRequest() {
		return new HttpParams(params);
	}

	public HttpParams buildEventParams(Context context,
			Options options,
			SessionState sessionState,
			UserAttributes userAttributes,
			CrashStateTracker crashStateTracker,
			Encryptor logcatEncryptor,
			boolean disableAutoUpdate) {
		SafeJsonObject sessionOptions = new SafeJsonObject();
		HttpParams requestParams = new HttpParams(params);
		requestParams.put(Constants.PARAM_START_TIME, String.valueOf(sessionState.getStartTime()));
		requestParams.put(Constants.PARAM_WIFI, NetworkStatus.isWifiConnected() ? "on" : "off");
		requestParams.put(Constants.PARAM_IDENTITY, userAttributes.toIdentifyRequest());

		boolean lastSessionCrashed = crashStateTracker.didLastSessionCrash(context);
		requestParams.put(Constants.PARAM_LAST_SESSION_CRASHED, lastSessionCrashed ? "true" : "false");
		long lastCrashMillisTimestamp = crashStateTracker.lastSessionCrashedTime(context);
		// Only a positive timestamp counts as a recorded crash. Example: a crash at 1,000,000 ms
		// and now at 1,065,500 ms gives 65,500 / 1000 = 65 seconds, with the remainder dropped by
		// integer division.
		if (lastCrashMillisTimestamp > 0) {
			// update timestamp with time elapsed since last crash
			long secondsElapsedSinceLastCrash = (System.currentTimeMillis() - lastCrashMillisTimestamp) / 1000;
			requestParams.put(Constants.PARAM_SECONDS_SINCE_CRASH, String.valueOf(secondsElapsedSinceLastCrash));
		}

		// custom events token
		String customEventsToken = options.getString(Constants.PARAM_CUSTOM_EVENTS_TOKEN);
		if (customEventsToken != null) {
			requestParams.put(Constants.PARAM_CUSTOM_EVENTS_TOKEN, customEventsToken);
		}

		// Set when either the caller forces it or the option is true; the options object is still
		// serialised below when neither flag is set.
		if (disableAutoUpdate || options.getBoolean("ignore-auto-update", Boolean.valueOf(false))) {
			sessionOptions.put("ignore-auto-update", true);
		}

		if (options.getBoolean("blinking-dot", Boolean.valueOf(false))) {
			sessionOptions.put("blinking-dot", true);
		}

		requestParams.put(Constants.PARAM_SESSION_OPTIONS, sessionOptions.toString());

		// Only the presence of an encryptor is reported; the key is left out entirely when it is
		// null.
		if (logcatEncryptor != null) {
			requestParams.put(Constants.PARAM_LOGCAT_ENCRYPTED, "1");
		}
		return requestParams;
	}
}
