/*
 * On a crash, writes up to three files to the session files directory that share a suffix: a
 * scaled JPEG screenshot (encrypted when an Encryptor exists), a serialized parameter map, and a
 * view-tree event as JSON. When a context starts, it lists the screenshot files, reloads the
 * matching parameter map, and builds a client for the collector URL saved there. It then uploads
 * the view tree and the image, passing each upload a FileCleanupCallback with the paths of the
 * files it sent.
 */
package com.lanviza.crash;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.capture.CaptureResult;
import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.events.Event;
import com.lanviza.options.Config;
import com.lanviza.transport.api.FileCleanupCallback;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.Encryptor;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;
import com.lanviza.utils.ViewNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves the latest screenshot with its upload parameters and view tree to disk, and uploads the
 * saved files when the app starts.
 */
public class LastScreenshotSender extends SessionListener {
	private final SessionInfo session;
	/**
	 * Sent as "seq" with both the view-tree event and the image upload. It is set only in the
	 * constructor, so every capture uses the same value.
	 */
	private String sequence;

	public LastScreenshotSender(SessionInfo information) {
		sequence = "1000000";
		session = information;
	}

	private static void logVerbose(String msg) {
		Log.v(LogTags.TAG, msg);
	}

	private static void logError(String msg, Throwable e) {
		Log.e(LogTags.TAG, msg, e);
	}

	/**
	 * Returns bare file names, so callers prepend the directory. A failed listing leaves the empty
	 * array, and a null result from list is also replaced by an empty array.
	 */
	private String[] findLastScreenshots() {
		String[] suffixes = new String[0];
		// The directory is whatever session.getFilesDirPath() returns; if it is null, an empty array
		// is returned.
		String directory = session.getFilesDirPath();

		Log.v(LogTags.TAG, "Absolute path: " + directory);

		if (directory != null) {
			try {
				File dir = new File(directory + "/");
				String prefix = "lanviza-last-screenshot";

				suffixes = dir.list(new PrefixFilenameFilter(prefix));

				if (suffixes != null && suffixes.length > 0) {
					logVerbose("Found " + suffixes.length + " screenshots");
				} else {
					logVerbose("No previous screenshot found");
					suffixes = new String[0];
				}
			} catch (Exception e) {
				logError("Can't send old screenshot", e);
			}
		}

		return suffixes;
	}

	@Override
	public void onCrash(Context c, CaptureResult captureResult) {
		saveLastScreenshot(captureResult);
	}

	@Override
	public void onContextStarted(Context c) {
		sendLastScreenshot();
	}

	/**
	 * Each screenshot is handled inside its own try, so one unreadable file does not stop the
	 * others. A parameter map without "collector" returns from the whole method, so later files
	 * are not sent on this call.
	 */
	void sendLastScreenshot() {
		for (String suffix : findLastScreenshots()) {
			try {
				Log.v(LogTags.TAG, "Sending " + suffix);
				File image = new File(session.getFilesDirPath() + "/" + suffix);
				byte[] imageBytes = FileUtils.readBytes(image);

				// The files of one capture share the suffix after the prefix, so
				// "lanviza-last-screenshot.abc.1700" pairs with
				// "lanviza-screenshot-params.abc.1700".
				String paramsFilePrefix = suffix.replace("lanviza-last-screenshot", "lanviza-screenshot-params");
				String paramsFile = session.getFilesDirPath() + "/" + paramsFilePrefix;
				Map<String, String> params = (Map<String, String>) FileUtils.readObject(paramsFile);

				if (!params.containsKey("collector")) {
					return;
				}

				String collector = params.get("collector");
				// The collector picks the server to send to and is removed so it does not go out
				// as an upload parameter.
				params.remove("collector");

				ServerClient featureClient = session.getServerClientFactory().createClient(collector);
				String viewNodeFile = suffix.replace("lanviza-last-screenshot", "lanviza-last-viewnode");
				String viewNodePath = session.getFilesDirPath() + "/" + viewNodeFile;

				// The view-tree upload is optional: a missing or unreadable file is logged and the
				// image is still sent.
				try {
					File viewNodeObj = new File(viewNodePath);
					String viewNodeJson = FileUtils.readText(viewNodeObj);
					featureClient.uploadData("20200211-201a2b4", params.get("sessionToken"), viewNodeJson, new FileCleanupCallback(true, viewNodePath));
				} catch (Exception ex) {
					logError("Can't find a viewNode " + viewNodePath, ex);
				}

				// "seq" is added when sending; it is not part of the saved parameter file.
				params.put("seq", sequence);
				featureClient.uploadImage(params, imageBytes, new FileCleanupCallback(true, image.getAbsolutePath(), paramsFile));
			} catch (Exception ex) {
				logError("Could not send last screenshot data from " + suffix, ex);
			}
		}
	}

