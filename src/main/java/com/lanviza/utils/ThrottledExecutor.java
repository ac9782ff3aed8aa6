/*
 * Runs submitted tasks on a thread pool while capping how many run at once, queuing the rest in
 * arrival order. enqueue adds a task and drains the queue. Each task is wrapped so that when it
 * ends, even by throwing, the running count drops and the queue drains again. Queue and count
 * changes happen under the instance lock.
 */
package com.lanviza.utils;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThrottledExecutor {
    private Executor executor;
    private LinkedList<Runnable> taskQueue;
    private int maxConcurrency;
    private int runningCount;

    public ThrottledExecutor(int maxConcurrency) {
        this.taskQueue = new LinkedList<>();
        this.maxConcurrency = maxConcurrency;
        this.executor = maxConcurrency == 1 ?
                Executors.newSingleThreadExecutor() :
                Executors.newFixedThreadPool(maxConcurrency);
    }

    private synchronized void onTaskDone() {
        runningCount--;
        drainQueue();
    }

    private synchronized void drainQueue() {
        while (!this.taskQueue.isEmpty() && runningCount < maxConcurrency) {
            final Runnable task = this.taskQueue.removeFirst();
            runningCount++;
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // This is in finally so a throwing task still frees its slot; otherwise
                        // the count would stay high and queued tasks would stall.
                        onTaskDone();
                    }

                }
            };
            executor.execute(wrapper);
        }
    }

    public synchronized void enqueue(Runnable runnable) {
        taskQueue.add(runnable);
        drainQueue();
    }

    public synchronized void clearQueue() {
        // Drops only the tasks not yet handed to the pool; running tasks finish.
        this.taskQueue.clear();
    }
}
