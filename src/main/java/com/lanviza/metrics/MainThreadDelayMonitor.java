package com.lanviza.metrics;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.core.SessionInfo;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;
import com.lanviza.utils.StackTraces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Measures main-thread stalls by posting a task to the main looper and timing how long it waits to
 * run. While that task is pending, sample() records ticks and sends one thread dump once the wait
 * passes thresholdMs.
 */
public class MainThreadDelayMonitor extends Sampler {

    private static final long thresholdMs = 4000;
    private static final String delayKey = "delay";

    private final SessionInfo session;
    private Handler mainHandler = null;

    /**
     * -1 means no DelayReporter is pending. Any other value is the time the pending one was
     * created.
     */
    private long startTime = -1;
    private final Object lock = new Object();

    /**
     * Times of samples taken while a reporter was pending. Cleared when it runs.
     */
    private final List<Long> tickTimes = Collections.synchronizedList(new ArrayList<Long>());

    public MainThreadDelayMonitor(EventQueue sink, SessionInfo session) {
        super(sink);
        this.session = session;
    }

    private boolean stackSent = false;

    private void sendThreadDump() {
        try {
            JSONObject event = new JSONObject();
            event.put("type", 7);
            event.put("data", collectThreadStacks());
            Event mainThreadBlockedEvent = new Event(Event.META_TYPE, event);
            getSink().addEvent(mainThreadBlockedEvent);
            stackSent = true;
        } catch(Throwable t) {
            // ignored
        }
    }

    private long getStartTime() {
        synchronized (lock) {
            return startTime;
        }
    }

    private Handler getHandler() {
        if (mainHandler == null) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                mainHandler =  new Handler(mainLooper);
            }
        }
        return mainHandler;
    }

    private JSONObject threadToJson(Thread t) throws JSONException {
        JSONObject threadObject = new JSONObject();
        threadObject.put("name", t.getName());
        threadObject.put("id", t.getId());
        threadObject.put("stacktrace", StackTraces.stackTraceToString(t.getStackTrace()));
        return threadObject;
    }

    private JSONArray collectThreadStacks() throws JSONException {
        // getAllStackTraces covers only live threads. The main thread is added below if no thread
        // there is named "main".
        final Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        JSONArray threads = new JSONArray();

        boolean containsMain = false;
        for(Thread t: threadSet) {
            if ("main".equals(t.getName())) {
                containsMain = true;
            }
            threads.put(threadToJson(t));
        }

        if (!containsMain) {
            Looper mainLooper = Looper.getMainLooper();
            Thread mainThread = mainLooper.getThread();
            threads.put(threadToJson(mainThread));
        }

        return threads;
    }

    private class DelayReporter implements Runnable {
        private final long startedAt;

        public DelayReporter(long startedAt) {
            this.startedAt = startedAt;
            // Set before the reporter is posted, so sample() sees it as pending even if the main
            // thread runs it at once. run() then always puts -1 back afterwards.
            resetStartTime();
        }

        private void resetStartTime() {
            setStartTime(startedAt);
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long delay = now - startedAt;
            // Reported twice: once from the post time, and once stamped at the last tick, if there
            // was one.
            reportDelay(delay, startedAt);
            reportAndReset(delay);
        }

        private void reportAndReset(long delay) {
            setStartTime(-1);
            // The list is synchronized per call. This block keeps size, get and clear together.
            synchronized(tickTimes) {
                int tickCount = tickTimes.size();
                if (!tickTimes.isEmpty()) {
                    long time = tickTimes.get(tickCount - 1);
                    reportDelay(delay, time);
                }
                tickTimes.clear();
                // Allows one more dump for the next stall.
                stackSent = false;
            }
        }
    }

    @Override
    public void sample() {
        long startTime = getStartTime();
        // No stall is reported while the crash handler is handling a crash.
        if (session.isCrashHandlerInstalled()) {
            return;
        }

        if (startTime != -1) {

            long now = System.currentTimeMillis();

            tickTimes.add(now);

            long delay = now - startTime;

            // Only one dump per stall. With ticks every second through a 9 s stall, only the 5 s
            // tick sends, since 4000 itself is not over the threshold.
            if (delay > thresholdMs && !stackSent) {
                sendThreadDump();

                // flush immediately
                getSink().flush();
            }

        } else {
            // Without a main looper nothing is posted and startTime stays -1.
            if (getHandler() != null) {
                // reset and post the delay reporter.

                DelayReporter delayReporter = new DelayReporter(System.currentTimeMillis());
                mainHandler.post(delayReporter);
            }
        }
    }

    void setStartTime(long startTime) {
        synchronized (lock) {
            this.startTime = startTime;
        }
    }

    private void reportDelay(long delay, long delayStartTime) {
        Map<String, Long> extras = new HashMap<String, Long>(1);
        extras.put(delayKey, delay);
        Event event = new Event(Event.RESPONSIVENESS_TYPE, extras);
        // Seconds since session start, e.g. 12500 ms after it gives 12.5.
        float timeDiff = (delayStartTime - session.getSessionStartTime()) / 1000.f;
        event.setTimestamp(timeDiff);

        getSink().addEvent(event);
    }

}
