/*
 * Turns battery broadcasts into events on the session's event queue while an activity is in the
 * foreground. Activity resume and session-data callbacks register one shared receiver, keyed in a
 * weak map by the calling context so each context is registered once, and activity pause removes
 * it. When a battery-changed broadcast arrives during an active session, its extras are copied
 * into a map and queued as a battery event.
 */
package com.lanviza.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.core.SessionInfo;
import com.lanviza.core.SessionListener;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class BatteryMonitor extends SessionListener {

    private static final String KEY_HEALTH = "health";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_PLUGGED = "plugged";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_STATUS = "status";
    private static final String KEY_TEMPERATURE = "temperature";
    private static final String KEY_VOLTAGE = "voltage";
    private static final String KEY_TECHNOLOGY = "technology";
    private static final String KEY_PRESENT = "present";
    /**
     * Supplies the config flag, session state and event queue; the receiver reads these each time
     * a broadcast is delivered.
     */
    final SessionInfo agent;

    public BatteryMonitor(SessionInfo agent) {
        this.agent = agent;
    }

    /**
     * Keys are weakly held, so an entry disappears once its context is collected; the value put in
     * is always the same batteryReceiver instance.
     */
    WeakHashMap<Context, BroadcastReceiver> receivers = new WeakHashMap<Context, BroadcastReceiver>();

    private void registerReceiver(Context context) {
        try {

            // When isBatteryEnabled() is false, both registering and unregistering are skipped.
            if (!this.agent.getConfig().isBatteryEnabled()) {
                return;
            }

            // A context already in the map is skipped, so repeated resumes of the same activity do
            // not register again.
            if (receivers.containsKey(context)) {
                return;
            }

            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver normally gets the
            // current battery state right after registering rather than waiting for the next
            // change.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The receiver is registered on the application context, but the map key is the
            // caller's context, which unregisterReceiver must be given.
            context.getApplicationContext().registerReceiver(batteryReceiver, filter);
            receivers.put(context, batteryReceiver);
            Log.d(LogTags.TAG, "Registered battery receiver " + this + " on " + context);
        } catch (Throwable ignored) {

        }
    }

    private void unregisterReceiver(Context context) {
        try {

            if (!this.agent.getConfig().isBatteryEnabled()) {
                return;
            }

            // remove returns null for a context that was never registered or was already removed,
            // which makes the call a no-op.
            BroadcastReceiver receiver = receivers.remove(context);
            if (receiver != null) {
                Log.d(LogTags.TAG, "Unregistering battery receiver " + receiver + " from context " + context);
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        } catch (Throwable ignored) {

        }
    }


    @Override
    public void onActivityResumed(Activity activity) {
        // Outside an active session nothing is registered here, though onSessionData can still
        // register for a context.
        if (!this.agent.isSessionActive()) {
            return;
        }

        registerReceiver(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

        // Unregistering does not check the session, so a receiver registered earlier is removed
        // even after the session ends.
        unregisterReceiver(activity);
    }

    @Override
    public void onSessionData(Context context, JSONObject json) {
        // This path registers without checking isSessionActive.
        registerReceiver(context);
    }

    BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving before the queue exists or after the session ends are dropped
            // rather than buffered.
            if (agent.getEventQueue() == null || !agent.isSessionActive()) {
                return;
            }

            Map<String, Object> battery = extractBatteryState(intent);
            Event batteryEvent = new Event(Event.BATTERY_TYPE, battery);
            agent.getEventQueue().addEvent(batteryEvent);
        }
    };

    private Map<String, Object> extractBatteryState(Intent intent) {
        // Absent integer extras read as 0, so a missing level cannot be told apart from a reported
        // 0.
        Map<String, Object> state = new HashMap<String, Object>(16);
        state.put(KEY_HEALTH, intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0));
        state.put(KEY_LEVEL, intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
        state.put(KEY_PLUGGED, intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
        state.put(KEY_SCALE, intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0));
        state.put(KEY_STATUS, intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
        state.put(KEY_TEMPERATURE, intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
        state.put(KEY_VOLTAGE, intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));

        // present and technology are added only when the intent carries an extras bundle, so the
        // map holds either seven or nine entries; a missing present reads as false and a missing
        // technology as null.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            state.put(KEY_PRESENT, extras.getBoolean(KEY_PRESENT));
            state.put(KEY_TECHNOLOGY, extras.getString(KEY_TECHNOLOGY));
        }
        return state;
    }
}