	/**
	 * Nothing is written for a null capture, an inactive session or disabled video.
	 */
	void saveLastScreenshot(CaptureResult captureResult) {
		if (captureResult == null) {
			return;
		}

		if (!session.isSessionActive()) {
			logVerbose("SaveLastScreenshot can't work, no valid session");
			return;
		}

		if (!session.getConfig().isVideoEnabled()) {
			logVerbose("SaveLastScreenshot can't work, video is disabled");
			return;
		}

		// One timestamp names all three files so the send side can pair them. The "timestamp"
		// parameter comes from a separate currentTimeMillis call and may differ slightly.
		long timestamp = System.currentTimeMillis();
		Bitmap capture = captureResult.getBitmap();
		ViewNode metadata = captureResult.getMetadata();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.reset();

		Config options = session.getConfig();
		int quality = options.getJpegQuality();
		// The cast truncates; for example, 1080x1920 at scale 0.5 gives 540x960, and 1081 at 0.5
		// gives 540.
		int scaledWidth = (int) (capture.getWidth() * options.getVideoScale());
		int scaledHeight = (int) (capture.getHeight() * options.getVideoScale());
		Bitmap scaled = Bitmap.createScaledBitmap(capture, scaledWidth, scaledHeight, true);

		scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream);

		byte[] encodedBytes = stream.toByteArray();

		logVerbose("Saving last screenshot to disc, size = " + encodedBytes.length);

		boolean encryptionFailed = false;
		Encryptor encryptor = session.getEncryptor();

		if (null != encryptor) {
			try {
				// Encrypt screenshot bytes
				encodedBytes = encryptor.encrypt(encodedBytes);
			} catch (GeneralSecurityException | OutOfMemoryError e) {
				Log.w(LogTags.TAG, "Screenshot is not sent to server due to an encryption error", e);

				encryptionFailed = true;
			}
		}

		// When encryption fails no screenshot file is written. Sending starts from screenshot
		// files, so the parameter and view-node files of this capture are not picked up.
		if (!encryptionFailed) {
			// file name: prefix, session token, timestamp
			File destination = new File(session.getFilesDirPath() + "/lanviza-last-screenshot." + session.getSession().getSessionToken() + "." + timestamp);
			FileUtils.trySaveBytes(destination, encodedBytes);
		}

		Map<String, String> params = new HashMap<>(8);

		params.put("sessionToken", session.getSession().getSessionToken());
		params.put("timestamp", String.valueOf(System.currentTimeMillis()));
		// "NONE" stands in when the session has no app token.
		String token = session.getAppToken() != null ? session.getAppToken() : "NONE";
		params.put(Constants.ENCODED_T0, token);
		params.put("type", String.valueOf(0));
		// The session's server URL is saved so the next start builds its client with createClient
		// for the same server.
		params.put("collector", session.getSession().getApiClient().getServerUrl());

		File paramsFile = new File(session.getFilesDirPath() + "/lanviza-screenshot-params." + session.getSession().getSessionToken() + "." + timestamp);
		FileUtils.trySaveMap(paramsFile, params);

		// The view tree is wrapped as {"events":[VIEWTREE event]} carrying the same seq. Any
		// failure here is swallowed after the other files have already been written.
		if (metadata != null) {
			try {
				File nodeFile = new File(session.getFilesDirPath() + "/lanviza-last-viewnode." + session.getSession().getSessionToken() + "." + timestamp);
				Map<String, Object> viewNodeParams = new HashMap<>(2);

				viewNodeParams.put("seq", this.sequence);
				viewNodeParams.put("viewNode", metadata);

				Event event = new Event(Event.VIEWTREE, viewNodeParams);
				JSONArray events = new JSONArray();

				events.put(event.toJson());

				JSONObject data = new JSONObject();
				data.put("events", events);

				String payload = data.toString();

				FileUtils.trySaveText(nodeFile, payload);
			} catch (Throwable ignore) {
				// saving the view node is best effort
			}
		}
	}
}
