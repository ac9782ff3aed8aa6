/*
 * Uploads files reported during a session under per-session limits, running one UploadTask per
 * accepted file. uploadFile refuses a file when offline, when it is missing, when it is larger
 * than 15 MB or once five names are recorded. It then gives the file a sanitized name that is
 * unique within the session. Tasks made before the session has a token wait in pendingTasks and go
 * to the executor when session data arrives; later tasks go straight to it. onOffline drops
 * waiting tasks and blocks further uploads, and onSessionStopped clears the executor queue, the
 * waiting tasks and the recorded names.
 */
package com.lanviza.modules.upload;

import android.content.Context;
import android.util.Log;

import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.events.Event;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.ThrottledExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * File upload listener and throttler.
 */
public class FileUploader extends SessionListener {
    private final SessionInfo session;
    private final ThrottledExecutor executor;
    /**
     * Holds the names given out in this session; its size is also the count of accepted files,
     * checked against the limit of five, and it is cleared when the session stops.
     */
    private final HashSet<String> uploadedNames;

    /**
     * Holds tasks created while the session token was still null, until onSessionData hands them
     * over.
     */
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Only onOffline sets this, and no method here resets it, so every later file is refused.
     */
    private boolean offline;

    public FileUploader(SessionInfo session) {
        this.session = session;
        this.offline = false;
        this.executor = new ThrottledExecutor(1);
        this.uploadedNames = new HashSet<>();
    }

    private void stopExecutor() {
        executor.clearQueue();
    }

    /**
     * Waiting tasks are discarded rather than queued, so files accepted before the token arrived
     * are not uploaded.
     */
    private void goOffline() {
        offline = true;
        pendingTasks.clear();
    }

    /**
     * Tasks reach the executor in the order uploadFile accepted them, and the list is emptied so a
     * second onSessionData does not enqueue them again.
     */
    private void flushPending() {
        for (Runnable task : pendingTasks) {
            executor.enqueue(task);
        }
        pendingTasks.clear();
    }

    @Override
    public void onSessionData(Context context, JSONObject response) {
        flushPending();
    }

    @Override
    public void onOffline() {
        goOffline();
    }

    @Override
    public void onSessionStopped() {
        stopExecutor();
        pendingTasks.clear();
        uploadedNames.clear();
    }

    @Override
    public void onFileReady(File file) {
        uploadFile(file);
    }

    /**
     * Runs one upload and returns only after the HTTP callback's onFinish; failures counts each
     * failed step of that attempt.
     */
    private static class UploadTask implements Runnable {
        private final String fileName;
        private final File file;
        private final SessionInfo session;
        private int failures;

        UploadTask(String fileName, File file, SessionInfo session) {
            this.fileName = fileName;
            this.file = file;
            this.session = session;
            this.failures = 0;
        }

        @Override
        public void run() {
            try {
                // The client and token are read when the task runs, not when it was made, so a
                // pending task sends the token that arrived later.
                ServerClient apiClient = session.getSession().getApiClient();
                Log.v("LanviZa", "Uploading file " + Constants.truncateAtNewline(file.getAbsolutePath()) + " with name " + fileName);
                // Request parameters
                HttpParams params = new HttpParams();
                params.put("file", file);
                params.put("name", fileName);
                params.put("sessionToken", session.getSession().getSessionToken());
                // The latch holds run open until onFinish counts it down, so the task does not end
                // before the request does.
                final CountDownLatch latch = new CountDownLatch(1);
                apiClient.sendFile(params, new HttpCallback() {
                    @Override
                    public void onFinish() {
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(Throwable cause, String message) {
                        Log.e("LanviZa", "Failed to upload file " + Constants.truncateAtNewline(fileName), cause);
                        recordFailure();
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("status");
                            // A "fail" status logs the server's message and counts a failure; any
                            // status other than "ok" queues no event.
                            if (status != null && status.equals("fail")) {
                                String message = jsonObject.getString("message");
                                Log.v("LanviZa", "Failed to upload file " + Constants.truncateAtNewline(fileName) + " because " + Constants.truncateAtNewline(message));
                                recordFailure();
                            }

                            if (status != null && status.equals("ok")) {
                                // Only on "ok" is a meta event queued, carrying the session-unique
                                // name, the returned url and the byte size as a string.
                                String url = jsonObject.getString("url");
                                Log.v("LanviZa", "File uploaded successfully " + Constants.truncateAtNewline(fileName));

                                HashMap eventData = new HashMap<>(4);
                                eventData.put("type", Event.SESSION_FILE_ATTACHMENT);
                                eventData.put("name", fileName);
                                eventData.put("url", url);
                                eventData.put("size", String.valueOf(file.length()));

                                Event fileUploadEvent = new Event(Event.META_TYPE, eventData);
                                session.getEventQueue().addEvent(fileUploadEvent);
                            }
                        } catch (Exception e) {
                            // A body that is not JSON, or one missing "status", "message" or
                            // "url", lands here and counts as a failure.
                            Log.e("LanviZa", "Failed to upload meta event with url for file " +
                                    Constants.truncateAtNewline(fileName), e);
                            recordFailure();
                        }
                    }
                });
                // Wait for the upload to finish.
                latch.await();
            } catch (Exception e) {
                Log.e("LanviZa", "Failed to upload file " + Constants.truncateAtNewline(fileName), e);
                recordFailure();
            }
        }

