/*
 * Reads binary entries from the log device at LOG_PATH on its own thread, keeps those written by
 * this process and forwards them to the listener. run loops reading one chunk per call and parsing
 * it with parseEntry until stopped, sleeping instead while paused. A watchdog fires once after two
 * seconds and shuts the reader down if nothing has been read, and errorReported keeps
 * onReaderStopped to at most one call across the watchdog and the failure path.
 */
package com.lanviza.logging;

import android.util.Log;

import com.lanviza.LogTags;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LogFileReader extends LogReader {

    protected final static String LOGFILE_THREAD_NAME = "lanviza-logfile-reader";
    public final static String LOG_PATH = "/dev/log/main";
    private static final int HEADER_SIZE = 20;
    private static final int BUFFER_SIZE = 4096;
    private FileInputStream logStream;

    private int readCount = 0;
    private boolean errorReported = false;

    private TimerTask watchdog = new TimerTask() {
        @Override
        public void run() {
            // readCount is checked only here, once, so any successful read in the first two
            // seconds keeps the reader running for good.
            if (readCount == 0) {
                Log.d(LogTags.TAG, "Logfile watchdog woke up, and no logs were read");
                stopReading();
                try {
                    // If closing makes a blocked read fail, run's catch block finds errorReported
                    // already set and does not report a second time.
                    logStream.close();
                } catch (Throwable e) { }

                if (!errorReported) {
                    errorReported = true;
                    listener.onReaderStopped();
                }
            }
        }
    };

    public LogFileReader(LogListener listener)
    {
        super(listener);
        this.setName(LOGFILE_THREAD_NAME);
    }

    public void run() {

        Timer timer = null;

        try {

            byte[] buffer = new byte[BUFFER_SIZE];
            logStream = new FileInputStream(LOG_PATH);
            int read;

            timer = new Timer("lanviza-log-watchdog");
            timer.schedule(watchdog, 2000);

            while (!stopped) {

                if (paused) {
                    Thread.sleep(1000);
                } else {
                    // parseEntry reads the header from offset 0, so each read is treated as
                    // exactly one entry.
                    read = logStream.read(buffer);

                    // End of stream leaves through the normal exit below, which cancels the timer
                    // but does not call onReaderStopped.
                    if (read < 0) {
                        Log.e(LogTags.TAG, "Can't read from Android log file ");
                        break;
                    }
                    readCount++;

                    LogEntry log = parseEntry(buffer, read, pid);
                    if (log != null) {
                        listener.onLogEntry(log.timestamp, log.level, log.tag, log.text);
                    }
                }
            }

            if (null != logStream) {
                try {
                    logStream.close();
                } catch (IOException e) {
                     Log.e(LogTags.TAG, "IOException", e);
                }
            }

            watchdog.cancel(); timer.cancel();

            // exit thread
        } catch (Throwable e) {
            if (null != logStream) {
                try {
                    logStream.close();
                } catch (IOException ee) {
                    Log.e(LogTags.TAG, "IOException", ee);
                }
            }

            if (timer != null) {
                watchdog.cancel(); timer.cancel();
            }

            // Any failure, including being unable to open LOG_PATH, reports the stop once unless
            // the watchdog already did.
            if (!errorReported) {
                 errorReported = true;
                 listener.onReaderStopped();
            }
        }

    }

    /**
     * Returns the index of the first zero byte in [start, stop), or -1 if there is none.
     */
    private int indexOfNul(byte[] buffer, int start, int stop) {
        while (start < stop) {
            if (buffer[start] == 0) {
                return start;
            } else {
                start++;
            }
        }
        return -1;
    }

    private static final String[] LEVELS = new String[] {
            "V",
            "V",
            "V",
            "D", // DEBUG
            "I", // INFO
            "W", // WARN
            "E", // ERROR
            "A" // ASSERT
    };

    /**
     * Returns null for entries whose pid is not wantedPid. The payload is a priority byte, then a
     * NUL-terminated tag, then NUL-terminated text.
     */
    LogEntry parseEntry(byte[] buffer, int size, int wantedPid) {
        int index = 0;
        LogEntry logobj = new LogEntry();
        // Header fields are little-endian: payload length in bytes 0 and 1, pid in 4 to 7, seconds
        // in 12 to 15 and nanoseconds in 16 to 19; bytes 8 to 11 are not read.
        int pid = (buffer[4] & 0xFF) | ((buffer[5] & 0xFF) << 8) | ((buffer[6] & 0xFF) << 16)
                | ((buffer[7] & 0xFF) << 24);
        if (pid != wantedPid) {
            return null;
        }

        logobj.pid = String.valueOf(pid);

        int sec = (buffer[12] & 0xFF) | ((buffer[13] & 0xFF) << 8)
                | ((buffer[14] & 0xFF) << 16) | ((buffer[15] & 0xFF) << 24);
        int nsec = (buffer[16] & 0xFF) | ((buffer[17] & 0xFF) << 8)
                | ((buffer[18] & 0xFF) << 16) | ((buffer[19] & 0xFF) << 24);
        // Converted to milliseconds, for example sec 10 and nsec 250000000 give 10000 + 250 =
        // 10250.
        long timestamp = sec * 1000L + (nsec / 1000000L);
        logobj.timestamp = timestamp;

        int payloadLen = ((buffer[0] & 0xFF) | ((buffer[1] & 0xFF) << 8));

        int priority = buffer[HEADER_SIZE];

        // get index of stop bytes
        int stop = HEADER_SIZE + payloadLen;

        // find end of tag
        index = HEADER_SIZE + 1;
        int tagEnd = indexOfNul(buffer, index, stop);

        // find end of text
        int textStart = tagEnd + 1;
        int nulIndex = indexOfNul(buffer, textStart, stop);
        // Without a closing NUL the text runs to the last byte of the read, size - 1.
        if (nulIndex == -1) {
            nulIndex = size - 1;
        }

        // One trailing newline is dropped, so priority 4, MyTag, NUL, hello, newline, NUL gives
        // tag MyTag, text hello and level I.
        if (nulIndex > 0 && buffer[nulIndex-1] == '\n') {
            nulIndex--;
        }

        logobj.tag = new String(buffer, index, tagEnd-index);
        logobj.text = new String(buffer, textStart, nulIndex-textStart);

        logobj.level = (priority < LEVELS.length) ? LEVELS[priority] : "D";
        return logobj;
    }
}
