/*
 * Records in SharedPreferences that a crash happened and when, so a later process start can tell
 * that the previous session crashed. The flag is read from preferences once, cached in _didCrash,
 * and removed from preferences on that first read.
 */
package com.lanviza.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.capture.CaptureResult;
import com.lanviza.core.SessionListener;

public class CrashStateTracker extends SessionListener {
	private static final String didCrashKey = "lanviza.didLastSessionCrash";
	private static final String lastCrashTimeKey = "lanviza.lastSessionCrashedTime";
	/**
	 * Null means the flag has not been read yet. onCrash resets it to null so the next read goes
	 * back to preferences.
	 */
	private Boolean _didCrash = null;

	private SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE);
	}

	@Override
	public void onCrash(Context c, CaptureResult captureResult) {
		if (c == null) {
			Log.d(LogTags.TAG, "onCrash: Context cannot be null");
			return;
		}

		_didCrash = null;

		// commit writes synchronously, unlike apply, so the flag reaches disk before the crashing
		// process goes down.
		preferences(c).edit().putBoolean(didCrashKey, true)
				.putLong(lastCrashTimeKey, System.currentTimeMillis())
				.commit();
	}

	@Override
	public void onContextStarted(Context c) {
		didLastSessionCrash(c);
	}

	@Override
	public void onSessionStopped() {
		clearCrashFlag();
	}

	/**
	 * Returns -1 when there is no context or no crash has been recorded. Reading the crash flag
	 * does not remove this time.
	 */
	public long lastSessionCrashedTime(Context c) {
		if (c == null) {
			Log.d(LogTags.TAG, "lastSessionCrashedTime: Context cannot be null");
			return -1;
		}

		return preferences(c).getLong(lastCrashTimeKey, -1);
	}

	public boolean didLastSessionCrash(Context c) {
		if (c == null) {
			Log.d(LogTags.TAG, "didLastSessionCrash: Context cannot be null");
			return false;
		}
		if (_didCrash == null) {
			SharedPreferences prefs = preferences(c);
			_didCrash = prefs.getBoolean(didCrashKey, false);

			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(didCrashKey);

			// this call is asynchronous
			editor.apply();
		}

		return _didCrash;
	}

	/**
	 * Changes only the in-memory cache; the stored preference is not touched.
	 */
	public void clearCrashFlag() {
		_didCrash = false;
	}
}
