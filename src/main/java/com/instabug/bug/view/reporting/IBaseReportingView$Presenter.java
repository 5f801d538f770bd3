package com.instabug.bug.view.reporting;

import android.content.Intent;
import android.os.Bundle;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.model.Attachment;

/**
 * This interface should list the required APIs for all BaseReporting presenters.
 */
public interface IBaseReportingView$Presenter extends BaseContract.Presenter {

    String getMessageHint();

    String getTitle();

    boolean shouldShowExtraScreenshot();

    boolean shouldShowScreenRecording();

    boolean hasExtendedReport();

    boolean isAttachmentBeingRemoved(Attachment attachment);

    void onMessageChanged(String message);

    void onEmailChanged(String email);

    void onSendClicked();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean hasValidConsents();

    void onSaveInstanceState(Bundle bundle);

    void onRestoreInstanceState(Bundle bundle);

    void removeAttachment(Attachment attachment);

    void takeScreenshot();

    void pickPhotoFromGallery();

    void openVideoRecorder();

    void refreshAttachments();

    void handleInstabugDisclaimer();

    void onStart();

    void onStop();

    void handleVisualUserStepsDisclaimer(String feature, String disclaimer);

}
