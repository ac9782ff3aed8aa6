package com.lanviza.metrics;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

public class ConnectivitySampler extends Sampler {

    private static final int TYPE_MOBILE = 0;
    private static final int TYPE_WIFI = 1;
    /**
     * 0 and 1 match ConnectivityManager.TYPE_MOBILE and TYPE_WIFI.
     */
    private static final int TYPE_NONE = -1;

    /**
     * -2 never equals a real type, so each instance's first sample always reports.
     */
    private int lastType = -2;

    private final ConnectivityManager connectivityManager;

    public ConnectivitySampler(EventQueue sink, ConnectivityManager connectivityManager) {
        super(sink);
        this.connectivityManager = connectivityManager;
        // Reports the current network once at construction; connectivityManager is already set.
        sample();
    }

    @Override
    public void sample() {
        NetworkInfo activeNetworkInfo = null;

        try {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable t) {
            Log.d(LogTags.TAG, "CTS: " + t.getMessage());
        }

        // A failed lookup leaves the info null and is reported as no network.
        int type = TYPE_NONE;
        if (activeNetworkInfo != null) {
            type = activeNetworkInfo.getType();
        }

        if (type != lastType) {

            // Other types report nothing but still become lastType.
            switch(type) {
                case TYPE_NONE:
                    reportNetworkType(14); break;
                case TYPE_MOBILE:
                    reportNetworkType(13); break;
                case TYPE_WIFI:
                    reportNetworkType(12); break;
            }

            lastType = type;
        }
    }

    private void reportNetworkType(int networkType) {
        Map<String, Integer> extras = new HashMap<String, Integer>(1);
        extras.put("type", networkType);
        Event networkEvent = new Event(Event.META_TYPE, extras);
        getSink().addEvent(networkEvent);
    }

}
