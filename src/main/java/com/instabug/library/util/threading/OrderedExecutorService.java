/*
 * Keeps one SerialQueue per key, created on first use and never removed. Each queue hands its
 * tasks to the shared pool one at a time and starts the next only after the running one ends. The
 * plain ExecutorService methods skip the queues and go straight to the pool, so tasks given
 * without a key run with no ordering.
 */
package com.instabug.library.util.threading;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of one key one after another, in the order they came, on a shared pool;
 * tasks of different keys may run at the same time.
 */
public class OrderedExecutorService extends AbstractExecutorService {

    private final ExecutorService pool;
    private final Map<String, SerialQueue> queues = new HashMap<>();

    public OrderedExecutorService(ExecutorService pool) {
        this.pool = pool;
    }

    /**
     * May be called from any thread. The map lock covers only finding or creating the queue;
     * ordering is kept by the queue's own lock.
     */
    public void execute(String key, Runnable task) {
        SerialQueue queue;
        synchronized (queues) {
            queue = queues.get(key);
            if (queue == null) {
                queue = new SerialQueue(key);
                queues.put(key, queue);
            }
        }
        queue.add(task);
    }

    public <T> Future<T> submit(String key, Callable<T> task) {
        // Wrapped in a FutureTask so the caller gets the result or exception through the Future.
        // Because the FutureTask holds the exception, the queue's catch never sees it.
        FutureTask<T> future = new FutureTask<>(task);
        execute(key, future);
        return future;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        pool.execute(command);
    }

    @Override
    public void shutdown() {
        pool.shutdown();
    }

    @NonNull
    @Override
    public java.util.List<Runnable> shutdownNow() {
        return pool.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return pool.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return pool.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, @NonNull TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }

    private final class SerialQueue {
        private final String key;
        private final java.util.ArrayDeque<Runnable> tasks = new java.util.ArrayDeque<>();
        private boolean running;

        SerialQueue(String key) {
            this.key = key;
        }

        synchronized void add(Runnable task) {
            tasks.add(task);
            // Starts a chain only when none is running. Otherwise the running task's finally picks
            // this task up.
            if (!running) next();
        }

        private synchronized void next() {
            final Runnable task = tasks.poll();
            // running stays true from one poll until a poll finds the deque empty, so a task added
            // meanwhile waits in line instead of running in parallel.
            running = task != null;
            if (task == null) return;
            pool.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    com.instabug.library.util.InstabugSDKLogger.e("IBG-Core", "Task of " + key + " failed", t);
                } finally {
                    // Called in finally so a task that throws still hands the queue on to the next
                    // task.
                    next();
                }
            });
        }
    }
}
