package com.lanviza.metrics;

import android.net.TrafficStats;

import com.lanviza.event.EventQueue;
import com.lanviza.events.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports bytes this app's uid received and sent since the previous sample, minus traffic passed
 * in through addOffset().
 */
public class TrafficSampler extends Sampler {

    private long lastRxBytes = -1;
    private long lastTxBytes = -1;

    private long rxOffset = 0;
    private long txOffset = 0;

    private int uid;

    public TrafficSampler(EventQueue sink) {
        super(sink);
        this.uid = android.os.Process.myUid();
        // The baseline is taken here, so the first event counts only traffic after construction.
        this.lastRxBytes = TrafficStats.getUidRxBytes(this.uid);
        this.lastTxBytes = TrafficStats.getUidTxBytes(this.uid);
    }

    /**
     * Offsets add up until a sample consumes them.
     */
    public void addOffset(long receive, long transmit) {
        rxOffset += receive;
        txOffset += transmit;
    }

    @Override
    public void sample() {
        long rxBytes, txBytes;
        long deltaRXBytes, deltaTXBytes;

        rxBytes = TrafficStats.getUidRxBytes(this.uid);
        txBytes = TrafficStats.getUidTxBytes(this.uid);

        // Offsets are applied only when a counter changed.
        if (rxBytes != lastRxBytes || txBytes != lastTxBytes) {
            // Clamped at 0, so a counter that went down reports nothing instead of a negative
            // delta.
            deltaRXBytes = Math.max(rxBytes - lastRxBytes, 0);
            deltaTXBytes = Math.max(txBytes - lastTxBytes, 0);

            // maybe we should factor these out to a separate "download/upload" event
            deltaRXBytes -= rxOffset;
            // Any offset beyond this delta carries over. A delta of 300 with offset 500 reports 0
            // and keeps 200, then a next delta of 1000 reports 800.
            if (deltaRXBytes < 0) {
                rxOffset = -deltaRXBytes;
                deltaRXBytes = 0;
            } else {
                rxOffset = 0;
            }

            deltaTXBytes -= txOffset;
            if (deltaTXBytes < 0) {
                txOffset = -deltaTXBytes;
                deltaTXBytes = 0;
            } else {
                txOffset = 0;
            }

            Map<String, Long> extras = new HashMap<String, Long>(2);
            extras.put("rx", deltaRXBytes);
            extras.put("tx", deltaTXBytes);
            Event networkActivityEvent = new Event(Event.NETWORK_THROUGHPUT_TYPE, extras);
            getSink().addEvent(networkActivityEvent);
        }

        lastRxBytes = rxBytes;
        lastTxBytes = txBytes;
    }

}
