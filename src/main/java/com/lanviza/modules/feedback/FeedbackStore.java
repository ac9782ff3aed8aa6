/*
 * Persists feedback as files in an app data directory and sends them later. saveFeedback writes
 * the form fields as JSON to "lanviza-feedback.data.<millis>", and an optional screenshot to
 * "lanviza-feedback.screenshot.<millis>" with the same number. sendPending lists names starting
 * with "lanviza-feedback", rebuilds multipart parameters from each data file and attaches the
 * matching screenshot when present. It then sends them through ServerClient with a
 * FileCleanupCallback that gets both paths. countStoredFeedback counts data files without reading
 * them.
 */
package com.lanviza.modules.feedback;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.transport.api.FileCleanupCallback;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.library.http.HttpParams;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Responsible for storing and sending stored feedback.
 */

public class FeedbackStore {

    private static void logDebug(String message) {
        Log.v(LogTags.TAG, message);
    }

    private static void logError(String message, Throwable t) {
        Log.e(LogTags.TAG, message, t);
    }

    /**
     * screenshotFile is null when saveFeedback received no screenshot bytes.
     */
    public static class FeedbackFiles {
        public final File dataFile;
        public final File screenshotFile;

        public FeedbackFiles(File dataFile, File screenshotFile) {
            this.dataFile = dataFile;
            this.screenshotFile = screenshotFile;
        }
    }

    /**
     * Returns null, never an empty array, when the directory is null, has no matching names or
     * listing throws, so callers test only for null.
     */
    private static String[] findFeedbackFiles(String appDataDir) {
        String filesArray[] = null;

        Log.v(LogTags.TAG, "Absolute path: " + appDataDir);
        if (appDataDir != null) {
            try {
                File oldFeedbackFolder = new File(appDataDir + "/");
                PrefixFilenameFilter filenameFilter = new PrefixFilenameFilter("lanviza-feedback");
                String[] found = oldFeedbackFolder.list(filenameFilter);

                if (found != null && found.length > 0) {
                    logDebug("Found " + found.length + " feedback");
                    filesArray = found;
                } else {
                    logDebug("No previous feedback found");
                }
            } catch (Exception e) {
                logError("Can't send old feedback", e);
            }
        }

        return filesArray;
    }

    public static void sendPending(String appDataDir, ServerClient apiClient) {
        String filesArray[] = findFeedbackFiles(appDataDir);
        if (filesArray == null) return;

        // A failure on one file is logged and the loop moves on, so one unreadable data file does
        // not stop the others from being sent.
        for (String fileName : filesArray) {
            try {
                Log.v(LogTags.TAG, "Sending " + fileName);
                File file = new File(appDataDir + "/" + fileName);
                // Screenshot names also carry the prefix; they are skipped here and reached only
                // through their data file.
                if (fileName.contains("lanviza-feedback.data.")) {
                    // The suffix is the timestamp saveFeedback wrote, e.g.
                    // "lanviza-feedback.data.12345" gives "12345", which names the matching
                    // screenshot.
                    String extensionNumber = getFileExtension(file);
                    String data = FileUtils.readText(file);
                    logDebug("Read feedback data from file");

                    HttpParams multipartData = new HttpParams();
                    JSONObject jsonObject = new JSONObject(data);
                    // Each top-level JSON key becomes one multipart field, with its value read as
                    // a string.
                    Iterator<String> it = jsonObject.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = jsonObject.getString(key);
                        multipartData.put(key, value);
                    }

                    File screenshotFile = new File(appDataDir + "/lanviza-feedback.screenshot." + extensionNumber);
                    // A missing screenshot does not stop the send: the data goes alone, and the
                    // cleanup callback still receives the screenshot path.
                    if (screenshotFile.exists()) {
                        byte[] bitmapData = FileUtils.readBytes(screenshotFile);
                        if (bitmapData != null) {
                            multipartData.put("screenshot", new ByteArrayInputStream(bitmapData));
                        }
                    }

                    // The presence of a sessionToken key, not its value, decides between the
                    // session endpoint and the anonymous one.
                    if (jsonObject.has("sessionToken")) {
                        logDebug("Sending feedback with sessionToken");
                        apiClient.sendFeedback(multipartData,
                                new FileCleanupCallback(
                                        false,
                                        file.getAbsolutePath(),
                                        screenshotFile.getAbsolutePath()));
                    } else {
                        logDebug("Sending anonymous feedback");
                        apiClient.sendAnonymousReport(multipartData,
                                new FileCleanupCallback(
                                        false,
                                        file.getAbsolutePath(),
                                        screenshotFile.getAbsolutePath()));
                    }
                }
            } catch (Exception e) {
                logError("Could not read stack feedback data from " + fileName, e);
            }
        }
    }

    public static int countStoredFeedback(String appDataDir) {
        int feedbackCount = 0;
        String[] filesArray = findFeedbackFiles(appDataDir);
        if (filesArray == null) {
            return 0;
        }
        for (String fileName : filesArray) {
            // Only data files contain ".data.", so each saved feedback counts once whether or not
            // it has a screenshot.
            if (fileName.contains(".data.")) {
                feedbackCount++;
            }
        }
        return feedbackCount;
    }

    /**
     * For a name with no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole
     * name is returned.
     */
    private static String getFileExtension(File file) {
        String name = file.getName();
        String ext = "";
        try {
            ext = name.substring(name.lastIndexOf(".") + 1);
        } catch (Exception e) {
            // Ignore
        }
        return ext;
    }

    public static FeedbackFiles saveFeedback(Map<String, String> multipartData, byte[] screenshotData, String rootDir) {
        // The same millisecond value names both files, which is how sendPending pairs a data file
        // with its screenshot.
        long extensionNumber = System.currentTimeMillis();
        File dataFile = new File(rootDir + "/lanviza-feedback.data." + extensionNumber);
        // The map becomes one flat JSON object, which sendPending later reads back key by key.
        JSONObject dataJson = new JSONObject(multipartData);
        FileUtils.trySaveBytes(dataFile, dataJson.toString().getBytes());
        FeedbackFiles result = null;
        if (screenshotData != null) {
            File screenshot = new File(rootDir + "/lanviza-feedback.screenshot." + extensionNumber);
            FileUtils.trySaveBytes(screenshot, screenshotData);
            result = new FeedbackFiles(dataFile, screenshot);
        } else {
            result = new FeedbackFiles(dataFile, null);
        }
        return result;
    }
}
