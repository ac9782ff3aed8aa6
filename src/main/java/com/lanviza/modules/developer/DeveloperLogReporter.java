/*
 * Turns errors and plain messages handed to this session listener into queued log events, with one
 * counter shared by both kinds that caps them at MAX_ERRORS; onContextStarted resets the counter.
 */
package com.lanviza.modules.developer;

import android.content.Context;

import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.event.EventQueue;
import com.lanviza.transport.events.SafeJsonObject;
import com.lanviza.utils.StackTraces;

/**
 * Reports developer-supplied errors and messages as log events, up to a limit.
 */
public class DeveloperLogReporter extends SessionListener {

    private static final String SOURCE_DEVELOPER = "developer";
    private static final String CATEGORY_LOGS = "logs";

    private final SessionInfo session;
    private int errorCount = 0;
    /**
     * This cap is shared by thrown errors and messages, so with 5 the sixth report of either kind
     * after a reset is dropped.
     */
    static final int MAX_ERRORS = 5;

    public DeveloperLogReporter(SessionInfo session) {
        this.session = session;
    }

    @Override
    public void onError(Throwable throwable) {
        logThrowable(throwable);
    }

    @Override
    public void onContextStarted(Context activityContext) {
        // Each session start resets the quota.
        errorCount = 0;
    }

    @Override
    public void onMessage(String s) {
        logMessage(s);
    }

    private void logThrowable(Throwable throwable) {
        // The count rises only after an event is queued, so reports made while the session has no
        // event queue do not use up the quota.
        if (errorCount < MAX_ERRORS) {
            EventQueue eventQueue = session.getEventQueue();
            if (eventQueue != null) {
                SafeJsonObject data = new SafeJsonObject();
                data.put("throwable", StackTraces.getStackTraceString(throwable));
                data.put("source", SOURCE_DEVELOPER);
                eventQueue.addEventWithField(24, "data", data);
                errorCount++;
            }
        }
    }

    private void logMessage(String message) {
        if (errorCount < MAX_ERRORS) {
            EventQueue eventQueue = session.getEventQueue();
            if (eventQueue != null) {
                SafeJsonObject data = new SafeJsonObject();
                // The message goes under the same "throwable" key the stack trace uses, so both
                // kinds reach the queue with one data shape.
                data.put("throwable", message);
                data.put("source", SOURCE_DEVELOPER);
                eventQueue.addEventWithField(24, "data", data);
                errorCount++;
            }
        }
    }
}
