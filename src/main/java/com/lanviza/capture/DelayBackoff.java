/*
 * Holds a delay that doubles after a step slower than 150 ms, up to 32000 ms, and halves after a
 * faster one, down to the starting minimum.
 */
package com.lanviza.capture;

public class DelayBackoff {

    public static final long FAST_THRESHOLD_MS = 150;
    public static final long MAX_DELAY_MS = 32000;
    private final long minDelay;
    private long currentDelay;

    public DelayBackoff(long minDelay) {
        this.minDelay = minDelay;
        this.currentDelay = minDelay;
    }

    /**
     * A step of exactly 150 ms leaves the delay unchanged; from 1000, a 200 ms step gives 2000 and
     * a 100 ms step gives 500.
     */
    public void adjust(long timeSpentMs) {
        if (timeSpentMs > FAST_THRESHOLD_MS) {
            currentDelay = Math.min(MAX_DELAY_MS, 2 * currentDelay);
        } else if (timeSpentMs < FAST_THRESHOLD_MS) {
            currentDelay = Math.max(minDelay, currentDelay / 2);
        }
    }

    public long getDelay() {
        return currentDelay;
    }
}
