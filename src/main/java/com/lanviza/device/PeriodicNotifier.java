/*
 * A TimerTask that, on each timer tick, calls sample() on every registered Sampler unless it has
 * been paused or stopped. The sampler list is guarded by its own lock, so registration and removal
 * wait for a pass in progress to finish.
 */
package com.lanviza.device;

import com.lanviza.metrics.Sampler;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.TimerTask;

public class PeriodicNotifier extends TimerTask {
    /**
     * volatile because the flags are set from caller threads and read on the timer thread in run.
     */
    private volatile boolean stopped = false;
    private volatile boolean paused = false;

    private final List<Sampler> listeners = new ArrayList<Sampler>();

    public void addSampler(Sampler listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Sampler listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void pause() {
        paused = true;
    }

    /**
     * Nothing clears stopped, so after stop this task never samples again, even if samplers are
     * added.
     */
    public void stop() {
        stopped = true;
        clearListeners();
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void resume() {
        paused = false;
    }

    @Override
    public void run() {
        if (!paused && !stopped) {
            synchronized (listeners) {
                ListIterator<Sampler> iterator = listeners.listIterator();
                while (iterator.hasNext()) {
                    iterator.next().sample();
                }
            }
        }
    }

    /**
     * True only after stop and while the list is empty; a sampler added after stop makes this
     * false again.
     */
    public boolean isStopped() {
        return stopped && listeners.size() == 0;
    }

    public boolean isPaused() {
        return paused;
    }
}
