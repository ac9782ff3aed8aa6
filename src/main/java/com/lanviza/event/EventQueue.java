/*
 * Buffers events in memory and passes them, in batches of up to 64, to a background thread. The
 * thread uploads them through ServerClient, or writes them to JSON files under storageDir when the
 * queue is offline, when the config allows only Wi-Fi and Wi-Fi is off, or when an upload fails.
 * Callers set the storage path, config and transport first; setSession then builds the uploader
 * and picks up files left on disk, and start launches its thread. Each loop pass sends at most one
 * saved file and one memory batch, then sleeps for retryDelay, which doubles on failure and resets
 * on success. The shared lock guards both the event list and the list of saved file paths.
 */
package com.lanviza.event;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.events.Event;
import com.lanviza.library.http.HttpCallback;
import com.lanviza.options.Config;
import com.lanviza.session.SessionState;
import com.lanviza.transport.api.NetworkStatus;
import com.lanviza.transport.api.ServerClient;
import com.lanviza.utils.Constants;
import com.lanviza.utils.FileUtils;
import com.lanviza.utils.PrefixFilenameFilter;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue {
    /**
     * Number of events per upload or per saved file; smaller batches go out only after a flush is
     * requested.
     */
    private static final int BATCH_SIZE = 64;
    /**
     * Once this many events are waiting in memory, addEvent drops further events instead of
     * queuing them.
     */
    private static final int MAX_PENDING_EVENTS = 4096;
    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";
    /**
     * Sleep between loop passes, in milliseconds. Each failure doubles it: 1000, 2000, 4000, 8000,
     * then 15000, because 16000 is capped.
     */
    private static final int INITIAL_RETRY_DELAY = 1000;
    private static final int MAX_RETRY_DELAY = 15000;

    private Config config;
    private EventUploader uploader;

    /**
     * Shared with the uploader, which takes batches from the same Vector. stop replaces this
     * field, so a running uploader keeps draining the old list.
     */
    protected Vector<Event> events = new Vector<Event>();
    private final Object lock = new Object();
    /**
     * Absolute paths of saved batch files in send order. The head is sent first, and a failed send
     * goes back to the head.
     */
    private List<String> persistedFiles = new Vector<String>();
    private String storageDir;
    private int fileCounter = 0;
    /**
     * Set before an upload is handed to the transport, and cleared by a callback's onFinish or on
     * an exception. While it is true the loop neither sends nor saves.
     */
    private boolean uploadInProgress = false;
    private int retryDelay = INITIAL_RETRY_DELAY;
    private boolean sendingPersisted = false;
    /**
     * Once set, nothing here clears it, so every later batch goes to disk instead of the network.
     */
    private boolean offlineMode = false;

    private ServerClient transport;

    /**
     * Adds each file in storageDir that PrefixFilenameFilter accepts for the lanviza-events
     * prefix, skipping paths already listed. Does nothing before setStoragePath; listFiles returns
     * null when the directory cannot be read.
     */
    private void loadPersistedFiles() {
        if (storageDir != null) {
            File dir = new File(storageDir);
            File[] files = dir.listFiles(new PrefixFilenameFilter("lanviza-events"));
            if (files != null) {
                synchronized (lock) {
                    for (File file : files) {
                        if (!persistedFiles.contains(file.getAbsolutePath())) {
                            persistedFiles.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the files are loaded, so that batches saved without a session are renamed under
     * the session's API key and become sendable.
     */
    private void applyUploaderToken ()
    {
        if (uploader.session != null) {
            uploader.renameAnonymousFiles(uploader.session.getApiKey());
        }
    }

    /**
     * Returns false until setSession has created an uploader, so events are accepted before that.
     */
    public boolean isClosed() {
        return uploader != null && uploader.closed;
    }

    /**
     * Background worker. Its events field is the Vector it was built with, which shadows the outer
     * field inside this class.
     */
    private class EventUploader extends Thread {
        private boolean stopRequested = false, flushRequested = false, closed = false;
        private final SessionState session;
        private final Vector<Event> events;

        public EventUploader(SessionState session, Vector<Event> events) {
            super("lanviza-event-manager");

            this.session = session;
            this.events = events;
        }

        /**
         * Sends the head of persistedFiles first, then a memory batch if a flush was requested or
         * 64 events are waiting. An anonymous file at the head makes this return early, which also
         * holds back the memory batch until renameAnonymousFiles gives that file a token.
         */
        private void sendPending() {
            if (transport != null) {
                // first send any persisted files
                String fileToSend = null;
                synchronized (lock) {
                    if(persistedFiles.size() > 0) {
                        Log.d(LogTags.TAG, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
                        fileToSend = persistedFiles.get(0);
                        if (new File(fileToSend).getName().contains("anonymous")) {
                            Log.d(LogTags.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }
                        // Removed only after the anonymous check, so a file still waiting for a
                        // token stays at the head. A failed upload puts the path back through
                        // PersistedFileCallback.
                        persistedFiles.remove(0);
                    }
                }
                if (fileToSend != null) {
                    sendingPersisted = true;
                    sendPersistedFile(fileToSend);
                }
            }

            // then if there's enough events in memory, send them over
            List<Event> batch = null;
            synchronized (lock) {
                if (flushRequested || events.size() >= BATCH_SIZE) {
                    Log.d(LogTags.TAG, "There are " + events.size() + " events in memory, sending out a batch of " + BATCH_SIZE);
                    batch = takeBatch(BATCH_SIZE);
                    // A flush ends only once memory is empty, so flushing 150 events takes batches
                    // of 64, 64 and 22 over three loop passes.
                    if (events.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (batch != null) {
                if (sendingPersisted) {
                    sendingPersisted = false;
                    Log.d(LogTags.TAG, "All persistent events from disk have been sent to server");
                }

                sendBatch(batch);
            }
        }

        /**
         * Writes one batch of up to 64 events as a JSON object holding the events array and, when
         * known, the server URL under the collector key. The file is named for the session's API
         * key or the anonymous id. Errors are only logged.
         */
        private void saveBatchToDisk() {
            try {
                // if there's enough events in memory (or a flush was requested), write a batch to disk
                List<Event> batch = null;
                synchronized (lock) {
                    if (flushRequested || events.size() >= BATCH_SIZE) {
                        batch = takeBatch(BATCH_SIZE);
                        if (events.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }

                if (batch != null) {
                    JSONArray eventsJson = EventQueue.toJsonArray(batch);
                    JSONObject payload = new JSONObject();
                    payload.put(EVENTS_KEY, eventsJson);
                    if (transport != null && transport.serverUrl != null) {
                        payload.put(COLLECTOR_KEY, transport.serverUrl);
                    }
                    String payloadStr = payload.toString();
                    String token = (session != null ? session.getApiKey() : SessionState.anonymousId);
                    saveToDisk(token, payloadStr);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to save events to disk", e);
            }
        }

        /**
         * Loops until a stop is requested, no flush is pending and the event list is empty, so
         * stopping still waits for the remaining events to be sent or saved.
         */
        @Override
        public void run() {
            boolean stop = false;

            Log.d(LogTags.TAG, "Starting event uploader background thread");
            while (!stop) {
                // Read the field once so the null check and the Wi-Fi check below see the same
                // Config even if setConfig replaces it meanwhile.
                Config exCfg = config;
                if (!uploadInProgress) {
                    // Offline mode, or a Wi-Fi-only config while off Wi-Fi, diverts batches to
                    // disk. sendPending sends those files once neither condition holds.
                    if (offlineMode || (exCfg != null && exCfg.isDataOnlyWifiEnabled() && !NetworkStatus.isWifiConnected())) {
                        saveBatchToDisk();
                    } else {
                        sendPending();
                    }
                }

                // Sleeps even after doing work, which keeps the loop to one pass per retryDelay;
                // this is how backoff slows it after failures.
                sleepFor(retryDelay);

                if (stopRequested && !flushRequested && events.isEmpty()) {
                    stop = true;
                }
            }
        }

        /**
         * Reads a saved file and uploads it under the token in its name. A collector stored in the
         * file selects uploadDataWithKey; otherwise uploadData is used. On an exception the path
         * is already off the queue, but the file stays on disk and is listed again the next time
         * setSession loads files.
         */
        private void sendPersistedFile(final String filePath) {
            try {
                String eventsJson = FileUtils.readFile(filePath);
                // Token comes from the file name, e.g. ".../lanviza-events.abc.000012" gives
                // "abc".
                String token = parseToken(filePath);
                String collector = parseCollector(eventsJson);

                // Set before the call so the loop stays idle until the callback's onFinish clears
                // it.
                uploadInProgress = true;
                if (collector == null) {
                    transport.uploadData(
                            "20200211-201a2b4",
                            token,
                            eventsJson,
                            new PersistedFileCallback(filePath));
                } else {
                    transport.uploadDataWithKey(
                            "20200211-201a2b4",
                            token,
                            collector,
                            eventsJson,
                            new PersistedFileCallback(filePath));
                }
            } catch (Exception e) {
                uploadInProgress = false;
                Log.e(LogTags.TAG, "Exception while reading persistent file " + filePath, e);
            }
        }

        /**
         * Writes all of memory to disk on the caller's thread. onCrash requests a flush first so
         * that batches under 64 events are also taken; each pass writes one file.
         */
        private void drainToDisk () {
            while (!events.isEmpty()) {
                saveBatchToDisk();
            }
        }

        /**
         * Moves up to batchSize events from the head of the list, keeping their order. Callers
         * hold lock; an empty list yields an empty batch.
         */
        private List<Event> takeBatch(int batchSize) {
            List<Event> batch = new Vector<Event>(batchSize);
            while (batchSize > 0 && events.size() > 0) {
                batch.add(events.remove(0));
                batchSize--;
            }

            return batch;
        }

        /**
         * Without a session, the batch is saved under the anonymous id instead of sent. With a
         * session, a failed upload is saved to disk by EventBatchCallback under the session's key.
         */
        private void sendBatch(List<Event> batch) {
            try {
                if (batch.size() == 0) {
                    return;
                }
                JSONArray eventsJson = EventQueue.toJsonArray(batch);
                JSONObject payload = new JSONObject();
                payload.put(EVENTS_KEY, eventsJson);
                if (transport != null && transport.serverUrl != null) {
                    payload.put(COLLECTOR_KEY, transport.serverUrl);
                }
                String payloadStr = payload.toString();
                if (session == null) {
                    Log.v(LogTags.TAG, "Session has not been started, saving this batch to disk under token " + SessionState.anonymousId);
                    saveToDisk(SessionState.anonymousId, payloadStr);
                } else {
                    uploadInProgress = true;
                    EventBatchCallback cb = new EventBatchCallback(payloadStr, session);
                    transport.uploadData(
                            "20200211-201a2b4",
                            session.getApiKey(),
                            payloadStr,
                            cb
                    );
                }
            }
            catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to send events over the wire", e);
                uploadInProgress = false;
            }
        }

        /**
         * run checks this flag only after each sleep, and ends only once a pending flush is done
         * and the list is empty.
         */
        public void requestStop() {
            stopRequested = true;
        }

        /**
         * Ask the uploader thread to send the events over the wire immediately, even if under the batch size
         */
        public void requestFlush() {
            // The loop clears this once a batch leaves memory empty.
            flushRequested = true;
            synchronized (lock) {
                Log.d(LogTags.TAG, "Forcing a flush of all " + events.size() + " events that are in memory");
            }
        }

        /**
         * Just sleep for a little while before attempting to check for new work
         */
        private void sleepFor(long milliseconds) {
            try {
                // An interrupt just ends this sleep early; the loop then checks its stop condition
                // and carries on.
                Thread.sleep(milliseconds);
            }
            catch (InterruptedException e) {
                // ignore
            }
        }

        /**
         * Renames each saved anonymous file to carry newToken, keeping its counter, and puts the
         * new path into the same queue slot so send order is kept.
         */
        public void renameAnonymousFiles(String newToken) {
            Log.v(LogTags.TAG, "Update saved file names with new token (" + Constants.truncateAtNewline(newToken) + ")");
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); i++) {
                    String filePath = Constants.truncateAtNewline(persistedFiles.get(i));

                    if (new File(filePath).getName().contains("anonymous")) {
                        File f = new File(filePath);
                        // Splits the whole path, but only the last piece, the counter, is used.
                        String[] path = filePath.split("\\.");
                        // Keeps the zero-padded counter after the last dot, e.g.
                        // "lanviza-events.anonymous.000003" becomes
                        // "lanviza-events.<newToken>.000003".
                        String newFilePath = Constants.truncateAtNewline(f.getParent() + "/lanviza-events." + newToken + "." + path[ path.length - 1 ]);
                        Log.v(LogTags.TAG, "Found matching event file, renaming to " + Constants.truncateAtNewline(newFilePath));
                        f.renameTo(new File(newFilePath));
                        persistedFiles.remove(i);
                        persistedFiles.add(i, newFilePath);
                    }
                }
            }
        }
    }

    /**
     * Lists each pending event on its own line under lock, with the count before and after the
     * list.
     */
    @Override
    public String toString() {
        String buffer = "";
        buffer += "EventQueue " + super.toString() + " (size of pending events=" + events.size() + ")\n";
        synchronized (lock) {
            for (Event e : events) {
                buffer += e.toString() + "\n";
            }
        }
        return (buffer += " (size = " + events.size() + ")");
    }

    /**
     * Keeps the serialized payload so that a failed upload can be written to disk unchanged.
     */
    private class EventBatchCallback extends HttpCallback {
        private String payload;
        private SessionState session;

        public EventBatchCallback (String payload, SessionState session) {
            this.payload = payload;
            this.session = session;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Lets the loop start its next pass of work.
            uploadInProgress = false;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            // reset retry delay
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onFailure (Throwable t, String errorResponse) {
            super.onFailure(t, errorResponse);
            Log.v(LogTags.TAG, "Failed to send some events over the wire, saving to disk");

            String token = (session != null ? session.getApiKey() : SessionState.anonymousId);
            // The events are already out of memory, so this file is their only copy; sendPending
            // sends it later.
            saveToDisk(token, payload);

            // exponential backoff on error
            retryDelay = Math.min (retryDelay*2, MAX_RETRY_DELAY);
        }
    }

    /**
     * Tracks one saved file during its upload: success deletes the file, failure requeues its
     * path.
     */
    private class PersistedFileCallback extends HttpCallback {
        private String filePath;

        private PersistedFileCallback(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public void onFinish() {
            super.onFinish();
            uploadInProgress = false;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(LogTags.TAG, "Successfully sent " + filePath + " over the wire");
            // The file is deleted only after the server has accepted it; until then it stays on
            // disk and loadPersistedFiles can list it again.
            new File(filePath).delete();

            // reset retry delay
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onFailure(Throwable t, String errorResponse) {
            Log.v(LogTags.TAG, "Failed to send " + filePath + " over the wire, adding back to queue");

            super.onFailure(t, errorResponse);

            // add the failed event file back to the queue
            synchronized(lock) { persistedFiles.add(0, filePath); }

            // exponential backoff on error
            retryDelay = Math.min (retryDelay*2, MAX_RETRY_DELAY);
        }
    }

    /**
     * Serializes each event through Event.toJson, in list order.
     */
    private static JSONArray toJsonArray(List<Event> batch) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for (Event e : batch) {
            eventsJson.put(e.toJson());
        }
        return eventsJson;
    }

    /**
     * Has no effect before setSession or after stop, because there is no uploader then.
     */
    public void flush() {
        if (uploader != null) {
            uploader.requestFlush();
        }
    }

    /**
     * Closes the queue to new events and writes everything in memory to disk on the calling
     * thread, rather than waiting for the loop.
     */
    public void onCrash() {
        setClosed(true);
        if (uploader != null) {
            uploader.requestFlush();
            uploader.drainToDisk();
        }
    }

    /**
     * Returns the text between the last "/lanviza-events." and the next dot, or null when either
     * is missing.
     */
    private static String parseToken(String path) {
        final String eventsPrefix = "/lanviza-events.";
        int i = path.lastIndexOf(eventsPrefix);
        if (i >= 0) {
            // from i (which is the start of the eventsPrefix) to the end of eventsPrefix (hence + eventsPrefix.length())
            int start = i + eventsPrefix.length();
            // find the end
            int end = path.indexOf('.', start);
            if (end > 0) {
                return path.substring(start, end);
            }
        }
        Log.e(LogTags.TAG, "Could not parse token from " + path);
        return null;
    }

    /**
     * Returns the collector URL saved with the batch. It is null when the key is absent or the
     * text is not a JSON object, and the file is then uploaded without it.
     */
    private static String parseCollector(String eventsJson) {
        String collector = null;
        try {
            collector = new JSONObject(eventsJson).getString(COLLECTOR_KEY);
        }
        catch (JSONException ignored) {}
        return collector;
    }

    /**
     * Each call builds a new uploader for the session over the current event list. Call
     * setStoragePath first so that saved files are found, and call start afterwards to run the
     * thread.
     */
    public void setSession(SessionState session) {
        uploader = new EventUploader(session, events);
        loadPersistedFiles();
        applyUploaderToken();
    }

    /**
     * Starts the thread of the uploader made by the latest setSession. A Thread can be started
     * only once, so a second call on the same uploader throws.
     */
    public void start() {
        if (uploader != null) {
            uploader.start();
        }
    }

    /**
     * Closes the queue, flushes it and asks the thread to stop. The thread finishes sending or
     * saving the old list while this queue starts over empty.
     */
    public void stop() {
        setClosed(true);
        flush();
        if (uploader != null) {
            uploader.requestStop();
            // Clearing uploader makes later addEvent, flush and setClosed calls act without it.
            uploader = null;
            // The uploader keeps its reference to the old Vector, so events it still holds are no
            // longer visible here.
            events = new Vector<Event>();
        }
    }

    /**
     * A read-only view of the live list; it changes as the uploader removes events.
     */
    public List<Event> getEvents() {
        return Collections.unmodifiableList(events);
    }

    public void enableOfflineMode() {
        Log.v(LogTags.TAG,"Enabling offline-mode for this session");
        offlineMode = true;
        // The flush lets the loop write every in-memory event to disk, not only full batches.
        flush();
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setTransport(ServerClient transport) {
        this.transport = transport;
    }


    /**
     * Does nothing without an uploader, so a queue cannot be closed before setSession.
     */
    public void setClosed(boolean closed) {
        if (uploader != null) {
            uploader.closed = closed;
        }
    }

    public void setStoragePath (String storageDir ) {
        this.storageDir = storageDir;
    }


    /**
     * Drops the event when the queue is closed or when 4096 events are already pending.
     */
    public void addEvent(Event e) {
        if (isClosed()) {
            return;
        }

        if (uploader != null && uploader.session != null && e.getTimestamp() == Event.NO_TIMESTAMP) {
            // ensure timestamp is set. if not use a delta measured from session-start
            long now = System.currentTimeMillis();
            long started = uploader.session.getStartTime();
            // Seconds since session start, truncated by integer division: started 12500 ms ago
            // gives 12.
            e.setTimestamp((now - started) / 1000);
        }
        synchronized (lock) {
            if (events.size() < MAX_PENDING_EVENTS) {
                events.add(e);
            }
        }
    }

    /**
     * Synchronized on this queue rather than on lock, so two writers cannot claim the same file
     * name. A failed write keeps the name off persistedFiles, and the batch is only logged.
     */
    private synchronized void saveToDisk (String token, String jsonBatch) {
        if (storageDir == null) {
            Log.v(LogTags.TAG,  "Cannot save events to disk, path is not defined");
            return;
        }

        String eventFilePath;
        do {
            fileCounter++;
            // Counter is zero-padded to six digits, e.g. 7 gives "000007"; it restarts at 1 for each
            // EventQueue, so a name already on disk (left by an earlier run) is skipped, and the
            // token must not contain dots for parseToken to read it back.
            eventFilePath = storageDir + "/lanviza-events." + token + "." + String.format("%06d", fileCounter);
        } while (new File(eventFilePath).exists());
        Log.v(LogTags.TAG, "Writing " + jsonBatch.length() + " bytes to disk at " + Constants.truncateAtNewline(eventFilePath));
        try {
            FileUtils.writeBytes(eventFilePath, jsonBatch.getBytes("UTF-8"));
            Log.v(LogTags.TAG, "Saved to disk " + jsonBatch.getBytes().length + " bytes");
            synchronized (lock) {
                // Added at the tail, so it is sent after files already waiting.
                persistedFiles.add(eventFilePath);
            }
        }
        catch (Exception e) {
            Log.e(LogTags.TAG, "Could not save persistent data for token " + Constants.truncateAtNewline(token), e);
        }
    }

    /**
     * Records a META_TYPE event whose map holds only the given type code.
     */
    public void addEventOfType (int type) {
        HashMap<String, Object> map = new HashMap<String, Object>(1);
        map.put("type", type);
        addEvent(new Event(Event.META_TYPE, map));
    }

    /**
     * Like addEventOfType with one extra field; a field named "type" overwrites the code.
     */
    public void addEventWithField (int type, String field, Object value) {
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("type", type);
        map.put(field, value);
        addEvent(new Event(Event.META_TYPE, map));
    }

}
