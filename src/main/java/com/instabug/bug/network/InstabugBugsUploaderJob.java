/*
 * Uploads cached bug reports in three persisted stages and removes each bug once every stage has
 * finished. Subclasses supply the bugs and a success hook. start queues a retrying job that walks
 * the list and acts on each bug's stored state: it sends the report, then the logs, then the
 * attachments, and writes the next state to the database after each step so a later run resumes
 * where the last one stopped. Under a rate limit, bugs are deleted instead of sent. An IOException
 * from any stage clears the continueUploadBugs flag, so bugs the loop has not yet reached are left
 * for a later run.
 */
package com.instabug.bug.network;

import android.content.Context;

import com.instabug.bug.cache.BugTable;
import com.instabug.bug.configurations.BugReportingConfigurationsProvider;
import com.instabug.bug.di.ServiceLocator;
import com.instabug.bug.model.Bug;
import com.instabug.bug.testingreport.ReportUploadingStateEventBus;
import com.instabug.bug.utils.DeleteBugsUtilKt;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.internal.storage.cache.dbv2.IBGContentValues;
import com.instabug.library.networkv2.RateLimitedException;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import java.io.IOException;
import java.util.List;

import kotlin.Pair;

public abstract class InstabugBugsUploaderJob extends InstabugNetworkJob {

    private static final String LOG_TAG = "IBG-BR";
    private static final BugReportingConfigurationsProvider configurationProvider = ServiceLocator.getConfigurationsProvider();
    // per job, so one job's network failure doesn't stop the other's uploads
    private boolean continueUploadBugs = false;

    /**
     * Returns the bugs this run should process; uploadBugs calls size() on the result, so it must
     * not return null.
     */
    protected abstract List<Bug> getBugs(Context context);

    /**
     * Called when the report request succeeds, right after the log upload has been started, so it
     * runs before the logs or attachments are confirmed.
     */
    protected abstract void onBugUploaded();

    /**
     * Only an IOException stops the loop; other failures, such as a rate limit, leave the flag set
     * so the remaining bugs are still tried.
     */
    public void handleNetworkFailure(Throwable throwable) {
        if (throwable instanceof IOException) {
            continueUploadBugs = false;
        }
    }

    /**
     * Stores the period from the exception as the new limit, logs it and deletes the rejected bug,
     * so this report is dropped rather than retried later.
     */
    private static void handleRateLimitedException(RateLimitedException rateLimitedException, Bug bug, Context context) {
        configurationProvider.setBugReportingLimitedUntil(rateLimitedException.getPeriod());
        logRateIsLimited();
        DeleteBugsUtilKt.deleteBug(bug, context);
    }

    private static void logRateIsLimited() {
        InstabugSDKLogger.d(LOG_TAG, String.format("You've reached the maximum number of requests in %s. You can read more about our rate limiting policy at this link: " +
                "https://docs.instabug.com/docs/rate-limits", "Bug Reporting"));
    }

    /**
     * Records only the first IOException seen for a bug, as its class name, in both the database
     * and the in-memory bug; later failures and non-IO failures leave it unchanged. For example, a
     * java.net.SocketTimeoutException stores "java.net.SocketTimeoutException".
     */
    private static void updateBugConnectionErrorIfNeeded(Bug bug, Throwable throwable) {
        if (bug.getConnectionError() != null || !(throwable instanceof IOException)) {
            // with connection error we already have the exception class name
            return;
        }

        // convert the throwable to a string to the connection error field
        String connectionError = throwable.getClass().getName();
        ServiceLocator.getBugReportsDbHelper().updateConnectionError(bug.getId(), connectionError);
        bug.setConnectionError(connectionError);
    }

