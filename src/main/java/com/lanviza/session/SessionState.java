/*
 * Holds mutable per-session state: API key, token, start time and flags, plus the server client
 * and a dedicated timer once start runs. start and stop bracket the session; the timer exists only
 * between them, and getTimer returns null before start and after stop.
 */
package com.lanviza.session;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.transport.api.ServerClientFactory;
import com.lanviza.utils.Constants;

import java.util.Timer;

public class SessionState {

	// issued on every app cold start
	public final static String anonymousId = "anonymous-" + System.currentTimeMillis();

	private long startTime = 0;
	private boolean started = false;
	private String apiKey = null;

	private ServerClient apiClient;

	private Timer timer;

	// after init
	private String sessionToken;

	private boolean enabled = true;

	private boolean networkAvailable = true;

	private String sessionUrl;

	public SessionState() {
	}

	/**
	 * Copy-constructor
	 */
	public SessionState(SessionState s) {
		// Only the key and start time are copied; the new object is unstarted, has no client,
		// timer or token, and keeps the default flags.
		this.apiKey = s.apiKey;
		this.startTime = s.startTime;
	}

	public void start(String apiKey, ServerClientFactory factory, String url) {
		this.apiKey = apiKey;
		// The token equals the API key until setSessionToken replaces it.
		this.sessionToken = apiKey;
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// automatically add this if it was not already specified
			url = "http://" + url + "/services/";
		}

		Log.d(LogTags.TAG, "Using " + Constants.truncateAtNewline(url) + " as our endpoint for events");
		this.apiClient = factory.createClient(url);

		// each Session has its own Timer
		this.timer = new Timer("lanviza-recorder");

		this.started = true;
	}

	public Timer getTimer() {
		return this.timer;
	}

	public ServerClient getApiClient() {
		return this.apiClient;
	}

	public long getStartTime() {
		return this.startTime;
	}

	/**
	 * startTime stays 0 until markStart, so before that this returns the full current epoch time.
	 */
	public long getElapsedTime() {
		return System.currentTimeMillis() - this.startTime;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	public boolean isNetworkAvailable() {
		return this.networkAvailable;
	}

	public void setNetworkAvailable(boolean networkAvailable) {
		this.networkAvailable = networkAvailable;
	}

	public String getSessionUrl() {
		return this.sessionUrl;
	}

	public void setSessionUrl(String sessionUrl) {
		this.sessionUrl = sessionUrl;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isStarted() {
		return started;
	}

	public void markStart() {
		this.startTime = System.currentTimeMillis();
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public void stop() {
		this.started = false;

		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
	}
}
