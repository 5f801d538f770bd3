/*
 * Lazily creates one shared set of executors on the first getInstance and hands them out through
 * getters and static post helpers. IO and ordered work share one pool that can grow without bound,
 * while background work uses a fixed pool with an unbounded queue. Named single-thread executors
 * are cached by id for the rest of the process. Pool, scheduler and single threads are all
 * daemons, and main-thread work goes through a Handler on the main looper.
 */
package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's threads: an IO pool, a background pool, ordered queues by key, named single threads,
 * a scheduler and the main thread.
 */
public class PoolProvider {

    private static PoolProvider instance;
    private static final Map<String, Executor> singleThreadExecutors = new HashMap<>();

    private final ThreadPoolExecutor ioExecutor;
    private final ThreadPoolExecutor backgroundExecutor;
    private final OrderedExecutorService orderedExecutor;
    private final ScheduledExecutorService scheduledExecutor;
    private final Executor mainExecutor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PoolProvider() {
        // The floor of 2 keeps two core threads even on a one-processor device; with 8 processors
        // each pool keeps 8.
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
        // grows as its tasks wait: an IO task may wait on an ordered task, which runs on this pool too
        ioExecutor = new ThreadPoolExecutor(cores, Integer.MAX_VALUE, 10, TimeUnit.SECONDS,
                new SynchronousQueue<>(), named("IBG-io"));
        // Lets idle core threads end after the 10-second keep-alive too, so an idle pool holds no
        // threads.
        ioExecutor.allowCoreThreadTimeOut(true);
        // Fixed size: at most cores threads run, and extra tasks wait in the unbounded queue in
        // arrival order.
        backgroundExecutor = new ThreadPoolExecutor(cores, cores, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), named("IBG-bg"));
        backgroundExecutor.allowCoreThreadTimeOut(true);
        // Ordered queues run their tasks on the IO pool, not on threads of their own.
        orderedExecutor = new OrderedExecutorService(ioExecutor);
        scheduledExecutor = Executors.newScheduledThreadPool(1, named("IBG-scheduler"));
        // Always posts to the main handler, even from the main thread, unlike postMainThreadTask,
        // which runs inline there.
        mainExecutor = mainHandler::post;
    }

    private static java.util.concurrent.ThreadFactory named(String name) {
        return r -> {
            Thread thread = new Thread(r, name);
            // Daemon so these threads never keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized PoolProvider getInstance() {
        if (instance == null) instance = new PoolProvider();
        return instance;
    }

    public ThreadPoolExecutor getIOExecutor() {
        return ioExecutor;
    }

    public ThreadPoolExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public OrderedExecutorService getOrderedExecutor() {
        return orderedExecutor;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return scheduledExecutor;
    }

    public Executor getMainExecutor() {
        return mainExecutor;
    }

    /**
     * Returns the same executor as getMainExecutor.
     */
    public Executor getMainThreadExecutor() {
        return mainExecutor;
    }

    /** An executor that runs its tasks one by one, in order, under the given key. */
    public static Executor getOrderedExecutor(String key) {
        OrderedExecutorService ordered = getInstance().orderedExecutor;
        // Each call gives a new lambda, but tasks with the same key share one queue. Two executors
        // made for one key still run in a single sequence.
        return command -> ordered.execute(key, command);
    }

    public static synchronized Executor getSingleThreadExecutor(String id) {
        Executor executor = singleThreadExecutors.get(id);
        if (executor == null) {
            // Created once per id; later calls with the same id get this same instance.
            executor = Executors.newSingleThreadExecutor(named("IBG-" + id));
            singleThreadExecutors.put(id, executor);
        }
        return executor;
    }

    public static ExecutorService getNetworkingSingleThreadExecutorService(String id) {
        // The cast holds because getSingleThreadExecutor creates its executors with
        // Executors.newSingleThreadExecutor.
        return (ExecutorService) getSingleThreadExecutor("network-" + id);
    }

    public static Executor getSyncExecutor() {
        return getSingleThreadExecutor("sync-Executor");
    }

    public static Executor getFeaturesFlagsCheckerExecutor() {
        return getSingleThreadExecutor("features-flags-checker");
    }

    public static void postIOTask(Runnable task) {
        getInstance().ioExecutor.execute(task);
    }

    /** Posts the task on the IO executor, which runs it only while the SDK is enabled. */
    public static void postIOTaskWithCheck(Runnable task) {
        postIOTask(() -> {
            // Checked when the task runs, not when it is posted, so a task queued before the SDK
            // was disabled is skipped.
            if (com.instabug.library.Instabug.isEnabled()) task.run();
        });
    }

    public static void postOrderedIOTask(String key, Runnable task) {
        getInstance().orderedExecutor.execute(key, task);
    }

    public static void postMainThreadTask(Runnable task) {
        // Runs inline when already on the main thread, so the task may finish before this method
        // returns; otherwise it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else getInstance().mainHandler.post(task);
    }

    public static void postDelayedTask(Runnable task, long delayMillis) {
        // The task always runs on the main thread once the delay counted from now has passed.
        getInstance().mainHandler.postDelayed(task, delayMillis);
    }
}
