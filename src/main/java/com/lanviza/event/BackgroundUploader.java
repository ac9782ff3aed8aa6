/*
 * Drains a queue of event files left on disk, sending them one at a time to a server from a
 * dedicated low-priority handler thread. The constructor lists files whose names start with the
 * events prefix, sorts them oldest first and records their total size; scheduleUpload then starts
 * uploadNext, which pops the head of the queue. The token in each file name picks the path: an
 * anonymous token first requests a session token and renames its files to it, and a real token
 * first resumes its session to learn an upload endpoint, cached per token. Callbacks put the file
 * back at the front and post uploadNext again, and a successful send deletes the file before
 * moving on; the queue is shared with callbacks under one lock object. A failed callback ends the
 * chain, since uploadNext is posted only on success.
 */
package com.lanviza.event;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionInfo;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.library.http.HttpParams;
import com.lanviza.session.SessionPreferences;
import com.lanviza.transport.api.NetworkStatus;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background uploader for persisted event files.
 * This class will parse persistent files on startup, and try uploading them
 * to the server.
 */

public class BackgroundUploader {

    /**
     * Directory scanned for event files; when it is null the constructor neither loads files nor
     * creates the handler thread.
     */
    private File storageDir;

    /**
     * Upload queue, oldest first at load; index 0 is processed next and callbacks push files back
     * to the front.
     */
    private Vector<File> pendingFiles = new Vector<File>();

    /**
     * Total size of the queued files at load time, reduced when anonymous files are deleted.
     */
    private long pendingBytes = 0;

    /**
     * Bytes of files deleted after a successful send; reset to zero whenever files are loaded.
     */
    private long sentBytes = 0;

    private final Object lock = new Object();

    /**
     * Set when a session step or its JSON fails; nothing in this class clears it.
     */
    private boolean failed = false;

    /**
     * Upload endpoint per session token, filled from resume replies so later files of a token skip
     * the resume request.
     */
    private HashMap<String, String> endpoints = new HashMap<String, String>();

    private SessionInfo session;

    private Handler handler;

    /**
     * Device data read once from the session and sent as a start-session parameter for anonymous
     * files.
     */
    private JSONObject metadata;

    public BackgroundUploader(Context context, SessionInfo session) {

        metadata = session.getDeviceData();

        this.session = session;

        this.storageDir = context.getFilesDir();

        Log.d(LogTags.TAG, "BackgroundUploader: persistentPath=" + storageDir);

        if (storageDir != null) {
            loadPendingFiles();
            // The thread runs at minimum priority and is started before its looper is read, since
            // scheduleUpload and every callback post work to the handler built on that looper.
            HandlerThread thread = new HandlerThread("lanviza-background-uploader", Thread.MIN_PRIORITY);
            thread.start();
            this.handler = new Handler(thread.getLooper());
        }
    }

