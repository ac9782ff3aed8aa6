package com.lanviza.metrics;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

public class WifiSampler extends Sampler {

    private static final String RSSI_KEY = "rssi";
    private static final String SSID_KEY = "ssid";

    /**
     * MAX_VALUE and null never match a real reading, so the first sample always reports.
     */
    private int lastRssi = Integer.MAX_VALUE;
    private String lastSsid = null;

    private WifiManager wifiManager;

    public WifiSampler(EventQueue sink, WifiManager wifiManager) {
        super(sink);
        this.wifiManager = wifiManager;
    }

    @Override
    public void sample() {

        try {
            // A null connection info throws below and the sample is skipped.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            int rssi = wifiInfo.getRssi();
            String ssid = wifiInfo.getSSID();

            // null becomes "" so the equals() below works. "" still differs from the initial null.
            ssid = ssid == null ? "" : ssid;

            // check for changes
            if (rssi == lastRssi && ssid.equals(lastSsid)) {
                return;
            }

            // looks like something did change. let's report about it
            Map<String, Object> extras = new HashMap<String, Object>(2);
            extras.put(RSSI_KEY, rssi);
            extras.put(SSID_KEY, ssid);

            Event wifiInfoEvent = new Event(Event.WIFI_TYPE, extras);
            getSink().addEvent(wifiInfoEvent);

            // Updated only after the event is queued, so a failure before that is tried again next
            // time.
            lastRssi = rssi;
            lastSsid = ssid;

        } catch (Exception e) {
            // ignored
        }
    }

}
