package com.lanviza.utils;

import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanviza.LogTags;

public class StackTraceStore {

    private String directory;

    public StackTraceStore(String directory) {
        this.directory = directory;
    }

    /**
     * Returns files named with the "lanviza-stacktrace" prefix. Returns null, never an empty
     * array, when the directory is null, missing, unreadable or has no such files.
     */
    public File[] findStackTraceFiles() {

        Log.v(LogTags.TAG, "Absolute path: " + directory);

        try {

            boolean areFilesValid = true;

            if (directory != null) {

                File appPath = new File(this.directory + "/");
                PrefixFilenameFilter filter = new PrefixFilenameFilter("lanviza-stacktrace");
                File[] files = appPath.listFiles(filter);

                if (files == null || files.length <= 0) {
                    areFilesValid = false;
                }

                if (areFilesValid) {

                    Log.d(LogTags.TAG, "Found " + files.length + " traces");
                    return files;

                } else {

                    Log.d(LogTags.TAG, "No previous stack traces found");

                }

            }

        } catch (Exception e) {

            Log.d(LogTags.TAG, "Can't send old exceptions", e);
        }

        return null;
    }

    /**
     * Writes {"sessionToken": ..., "data": crash} to a new timestamped file. Does nothing without
     * a directory; JSON errors are only logged. Returns the file's path, null without a directory.
     */
    public String saveStackTrace(String sessionToken, JSONObject crash) {

        if (this.directory != null) {
            String filePath = buildFilePath(this.directory, sessionToken);

            File file = new File(filePath);

            try {

                JSONObject json = new JSONObject();

                json.put("sessionToken", sessionToken);
                json.put("data", crash);

                byte[] fileData = json.toString().getBytes();

                FileUtils.trySaveBytes(file, fileData);

                Log.i(LogTags.TAG, "Saved stack trace to " + Constants.truncateAtNewline(file.getAbsolutePath()));

            } catch (JSONException e) {

                Log.d(LogTags.TAG, "JSONException: saving crash to disk is failed");

            }

            return filePath;
        }

        return null;
    }

    /**
     * Name format is lanviza-stacktrace.<token>.<millis>, e.g.
     * lanviza-stacktrace.anonymous.123 for a null token at millis 123. The prefix must match the
     * filter in findStackTraceFiles.
     */
    public static String buildFilePath(String directory, String sessionToken) {

        String fileName = "lanviza-stacktrace";
        if (sessionToken == null) {
            sessionToken = "anonymous";
        }
        fileName += "." + sessionToken;
        fileName += "." + System.currentTimeMillis();

        return Constants.truncateAtNewline(directory + "/" + fileName);
    }

}
