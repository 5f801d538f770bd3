package com.instabug.library;

import com.instabug.library.util.threading.PoolProvider;

/**
 * Base of the SDK's upload and fetch jobs: start() enqueues the job's work on the networking thread
 * named by the job's id, so the runs of one job never overlap.
 */
public abstract class InstabugNetworkJob {

    private static final int MAX_ATTEMPTS = 3;

    public abstract void start();

    protected void enqueueJob(String id, Runnable job) {
        PoolProvider.getNetworkingSingleThreadExecutorService(id).execute(job);
    }

    /**
     * Runs the job up to {@value #MAX_ATTEMPTS} times while it throws, then hands the last error to onFailure.
     */
    protected void enqueueRetryingJob(String id, Runnable job, FailureCallback onFailure) {
        enqueueJob(id, () -> {
            for (int attempt = 1; ; attempt++) {
                try {
                    job.run();
                    return;
                } catch (Exception e) {
                    if (attempt == MAX_ATTEMPTS) {
                        onFailure.onFailure(e);
                        return;
                    }
                }
            }
        });
    }

    public interface FailureCallback {
        void onFailure(Throwable throwable);
    }
}
