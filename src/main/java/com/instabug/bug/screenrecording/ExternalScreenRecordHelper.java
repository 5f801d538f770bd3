/*
 * Drives a user-started screen recording for a bug report. start initialises the internal recorder
 * and subscribes to the recording event bus, and each status event either updates the live bug's
 * duration or ends the session. Ending the session attaches the video to the bug held by
 * LiveBugManager, reopens the reporting screen over the current activity, and calls clear. clear
 * disposes the subscription, so a later start subscribes again. The disposable is the state that
 * ties start to clear, and the contract queries go to InternalScreenRecordHelper.
 */
package com.instabug.bug.screenrecording;

import android.app.Activity;
import android.net.Uri;

import com.instabug.bug.LiveBugManager;
import com.instabug.bug.ReportingActivityLauncher;
import com.instabug.bug.internal.video.InternalScreenRecordHelper;
import com.instabug.library.core.eventbus.ScreenRecordingEventBus;
import com.instabug.library.internal.video.ScreenRecordingContract;
import com.instabug.library.model.Attachment;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

import io.reactivex.disposables.Disposable;

public class ExternalScreenRecordHelper implements ScreenRecordingContract {
    private static ExternalScreenRecordHelper INSTANCE;

    /**
     * Null before the first start, and disposed by clear; start treats both cases alike and
     * subscribes anew.
     */
    private Disposable disposable; // event bus disposal

    private void addVideoAttachment(Uri uri) {
        // Skips without error when no URI arrived (status 4 passes null) or no bug is live, and
        // the report is still reopened without an attachment.
        if (uri != null && LiveBugManager.getInstance().getBug() != null) {
            LiveBugManager.getInstance().getBug().addAttachment(uri, Attachment.Type.EXTRA_VIDEO);
        }
    }

    private void backToBugReport(Uri uri) {
        addVideoAttachment(uri);
        //Re-open report
        openReport();
    }

    public static ExternalScreenRecordHelper getInstance(){
        if(INSTANCE == null){
            INSTANCE = new ExternalScreenRecordHelper();
        }
        return INSTANCE;
    }

    private void openReport() {
        // If no activity is currently tracked, the report is not reopened.
        Activity activity = InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.startActivity(ReportingActivityLauncher.newHangingBugIntent(activity.getApplicationContext()));
        }
    }

    private void unsubscribe() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    @Override
    public void clear() {
        // Disposing first stops further events reaching the handler before the internal helper is
        // cleared.
        unsubscribe();
        InternalScreenRecordHelper.getInstance().clear();
    }

    @Override
    public void delete() {
        InternalScreenRecordHelper.getInstance().delete();
    }

    @Override
    public Uri getAutoScreenRecordingFileUri() {
        return InternalScreenRecordHelper.getInstance().getAutoScreenRecordingFileUri();
    }

    @Override
    public boolean isEnabled() {
        return InternalScreenRecordHelper.getInstance().isEnabled();
    }

    public boolean isRecording(){
        return InternalScreenRecordHelper.getInstance().isRecording();
    }

    public void start(){
        InternalScreenRecordHelper.getInstance().init();
        // init runs on every call, but a handler is added only when no live subscription exists,
        // so repeated starts do not stack handlers.
        if (disposable == null || disposable.isDisposed()) {
            // React to the recording status reported on the event bus
            disposable = ScreenRecordingEventBus.getInstance().subscribe(screenRecordingEvent -> {
                // Status 1 only stores the current video duration on the live bug, and the session
                // keeps going.
                if (screenRecordingEvent.getStatus() == 1) {
                    LiveBugManager.getInstance().setRecordingDuration(screenRecordingEvent.getVideoDuration());
                } else if (screenRecordingEvent.getStatus() == 2) {
                    // Status 2 attaches the video and reopens the report without calling release
                    // first, unlike statuses 0, 4 and 3.
                    backToBugReport(screenRecordingEvent.getVideoUri());
                    clear();
                } else if (screenRecordingEvent.getStatus() == 0) {
                    // Status 0 releases the recorder, then attaches the given video and reopens
                    // the report.
                    InternalScreenRecordHelper.getInstance().release();
                    backToBugReport(screenRecordingEvent.getVideoUri());
                    clear();
                } else if (screenRecordingEvent.getStatus() == 4) {
                    InternalScreenRecordHelper.getInstance().release();
                    // Status 4 returns to the report with no video attached.
                    backToBugReport(null);
                    clear();
                } else if (screenRecordingEvent.getStatus() == 3) {
                    // Status 3 releases and clears without reopening the report. Any status other
                    // than 0 to 4 is ignored.
                    InternalScreenRecordHelper.getInstance().release();
                    clear();
                }
            });
        }
    }
}
