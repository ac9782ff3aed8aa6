/*
 * Runs the logcat command from Constants as a child process on its own thread and parses each text
 * line with a regular expression, forwarding lines from this process's pid to the listener. The
 * year is taken at construction because logcat lines carry only month and day. Reading ends at end
 * of output or once stop is seen, and if no line at all was read, onReaderStopped is called.
 */
package com.lanviza.logging;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogcatReader extends LogReader {

    protected final static String LOGCAT_THREAD_NAME = "lanviza-logcat-reader";
    private final int year;
    private final String pidText;
    private InputStreamReader reader;

    public LogcatReader(LogListener listener) {
        super(listener);
        this.setName(LOGCAT_THREAD_NAME);
        year = Calendar.getInstance().get(Calendar.YEAR);
        pidText = String.valueOf(pid);
    }

    /**
     * Compiled on the first parseLine call and reused afterwards.
     */
    private Pattern linePattern = null;

    LogReader.LogEntry parseLine(String line, String wantedPid) {
        String level;
        String tag;
        String text;

        LogReader.LogEntry logObj = new LogReader.LogEntry();

        /**
         *        1         2         3         4         5         6         7         8
         *  2345678901234567890123456789012345678901234567890123456789012345678901234567890
         * 06-23 00:00:20.984 I/Web Console( 2585): Synced file system
         */

        if (linePattern == null) {
            // Groups are 1 time, 2 level letter, 3 tag, 4 pid and 5 text; for the sample line
            // above, group 3 is Web Console and group 4 is 2585.
            linePattern = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
        }

        Matcher matcher = linePattern.matcher(line);

        if (!matcher.matches()) {
            return null;
        }

        logObj.pid = matcher.group(4);

        // The pid is compared as text, which works because the regex captures the digits without
        // the padding spaces.
        if (!logObj.pid.equals(wantedPid)) {
            return null;
        }

        // A time that cannot be parsed gives timestamp 0 instead of dropping the line.
        long timestamp = parseTimestamp(year+"-"+matcher.group(1));
        logObj.timestamp = timestamp;

        level = matcher.group(2).trim();
        tag = matcher.group(3).trim();

        logObj.level = level;
        logObj.tag = tag;

        text = matcher.group(5);
        logObj.text = text;

        return logObj;
    }

    @Override
    public void stopReading() {
        // Only the flag is set; the loop sees it after its current readLine returns, so a stop can
        // wait for the next line of output.
        super.stopReading();
        if (reader != null) {
            reader = null;
        }
    }

    @Override
    public void run() {

        Process exec = null;

        try {

            exec = Runtime.getRuntime().exec(Constants.LOGCAT_COMMAND);
            reader = new InputStreamReader(exec.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(reader);

            String line = null;

            while (!stopped) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Set for every line, even while paused or from another pid, so onReaderStopped
                // fires only when the command produced no output at all.
                hasRead = true;

                // Lines read while paused are consumed and discarded, not kept for later.
                if (!paused) {
                    LogReader.LogEntry entry = parseLine(line, pidText);

                    if (entry == null) {
                        continue;
                    }

                    listener.onLogEntry(entry.timestamp,
                            entry.level,
                            entry.tag,
                            entry.text
                    );
                }

                Thread.sleep(1);
            }

            // if we didn't read anything, we can disable myself
            if (!hasRead) {
                listener.onReaderStopped();
            }

            exec.destroy();
        } catch (Throwable e) {
            // On any failure the child process is destroyed and the error logged, but the listener
            // is not told.
            if (exec != null) {
                exec.destroy();
            }

            Log.e(LogTags.TAG, "Throwable", e);
        }

        if (reader != null) {
            reader = null;
        }

    }

    private long parseTimestamp(String string) {
        long timestamp = 0;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            Date date = formatter.parse(string);
            timestamp = date.getTime();
        } catch (Exception ignored) {

        }
        return timestamp;
    }

}
