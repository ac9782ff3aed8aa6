package com.lanviza.metrics;

import com.lanviza.event.EventQueue;

public abstract class Sampler {

    private final EventQueue sink;

    /**
     * Subclass fields are still unset while this runs, so never call sample() from here.
     */
    public Sampler(EventQueue sink) {
        this.sink = sink;
    }

    protected EventQueue getSink() {
        return sink;
    }

    public abstract void sample();

}
