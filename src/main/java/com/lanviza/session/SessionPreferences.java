/*
 * Persists SDK configuration in three private SharedPreferences files: the main one for options,
 * tester credentials and previous session tokens, one for a temporary server endpoint with an
 * expiry day, and one for auto-update info. The constructor reconciles stored values with the app
 * settings JSON, while static helpers read stored values from a Context without an instance. Most
 * writes use commit, which blocks until written; saveEndpoint uses apply, which writes in the
 * background.
 */
package com.lanviza.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionPreferences {

	public static final String preferencesName = "lanviza.preferences";

	private static final String endpointPrefsName = "lanviza.endpoint";
	private static final String autoUpdatePrefsName = "lanviza.autoupdate";

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	private final SharedPreferences prefs;

	private final int projectId;
	private final int buildId;
	private final String serverEndpoint;
	private final String serverUrl;

	private String options;
	private int testerId;
	private String secret = "";

	public SessionPreferences(Context context, JSONObject appSettings, String serverUrl) throws JSONException {
		this.prefs = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

		// save attrs
		this.projectId = appSettings.optInt("project", -1);
		// A missing "build" key gives -1, and because loadOptionsForBuild rejects a saved build id
		// of -1, options stored under that id are never loaded back.
		this.buildId = appSettings.optInt("build", -1);
		this.serverEndpoint = appSettings.optString("serverEndpoint", "");
		this.serverUrl = serverUrl;

		// get (remote/server) options
		this.options = loadOptionsForBuild();

		// save options
		if (appSettings.has("options")) {
			// Options in the app settings win over stored ones and are persisted together with the
			// current build id.
			this.options = appSettings.getString("options");

			saveOptions(this.options);
		} else {
			// This removes only the stored copy; this.options keeps whatever loadOptionsForBuild
			// returned for this build.
			this.clearOptions();
		}

		// save tester credentials
		this.testerId = prefs.getInt("testerId", 0);
		if (appSettings.has("credentials")) {
			JSONObject credentials = appSettings.getJSONObject("credentials");
			this.testerId = credentials.getInt("testerId");
			this.secret = credentials.getString("secret");

			saveCredentials(this.testerId, this.secret);
		}
	}

	public static int loadTesterId(Context context) {
		return context.getApplicationContext().getSharedPreferences(SessionPreferences.preferencesName, Context.MODE_PRIVATE).getInt("testerId", 0);
	}

	private String loadOptionsForBuild() {
		SharedPreferences prefs = getPrefs();
		int savedBuildId = prefs.getInt("buildId", -1);
		// Example: options saved under build 7 are ignored when this instance is for build 8, so
		// the new build starts with empty options until the settings supply them.
		if (savedBuildId == -1 || savedBuildId != this.buildId) {
			// stored options doesn't belongs to this build
			return "";
		}

		return prefs.getString("options", "");
	}

	private SharedPreferences getPrefs() {
		return this.prefs;
	}

	public void saveCredentials(int testerId, String secret) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("testerId", testerId);
		editor.putString("secret", secret);
		editor.commit();
	}

	public String getOptions() {
		return this.options;
	}

	public void saveOptions(String options) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString("options", options);
		editor.putInt("buildId", this.buildId);
		editor.commit();
	}

	public String getServerEndpoint() {
		return this.serverEndpoint;
	}

	public int getTesterId() {
		return this.testerId;
	}

	public void clearOptions() {
		SharedPreferences preferences = getPrefs();
		preferences.edit().remove("options").commit();
	}

	public static void clearAutoUpdateInfo(Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(autoUpdatePrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes an empty JSON object rather than removing the key, so loadAutoUpdateInfo then
		// returns "{}" instead of null.
		editor.putString("autoUpdateInfo", "{}");
		editor.commit();
	}

	/**
	 * Reads and deletes in one call, so each stored token is returned once and a second call gives
	 * null. A non-null query is appended to the key, so query "x" reads "previousSessionTokenx".
	 */
	public String loadPreviousSessionToken(String query) {
		String previous = "previousSessionToken";
		if (query != null) {
			previous = previous + query;
		}

		String sessionToken = getPrefs().getString(previous, null);

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.remove(previous);
		editor.commit();

		return sessionToken;
	}

	public String getSecret() {
		return this.secret;
	}

	public void sendSessionEnd(String previousSessionToken) {
		// Builds a new client against the configured server URL on each call and stamps the end
		// time with the current time in milliseconds when this method runs.
		final ServerClient endClient = new ServerClient(this.serverUrl);

		HttpParams params = new HttpParams();
		params.put("sessionToken", previousSessionToken);
		params.put("endTime", String.valueOf(System.currentTimeMillis()));
		endClient.sendSessionEnd(params, new HttpCallback());
	}

	public static String loadSavedOptions(final Context context) {
		return context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString("options", null);
	}

	public boolean hasOption(String key) {
		// Options are a comma-separated list matched exactly, with no trimming: "a,b" contains
		// "b", but "a, b" does not.
		String[] options = getOptions().split(",");
		if (options != null) {
			for (String option : options) {
				if (option.equals(key)) {
					return true;
				}
			}
		}

		return false;
	}

	public int getProjectId() {
		return this.projectId;
	}

	public static Long loadAutoUpdateVersionCode(final Context context) {
		String autoUpdateInfo = loadAutoUpdateInfo(context);

		return com.lanviza.session.autoupdate.AutoUpdateInfo.fromJson(autoUpdateInfo).getVersionCode();
	}

	public int getBuildId() {
		return this.buildId;
	}

	public static String loadEndpoint(final Context context, String defaultEndpoint) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(endpointPrefsName, Context.MODE_PRIVATE);
		String endpoint = prefs.getString(Constants.PREF_ENDPOINT, defaultEndpoint);
		String expireDate = prefs.getString(Constants.PREF_ENDPOINT_EXPIRY, null);

		if (expireDate != null) {
			try {
				Date date = (new Date());
				// The expiry string parses to the start of that day in the default time zone, so
				// the saved endpoint gives way to the default once that day begins; an unparseable
				// string also falls back to the default.
				if (date.after(dateFormat.parse(expireDate))) {
					// expired
					endpoint = defaultEndpoint;
				}
			} catch (Exception e) {
				// bad date format
				endpoint = defaultEndpoint;
			}
		}
		return endpoint;
	}

	public static void saveEndpoint(Context context, String testEndpoint, String date) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(endpointPrefsName, Context.MODE_PRIVATE);
		prefs.edit().putString(Constants.PREF_ENDPOINT, testEndpoint).putString(Constants.PREF_ENDPOINT_EXPIRY, date).apply();
	}

	/**
	 * Pairs with loadPreviousSessionToken: the same query suffix must be passed to read the token
	 * back.
	 */
	public void savePreviousSessionToken(String token, String query) {
		String previousSessionToken = "previousSessionToken";
		if (query != null) {
			previousSessionToken = previousSessionToken + query;
		}

		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(previousSessionToken, token);
		editor.commit();
	}

	private static String loadAutoUpdateInfo(final Context context) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(autoUpdatePrefsName, Context.MODE_PRIVATE);

		return prefs.getString("autoUpdateInfo", null);
	}

	public static void saveAutoUpdateInfo(final Context context, long versionCode) {
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(autoUpdatePrefsName, Context.MODE_PRIVATE);
		com.lanviza.session.autoupdate.AutoUpdateInfo info = new com.lanviza.session.autoupdate.AutoUpdateInfo(versionCode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("autoUpdateInfo", info.toJson());
		editor.commit();
	}
}
