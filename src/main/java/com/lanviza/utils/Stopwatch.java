/*
 * Measures wall-clock time from creation or the last restart. The result is in milliseconds or in
 * any TimeUnit.
 */
package com.lanviza.utils;

import java.util.concurrent.TimeUnit;

public class Stopwatch {

    long startTime;

    private Stopwatch() {
        this.restart();
    }

    public static Stopwatch start() {
        return new Stopwatch();
    }

    public Stopwatch restart() {
        // System.currentTimeMillis follows the system clock, so a clock change between restart and
        // a read shifts the elapsed value.
        this.startTime = System.currentTimeMillis();
        return this;
    }

    public long elapsedMillis() {
        long currentTime = System.currentTimeMillis();
        return currentTime - startTime;
    }

    public long elapsed(TimeUnit unit) {
        // TimeUnit.convert truncates toward zero; for example, 1999 ms asked for in SECONDS gives
        // 1.
        return unit.convert(elapsedMillis(), TimeUnit.MILLISECONDS);
    }


}
