package com.instabug.library.util;

/**
 * Runs a task only if the last run was longer ago than the timeout; calls in between are dropped.
 */
public class TaskDebouncer {

    private final long timeoutMillis;
    private long lastRun;

    public TaskDebouncer(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public void debounce(Runnable task) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (lastRun != 0 && now - lastRun < timeoutMillis) return;
            lastRun = now;
        }
        task.run();
    }

    public synchronized void resetLastRun() {
        lastRun = 0;
    }
}