    /**
     * This is the final stage. On success the bug and its state file are deleted, which ends its
     * lifecycle; on failure the bug keeps ATTACHMENTS_READY_TO_BE_UPLOADED, so the next run
     * retries only the attachments.
     */
    private void uploadAttachments(final Bug bug, final Context context) {
        InstabugSDKLogger.v(LOG_TAG, "Found " + bug.getAttachments().size() + " attachments related to bug: " + bug.getMessage());
        BugsService.getInstance().uploadBugAttachments(bug, new Request.Callbacks<Boolean, Throwable>() {
            @Override
            public void onSucceeded(Boolean ignored) {
                InstabugSDKLogger.d(LOG_TAG, "Bug attachments uploaded successfully");
                if (context != null) {
                    DeleteBugsUtilKt.deleteBugAndStateFile(bug, context);
                } else {
                    InstabugSDKLogger.e(LOG_TAG, "unable to delete state file for Bug with id: " + bug.getId() + "due to null context reference");
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                InstabugSDKLogger.d(LOG_TAG, "Something went wrong while uploading bug attachments");
                ReportUploadingStateEventBus.INSTANCE.postError(new Exception("Something went wrong while uploading bug attachments"));
                handleNetworkFailure(throwable);
            }
        });
    }

    /**
     * This is the second stage. On success the new state is saved in memory and in the database
     * before the attachment upload starts, so an interruption between the two resumes at
     * attachments instead of resending logs.
     */
    private void uploadBugLogs(final Bug bug, final Context context) {
        InstabugSDKLogger.v(LOG_TAG, "START uploading all logs related to this bug id = " + bug.getId());
        BugsService.getInstance().uploadBugLogs(bug, new Request.Callbacks<Boolean, Throwable>() {
            @Override
            public void onSucceeded(Boolean ignored) {
                InstabugSDKLogger.v(LOG_TAG, "Bug logs uploaded successfully, change its state");
                // With no ID the state cannot be saved, so the attachments are not started either
                // and the bug stays in the logs state.
                if (bug.getId() == null) {
                    InstabugSDKLogger.e(LOG_TAG, "Couldn't update the bug's state because its ID is null");
                    return;
                }
                bug.setBugState(Bug.BugState.ATTACHMENTS_READY_TO_BE_UPLOADED);

                Pair<String, Boolean> state = BugTable.getCOLUMN_BUG_STATE();
                IBGContentValues values = new IBGContentValues();
                values.put(state.component1(), bug.getBugState().name(), state.component2());
                ServiceLocator.getBugReportsDbHelper().update(bug.getId(), values);

                try {
                    uploadAttachments(bug, context);

                } catch (Exception e) {
                    InstabugSDKLogger.e(LOG_TAG, "Something went wrong while uploading bug attachments e: " + e.getMessage());
                    handleNetworkFailure(e);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                InstabugSDKLogger.d(LOG_TAG, "Something went wrong while uploading bug logs");
                ReportUploadingStateEventBus.INSTANCE.postError(new Exception("Something went wrong while uploading bug logs"));
                handleNetworkFailure(throwable);
            }
        });
    }

    /**
     * The flag is reset at the start of each run, so a failure in an earlier run does not block
     * this one.
     */
    private void uploadBugs(final Context context) {
        continueUploadBugs = true;
        List<Bug> bugs = getBugs(context);

        InstabugSDKLogger.d(LOG_TAG, "Found " + bugs.size() + " bugs in cache");

        // Bugs in any state other than the three handled below are skipped.
        for (final Bug bug : bugs) {
            // in case of any network error we set this to false, so we stop syncing
            if (!continueUploadBugs) {
                break;
            }

            if (bug.getBugState().equals(Bug.BugState.READY_TO_BE_SENT)) {
                InstabugSDKLogger.d(LOG_TAG, "Uploading bug: " + bug.toString());
                // While rate limited, ready bugs are deleted rather than sent, and the loop
                // continues without touching the flag.
                if (configurationProvider.isBugReportingRateLimited()) {
                    DeleteBugsUtilKt.deleteBug(bug, context);
                    logRateIsLimited();
                    continue;
                }

                // Marks when this request started; the success callback sets it back to 0.
                configurationProvider.setLastBugRequestStartedAt(System.currentTimeMillis());

                BugsService.getInstance().reportBug(context, bug, new Request.Callbacks<String, Throwable>() {
                    @Override
                    public void onSucceeded(String temporaryServerToken) {
                        InstabugSDKLogger.d(LOG_TAG, "Bug uploaded successfully, setting bug TemporaryServerToken equal " + temporaryServerToken);

                        bug.setTemporaryServerToken(temporaryServerToken);
                        bug.setBugState(Bug.BugState.LOGS_READY_TO_BE_UPLOADED);

                        IBGContentValues values = new IBGContentValues();
                        // A null token is not written, so that column keeps its previous value
                        // while the state still advances.
                        if (temporaryServerToken != null) {
                            Pair<String, Boolean> temporaryServerTokenCol = BugTable.getCOLUMN_TEMPORARY_SERVER_TOKEN();
                            values.put(temporaryServerTokenCol.component1(), temporaryServerToken, temporaryServerTokenCol.component2());
                        }

                        Pair<String, Boolean> state = BugTable.getCOLUMN_BUG_STATE();
                        values.put(state.component1(), bug.getBugState().name(), state.component2());

                        // Without an ID the new state exists only in memory and is not persisted.
                        if (bug.getId() != null) {
                            ServiceLocator.getBugReportsDbHelper().update(bug.getId(), values);
                        }

                        configurationProvider.setLastBugRequestStartedAt(0);
                        uploadBugLogs(bug, context);

                        onBugUploaded();
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        // The rate limit is stored and the bug deleted before the error is posted,
                        // the flag is updated and the connection error is recorded.
                        if (throwable instanceof RateLimitedException) {
                            handleRateLimitedException((RateLimitedException) throwable, bug, context);
                        } else {
                            InstabugSDKLogger.e(LOG_TAG, "Something went wrong while uploading bug");
                        }
                        ReportUploadingStateEventBus.INSTANCE.postError(throwable);
                        handleNetworkFailure(throwable);
                        updateBugConnectionErrorIfNeeded(bug, throwable);
                    }

                    @Override
                    public void onDisconnected() {
                        // Overwrites any stored connection error with "Disconnected", whereas the
                        // IOException path keeps the first error it saw.
                        ServiceLocator.getBugReportsDbHelper().updateConnectionError(bug.getId(), "Disconnected");
                    }

                    @Override
                    public void onRetrying(Throwable t) {
                        // A retry can record the first IOException before the request finally
                        // succeeds or fails.
                        updateBugConnectionErrorIfNeeded(bug, t);
                    }
                });
            } else if (bug.getBugState().equals(Bug.BugState.LOGS_READY_TO_BE_UPLOADED)) {
                InstabugSDKLogger.v(LOG_TAG, "Bug: " + bug.toString() + " already uploaded but has unsent logs, uploading now");
                uploadBugLogs(bug, context);
            } else if (bug.getBugState().equals(Bug.BugState.ATTACHMENTS_READY_TO_BE_UPLOADED)) {
                InstabugSDKLogger.v(LOG_TAG, "Bug: " + bug.toString() + " already uploaded but has unsent attachments, uploading now");
                uploadAttachments(bug, context);
            }
        }
    }

    @Override
    public void start() {
        // The application context is read when the job runs; if it is null, the run only logs and
        // sends nothing. The second lambda logs any error thrown by the job.
        enqueueRetryingJob("InstabugBugsUploaderJob", () -> {
            if (Instabug.getApplicationContext() != null) {
                uploadBugs(Instabug.getApplicationContext());
            } else {
                InstabugSDKLogger.d(LOG_TAG, "Context was null during Bugs syncing");
            }
        }, throwable -> InstabugSDKLogger.e(LOG_TAG, "Error occurred while uploading bugs", throwable));
    }
}
