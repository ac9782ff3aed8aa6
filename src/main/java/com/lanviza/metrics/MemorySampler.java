package com.lanviza.metrics;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Debug;

import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports this process's PSS and its dirty shared and private memory whenever any of them changes.
 */
public class MemorySampler extends Sampler {

    private static final String PSS_KEY = "pss";
    private static final String SHARED_KEY = "shared";
    private static final String PRIVATE_KEY = "private";

    private ActivityManager activityManager;
    private int[] pids;

    /**
     * -1 never matches a real value, so the first successful sample always reports.
     */
    private int lastPss = -1;
    private int lastShared = -1;
    private int lastPrivate = -1;

    public MemorySampler(EventQueue sink, ActivityManager activityManager) {
        super(sink);
        this.activityManager = activityManager;
        this.pids = new int[1];
        this.pids[0] = android.os.Process.myPid();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void sample() {

        // Any failure skips the sample and keeps the last values, so the next comparison is
        // against the last reported data.
        try {
            // One pid in gives one entry out, read at index 0.
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(pids);

            // check if memory consumption data was changed
            if (lastPss == memoryInfo[0].getTotalPss()
                    && lastShared == memoryInfo[0].getTotalSharedDirty()
                    && lastPrivate == memoryInfo[0].getTotalPrivateDirty()) {
                return;
            }

            // save for future change detection
            lastPss = memoryInfo[0].getTotalPss();
            lastShared = memoryInfo[0].getTotalSharedDirty();
            lastPrivate = memoryInfo[0].getTotalPrivateDirty();

            Map<String, Integer> extras = new HashMap<String, Integer>(4);

            extras.put(PSS_KEY, lastPss);
            extras.put(SHARED_KEY, lastShared);
            extras.put(PRIVATE_KEY, lastPrivate);

            Event memoryEvent = new Event(Event.MEMORYINFO_TYPE, extras);
            getSink().addEvent(memoryEvent);

        } catch (Throwable t) {
            // ignored
        }
    }

}