        private void recordFailure() {
            failures++;
        }
    }

    private void uploadFile(File file) {
        if (file == null) {
            return;
        }

        if (offline) {
            Log.v("LanviZa", "Operating in offline mode. " + Constants.truncateAtNewline(file.getName()) + " will not be uploaded");
        } else if (!file.exists()) {
            Log.v("LanviZa", "Will not upload file " + Constants.truncateAtNewline(file.getName()) + ": file does not exist.");
        } else if (file.length() / (1024.0 * 1024.0) > 15) {
            Log.v("LanviZa", "Will not upload file " + Constants.truncateAtNewline(file.getName()) + ": file exceeds maximum size of 15MB");
        } else if (uploadedNames.size() == 5) {
            Log.v("LanviZa", "Will not upload file " + Constants.truncateAtNewline(file.getName()) + ": There is a maximum of 5 files that can be uploaded per session.");
        } else {
            // The name is recorded before the task runs, so an upload that later fails still uses
            // up one of the five slots.
            String fileName = uniqueFileName(file);
            UploadTask task = new UploadTask(fileName, file, session);
            // Without a token, the task waits in pendingTasks until onSessionData flushes it to
            // the executor.
            if (session.getSession().getSessionToken() == null) {
                pendingTasks.add(task);
            } else {
                executor.enqueue(task);
            }
        }
    }

    /**
     * Only a dot after the last / or \ starts an extension: "archive.tar.gz" gives "archive.tar".
     * Returns the whole name when it has no extension.
     */
    private static String getBaseName(String fileName) {
        int extensionStart = fileName.lastIndexOf('.');
        int directoryEnd = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (extensionStart > directoryEnd) {
            return fileName.substring(0, extensionStart);
        } else {
            return fileName;
        }
    }

    /**
     * Splits by the same rule as getBaseName but keeps the dot, e.g. "archive.tar.gz" gives ".gz".
     * It returns "" when there is no extension, so base plus extension rebuilds the name.
     */
    private static String getExtensionWithDot(String fileName) {
        int extensionStart = fileName.lastIndexOf('.');
        int directoryEnd = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (extensionStart > directoryEnd) {
            return fileName.substring(extensionStart);
        } else {
            return "";
        }
    }

    /**
     * Example: with "log.txt" already used, the next "log.txt" becomes "log-0.txt" and the one
     * after that "log-1.txt", since the counter starts at 0 on each call and skips taken names.
     */
    private String uniqueFileName(File file) {
        String fileName = file.getName();
        fileName = sanitizeFileName(fileName);

        if (uploadedNames.contains(fileName)) {
            String baseName = getBaseName(fileName);
            String extensionWithDot = getExtensionWithDot(fileName);
            final int maxSuffix = 100000;
            for (int counter = 0; counter < maxSuffix; counter++) {
                // Locale.US keeps the counter in ASCII digits whatever the device locale.
                fileName = String.format(Locale.US, "%s-%d%s", baseName, counter, extensionWithDot);
                if (uploadedNames.contains(fileName)) {
                    continue;
                }
                break;
            }
        }
        uploadedNames.add(fileName);
        return fileName;
    }

    /**
     * Cleans only the base name and keeps the extension as it is, e.g. "a:b?.txt" gives "ab.txt".
     */
    private static String sanitizeFileName(String fileName) {
        String baseName = getBaseName(fileName);
        String extensionWithDot = getExtensionWithDot(fileName);
        // The character class holds backslash, slash, colon, asterisk, question mark, double
        // quote, both angle brackets and the vertical bar.
        String onlyAllowed = baseName.replaceAll("[\\\\/:*?\"<>|]", "");
        onlyAllowed = String.format(Locale.US, "%s%s", onlyAllowed, extensionWithDot);
        return onlyAllowed;
    }
}
