/*
 * Uploads crash reports through ServerClient and stores each one with StackTraceStore first.
 * sendStoredReports re-sends the stored files on a later call. A stored file is JSON with a "data"
 * entry and an optional "sessionToken"; whether the token is present decides between the
 * authenticated and the anonymous endpoint. Each upload receives a FileCleanupCallback carrying
 * the stored file's path.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.library.http.HttpParams;
import com.lanviza.transport.api.FileCleanupCallback;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.StackTraceStore;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CrashSender {
	private final ServerClient reporter;
	private StackTraceStore storage;

	public CrashSender(ServerClient _reporter, String _crashDir) {
		reporter = _reporter;
		storage = new StackTraceStore(_crashDir);
	}

	/**
	 * Each file is sent independently: a read or JSON parse failure for one file is logged and the
	 * loop moves on to the next file. If the store returns null, nothing is sent.
	 */
	public void sendStoredReports() {
		File[] files = storage.findStackTraceFiles();

		if (files == null) {
			return;
		}

		for (File f : files) {
			try {
				Log.v(LogTags.TAG, "Sending " + f.getName());

				String fileContent = FileUtils.readText(f);
				Log.d(LogTags.TAG, "Read this from file: '" + fileContent + "'");

				JSONObject o = new JSONObject(fileContent);

				// With no token, each key of the "data" object becomes one HTTP parameter, so
				// {"data":{"a":"1"}} sends a=1.
				if (!o.has("sessionToken")) {
					Log.d(LogTags.TAG, "Sending anonymous crash report from " + Constants.truncateAtNewline(f.getName()));
					JSONObject data = o.getJSONObject("data");

					Iterator<String> keysIterator = data.keys();
					HttpParams params = new HttpParams();
					while (keysIterator.hasNext()) {
						String key = keysIterator.next();
						String value = data.getString(key);

						params.put(key, value);
					}

					reporter.sendAnonymousCrash(params, new FileCleanupCallback(false, f.getAbsolutePath()));
				} else {
					Log.d(LogTags.TAG, "Sending crash report with sessionToken " + o.getString("sessionToken"));
					reporter.sendCrash(o.getString("data"), o.getString("sessionToken"), new FileCleanupCallback(false, f.getAbsolutePath()));
				}
			} catch (Throwable e) {
				Log.d(LogTags.TAG, "Could not read stack trace data from " + f, e);
			}
		}
	}

	/**
	 * A null sessionToken sends data as anonymous form parameters; otherwise the whole payload
	 * goes out as a JSON string together with the token.
	 */
	public void sendCrash(String sessionToken, Map<String, String> data) {
		JSONObject payload = new JSONObject(data);

		// Saved before sending so the report survives if the process dies before the request
		// completes; an ok reply deletes it.
		String filePath = storage.saveStackTrace(sessionToken, payload);

		Log.i(LogTags.TAG, "Sending crash " + payload.toString());

		if (sessionToken != null) {
			reporter.sendCrash(payload.toString(), sessionToken, new FileCleanupCallback(false, filePath));
		} else {
			HttpParams params = new HttpParams(data);

			reporter.sendAnonymousCrash(params, new FileCleanupCallback(false, filePath));
		}
	}
}
