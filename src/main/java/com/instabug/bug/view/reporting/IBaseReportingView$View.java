package com.instabug.bug.view.reporting;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;

import androidx.fragment.app.Fragment;

import com.instabug.bug.userConsent.UserConsent;
import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.model.Attachment;

import java.util.List;

/**
 * This interface should list the required APIs for all BaseReporting views.
 */
public interface IBaseReportingView$View extends BaseContract.View<Fragment> {

    void notifyFragmentVisibilityChanged(boolean isVisible);

    Activity getActivity();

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

    String provideDefaultHintMessage();

    String provideDefaultTitle();

    void startGalleryPicker();

    void requestMediaProjectionPermission();

    Context getContext();
}