    private void loadPendingFiles() {
        // listFiles returns null when the directory cannot be read, which leaves the queue and
        // both byte counters untouched.
        File[] files = storageDir.listFiles(new PrefixFilenameFilter("lanviza-events"));
        if (files != null) {
            files = sortByAge(files);
            // The queue is replaced rather than appended to, so loading again does not duplicate
            // entries.
            pendingFiles = new Vector<File>();
            long bytes = 0;
            for (File file : files) {
                Log.d(LogTags.TAG, "Found file: " + file + ": " + file.length() + " bytes");
                bytes += file.length();
                pendingFiles.add(file);
            }
            Log.v(LogTags.TAG, "Total of " + bytes + " bytes are waiting to be sent");
            sentBytes = 0;
            pendingBytes = bytes;
        }
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public boolean isQueueEmpty() {
        return pendingFiles.size() == 0;
    }

    public boolean hasFailed() {
        return failed;
    }

    /**
     * Runs uploadNext on the handler thread after two seconds; each run handles one file, and the
     * next run is posted only from a success callback.
     */
    public void scheduleUpload() {
        handler.postDelayed(uploadNext, 2 * 1000);
    }

    /**
     * Starts a server session for a file whose token begins with "anonymous-". Cutting those ten
     * characters gives the start time, so "anonymous-1500" yields "1500", and the duration runs
     * from there to the newest queued file of that token.
     */
    private void uploadAnonymousFile(File file) {

        String anonymousToken = parseToken(file);
        String startTime = anonymousToken.substring(10);

        Log.v(LogTags.TAG, "Found an anonymous disk event file to be uploaded: " + Constants.truncateAtNewline(anonymousToken) + ", with start time " + Constants.truncateAtNewline(startTime));

        long duration = computeDuration(Long.valueOf(startTime), file, anonymousToken);

        SessionPreferences pref = session.getPreferences();

        // Identity string made of the project id, build id, tester id and secret joined by dashes.
        String window = pref.getProjectId() + "-" + pref.getBuildId() + "-" + pref.getTesterId() + "-" + pref.getSecret();
        HttpParams params = new HttpParams();
        params.put(Constants.ENCODED_UPPER_V, window);
        params.put(Constants.ENCODED_UPPER_W, startTime);       // Start time
        params.put("duration", String.valueOf(duration));
        params.put(Constants.ENCODED_UPPER_Y, metadata.toString());
        params.put(Constants.ENCODED_K0, String.valueOf(2));
        params.put("isOffline", "1");
        params.put("wifi", (NetworkStatus.isWifiConnected()) ? "on" : "off");
        params.put(Constants.ENCODED_J0, "20200211-201a2b4");

        // Push to front of the queue so it gets processed first
        synchronized (lock) {
            pendingFiles.add(0, file);
        }


        // The file is requeued before the request goes out so that associateToken, which renames
        // queued files, renames this one too.
        ServerClient client = new ServerClient(pref.getServerEndpoint());
        client.sendWithTimeout(params, new StartSessionCallback(anonymousToken));
    }

    /**
     * Handles the start-session reply for one anonymous token: "ok" renames that token's queued
     * files to the returned session token and restarts the queue, while "fail" or any other status
     * marks the uploader failed.
     */
    private class StartSessionCallback extends HttpCallback {

        private String anonymousToken;

        public StartSessionCallback(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        private void associateToken(String sessionToken) {

            Log.v(LogTags.TAG, "Associating anonymous token " + Constants.truncateAtNewline(anonymousToken) + " with server token " + Constants.truncateAtNewline(sessionToken));

            synchronized (lock) {
                // Every queued file of this anonymous token is renamed and keeps its queue
                // position. For example, "lanviza-events.anonymous-1500.3" becomes
                // "lanviza-events.<sessionToken>.3".
                String prefix = "lanviza-events" + "." + anonymousToken + ".";
                for (int i = 0; i < pendingFiles.size(); i++) {
                    File file = pendingFiles.elementAt(i);
                    if (file.getName().startsWith(prefix)) {
                        String newFilename = file.getParent() + "/" + "lanviza-events" + "." + sessionToken + "." +
                                file.getName().substring(prefix.length());
                        newFilename = Constants.truncateAtNewline(newFilename);
                        Log.v(LogTags.TAG, "Found matching event file");
                        file.renameTo(new File(newFilename));
                        // update list of files
                        pendingFiles.remove(i);
                        pendingFiles.add(i, new File(newFilename));
                    }
                }
            }
        }

        /**
         * Deletes every queued file whose name contains "anonymous" anywhere, not only files of
         * this token, and subtracts their sizes from pendingBytes; Iterator.remove lets entries be
         * dropped while iterating.
         */
        private void removeAnonymousFiles() {
            int nbyte = 0;
            int ndel = 0;
            synchronized (lock) {
                Iterator<File> i = pendingFiles.iterator();
                while (i.hasNext()) {
                    File file = i.next();
                    if (file.getName().contains("anonymous")) {
                        nbyte += file.length();
                        ndel++;
                        file.delete();
                        i.remove();
                    }
                }
            }
            Log.d(LogTags.TAG, ndel + " files was deleted (total size : " + nbyte + ")");
            pendingBytes -= nbyte;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            Log.v(LogTags.TAG, "Background uploader start session received");

            try {
                JSONObject json = new JSONObject(response);
                // getString throws JSONException when "status" is missing, which the catch below
                // turns into a failure.
                String status = json.getString("status");
                if (status != null && status.equals("ok")) {
                    String token = json.getString("sessionToken");
                    // Renaming must finish before uploadNext is posted, so the requeued file is
                    // taken under its session token and goes down the token path.
                    associateToken(token);
                    handler.post(uploadNext);
                } else if (status != null && status.equals("fail")) {
                    Log.i(LogTags.TAG, "Background uploader will not start a session");

                    int code = json.getInt("code");
                    // Only code 101 deletes the anonymous files; other fail codes keep them on
                    // disk and in the queue.
                    if (code == 101) {
                        //remove all files that contain anonymous
                        removeAnonymousFiles();
                    }

                    failed = true;
                } else {
                    Log.e(LogTags.TAG, "Background uploader could not connect to server to start a session");
                    failed = true;
                }
            } catch (JSONException e) {
                Log.e(LogTags.TAG, "Background uploader could not parse json" + e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            Log.e(LogTags.TAG, "Could not start session");
            failed = true;
        }

    }

    public long getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Routes a file by the token in its name; any exception, including one from reading the file,
     * is logged and swallowed, and then nothing posts uploadNext.
     */
    private void uploadFile(File file) {
        try {

            String token = parseToken(file);

            // if this is an anonymous file, request a new token from server

            if (token.startsWith("anonymous-")) {

                uploadAnonymousFile(file);

            } else {

                uploadTokenFile(file);

            }
        } catch (Throwable t) {
            Log.e(LogTags.TAG, "Exception while reading " + Constants.truncateAtNewline(file.getAbsolutePath()), t);
        }
    }

    public int getPendingCount() {
        return pendingFiles.size();
    }

    /**
     * Orders by last-modified time ascending, so the oldest file sorts first; equal times compare
     * as 0.
     */
    private Comparator<File> fileAgeComparator = new Comparator<File>() {
        @Override
        public int compare(final File lhs, final File rhs) {
            long lhsTime = lhs.lastModified();
            long rhsTime = rhs.lastModified();
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    };

    /**
     * Sorts the array in place and returns it; if sorting throws, the files are logged and
     * returned in their current order.
     */
    private File[] sortByAge(File[] files) {
        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Exception while sorting these files:");
            for (File file : files) {
                Log.e(LogTags.TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    private Runnable uploadNext = new Runnable() {

        @Override
        public void run() {
            // Only the removal is locked, so the lock is not held during the network call.
            File file = null;
            synchronized (lock) {
                if (pendingFiles.size() > 0) {
                    // The file leaves the queue here; the session paths put it back at the front
                    // when they need a second pass.
                    file = pendingFiles.remove(0);
                }
            }
            if (file != null) {
                Log.v(LogTags.TAG, "Uploading file " + Constants.truncateAtNewline(file.getAbsolutePath()));
                uploadFile(file);
            }
        }

    };

    private String parseToken(File file) {
        String path = file.getAbsolutePath();
        // The token is the text between "/lanviza-events." and the next dot, so
        // ".../lanviza-events.abc.7" yields "abc". Without that dot the result is null.
        int start = path.lastIndexOf("/" + "lanviza-events" + ".");
        // lastIndexOf matches the last occurrence, so the same text earlier in the directory path
        // does not affect the token.
        if (start >= 0) {
            start += 1 + "lanviza-events".length() + 1;
            int end = path.indexOf('.', start);
            if (end > 0) {
                return path.substring(start, end);
            }
        }
        Log.e(LogTags.TAG, "Could not parse token from " + Constants.truncateAtNewline(path));
        return null;
    }

    /**
     * Takes the modification time of the latest queued file with the same token, falling back to
     * this file's own time, and subtracts startTime. With start 1500 and a newest time of 9500 the
     * result is 8000; a modification time of 0 gives 0.
     */
    private long computeDuration(long startTime, File file, String anonymousToken) {
        long newestDate = 0;
        // find newest file with this anonymous token
        File newestFile = findFileByToken(anonymousToken);
        // set maximum date to the last file
        if (newestFile != null) {
            newestDate = newestFile.lastModified();
        } else {
            newestDate = file.lastModified();
        }
        long duration = 0;
        if (newestDate > 0) {
            duration = newestDate - startTime;
        }
        return duration;
    }

    /**
     * Scans from the end of the queue, so among matches the one nearest the tail, the newest in
     * the loaded order, is returned.
     */
    private File findFileByToken(String token) {
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            String anon = parseToken(pendingFiles.get(i));
            if (anon.equals(token)) {
                return pendingFiles.get(i);
            }
        }
        return null;
    }

    /**
     * Sends the file's text to the cached endpoint for its token; without one it resumes the
     * session first, and ResumeSessionCallback requeues the file so the next pass finds the
     * endpoint.
     */
    private void uploadTokenFile(File file) throws IOException {

        String token = parseToken(file);

        if (endpoints.containsKey(token)) {

            String endpoint = endpoints.get(token);

            String data = FileUtils.readText(file);

            Log.v(LogTags.TAG, "Sending persistent file to endpoint " + Constants.truncateAtNewline(endpoint));
            ServerClient client = new ServerClient(endpoint);
            client.uploadData("20200211-201a2b4", token, data, new SendFileCallback(file));

        } else {

            Log.d(LogTags.TAG, "Resuming session for token " + Constants.truncateAtNewline(token));

            // Must resume this session first. Will query server and add to pendingFiles if wanted

            HttpParams params = new HttpParams();
            params.put("sessionToken", token);

            SessionPreferences pref = session.getPreferences();

            ServerClient client = new ServerClient(pref.getServerEndpoint());

            client.sendSessionResume(params, new ResumeSessionCallback(token, file));
        }

    }

    /**
     * On success caches the endpoint for the token, puts the file back at the front and posts
     * uploadNext so it is sent at once; a missing "endpointAddress" or bad JSON marks failure and
     * leaves the file out of the queue.
     */
    private class ResumeSessionCallback extends HttpCallback {

        private File file;

        private String token;

        public ResumeSessionCallback(String token, File file) {
            this.file = file;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.e(LogTags.TAG, "Resumed session with token " + Constants.truncateAtNewline(token) + " => " + Constants.truncateAtNewline(response));
            try {
                JSONObject json = new JSONObject(response);
                String endpointAddress = json.getString("endpointAddress");

                endpoints.put(token, endpointAddress);

                synchronized (lock) {
                    pendingFiles.add(0, file);
                }
                handler.post(uploadNext);

            } catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to process json response", e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            Log.e(LogTags.TAG, "Failed to start session ");
            failed = true;
        }
    }

    /**
     * On success counts the file's size as sent, deletes it and moves on; on failure it only logs,
     * so the file stays on disk but out of the queue until files are loaded again.
     */
    private class SendFileCallback extends HttpCallback {

        private File file;

        public SendFileCallback(File file) {
            this.file = file;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(LogTags.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);
            // The length is read before the delete, since a deleted file reports a length of 0.
            sentBytes += file.length();
            file.delete();
            handler.postDelayed(uploadNext, 1);
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            Log.e(LogTags.TAG, "Could not send " + Constants.truncateAtNewline(file.getAbsolutePath()) + " to server endpoint");
        }
    }

}
