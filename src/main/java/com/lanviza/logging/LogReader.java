/*
 * Base thread for the log readers: it records this process's pid and uid, holds the pause and stop
 * flags that subclasses poll in their loops, and keeps the listener they report to. Construction
 * kills the processes that ProcessUtils reports as logcat processes for this uid before any
 * reading starts.
 */
package com.lanviza.logging;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.utils.ProcessUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class LogReader extends Thread {

    /**
     * One parsed entry; timestamp is in milliseconds and pid is kept as text.
     */
    static class LogEntry {
        long timestamp;
        String level;
        String tag;
        String text;
        String pid;

        @Override
        public String toString() {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            return "LogObject:" +
                    "\n\ttimestemp = " + timestamp + " (" + formatter.format(timestamp) + ")" +
                    "\n\tlevel = " + level +
                    "\n\ttag = " + tag +
                    "\n\tpid = " + pid +
                    "\n\ttext = " + text;
        }
    }

    protected final static String THREAD_NAME = "lanviza-log";

    protected boolean hasRead = false;
    /**
     * volatile because they are set from other threads and read in the reader thread's loop; a
     * pause or stop takes effect only at the next loop check.
     */
    protected volatile boolean paused = false;
    protected volatile boolean stopped = false;

    /**
     * Captured once at construction; subclasses keep only entries whose pid matches.
     */
    protected int pid;
    protected int uid;

    protected LogListener listener;
    
    public boolean isPaused() {
        return paused;
    }

    public void pauseReading() {
        paused = true;
    }
    
    public void stopReading() {
    	stopped = true;
    }

    public void resumeReading() {
        paused = false;
    }

    public LogReader(LogListener listener) {
        this.listener = listener;
        this.setName(THREAD_NAME);

        pid = android.os.Process.myPid();
        uid = android.os.Process.myUid();

        // Runs in the constructor on the creating thread, so the kill commands are issued before
        // this reader thread can start.
        killProcessesOfUid(uid);

    }

    private void killProcessesOfLog(int pid) {
        String pids = ProcessUtils.getLogcatPids(pid);
        if (pids != null) {
            String s[] = pids.split(",");
            for (int i = 0; i < s.length; ++i) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + s[i]);
                } catch (IOException e) {
                    Log.e(LogTags.TAG, "E", e);
                }
            }
        }
    }

    private void killProcessesOfUid(int uid) {
        List<String> pids = ProcessUtils.getProcessIds();
        for (String pid : pids) {
            if (ProcessUtils.isLogcatProcess(Integer.valueOf(pid), uid) == true) {
                try {
                    Runtime.getRuntime().exec("kill -9 " + pid);
                } catch (IOException e) {
                    Log.e(LogTags.TAG, "E", e);
                }
            }
        }
    }

}
