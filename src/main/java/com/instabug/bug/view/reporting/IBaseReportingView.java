/*
 * Declares the two halves of a report screen. View is what a presenter can ask the screen to show
 * or hand back: errors, disclaimers, attachments, consents, dialogs, navigation, the entered email
 * and localized strings. Presenter is what the screen reports to it: text edits, send, activity
 * results, saved state, attachment actions, start and stop. The calls go both ways: in the
 * report-type screens the presenter's hint and title are read back from the view's
 * provideDefaultHintMessage and provideDefaultTitle.
 */
package com.instabug.bug.view.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import androidx.fragment.app.Fragment;
import com.instabug.bug.userConsent.UserConsent;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.model.Attachment;
import java.util.List;

/**
 * The contract between the report screens and their presenters.
 */
public interface IBaseReportingView {

    /**
     * This interface should list the required APIs for all BaseReporting views.
     */
    interface View extends BaseContract.View<Fragment> {
        void notifyFragmentVisibilityChanged(boolean isVisible);

        void showCommentError(String error);

        void showEmailError(String error);

        void notifyAttachmentRemoved(Attachment attachmentToBeRemoved);

        void showInstabugDisclaimer(Spanned disclaimer);

        void hideInstabugDisclaimer();

        void setAttachments(List<Attachment> attachments);

        void showUserConsents(List<UserConsent> consents);

        void navigateToSuccessFragment();

        void navigateToExtraFieldsFragment();

        void showVideoLengthAlert();

        void showMediaFileSizeAlert();

        void showPreparingDialog();

        void dismissPreparingDialog();

        void showVisualUserStepDisclaimer(Spanned disclaimer, String feature);

        void hideVisualUserStepDisclaimer();

        String getEnteredEmail();

        String getLocalizedString(int key);

        /**
         * Returns the localized hint of the concrete screen's string resource, which presenters
         * read back through getMessageHint.
         */
        String provideDefaultHintMessage();

        String provideDefaultTitle();

        void startGalleryPicker();

        void requestMediaProjectionPermission();

        Context getContext();
    }

    /**
     * This interface should list the required APIs for all BaseReporting presenters.
     */
    interface Presenter extends BaseContract.Presenter {
        /**
         * The report-type presenters return the view's provideDefaultHintMessage here, or an empty
         * string once the view reference is gone.
         */
        String getMessageHint();

        String getTitle();

        boolean shouldShowExtraScreenshot();

        boolean shouldShowScreenRecording();

        /**
         * The report-type presenters answer true when extra report fields are set, or when the
         * extended bug report state is anything but DISABLED.
         */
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
}
