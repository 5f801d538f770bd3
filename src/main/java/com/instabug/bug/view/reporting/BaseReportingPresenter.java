/*
 * Keeps the report in the live bug held by LiveBugManager and creates one when it is missing. Only
 * the email, the loaded consents and attachments in the middle of removal are kept here. onStart
 * loads the consents and redraws the attachments. onSendClicked checks the message, the email and
 * the mandatory consents in that order and stops at the first failure. On success it opens the
 * extra fields screen or calls saveLiveBug, which that screen also uses, and which stores the bug
 * and starts the upload on an IO thread.
 */
package com.instabug.bug.view.reporting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;

import androidx.annotation.Nullable;

import com.instabug.bug.LiveBugManager;
import com.instabug.bug.R;
import com.instabug.bug.ReportingPluginWrapper;
import com.instabug.bug.di.ServiceLocator;
import com.instabug.bug.model.Bug;
import com.instabug.bug.network.NormalBugsUploaderJob;
import com.instabug.bug.network.ProactiveReportsBugsUploaderJob;
import com.instabug.bug.screenrecording.ExternalScreenRecordHelper;
import com.instabug.bug.settings.BugSettings;
import com.instabug.bug.userConsent.UserConsent;
import com.instabug.bug.userConsent.UserConsentsManager;
import com.instabug.library.Instabug;
import com.instabug.library.core.ui.BasePresenter;
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent;
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus;
import com.instabug.library.internal.storage.AttachmentsUtility;
import com.instabug.library.model.Attachment;
import com.instabug.library.model.State;
import com.instabug.library.util.threading.PoolProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives a report screen: the live bug takes what the reporter types and attaches, and sending
 * checks the fields and consents, then stores the bug for upload.
 */
public abstract class BaseReportingPresenter extends BasePresenter<IBaseReportingView.View>
        implements IBaseReportingView.Presenter {

    /**
     * The request code for the gallery picker that the fragment starts; onActivityResult acts on
     * this code alone.
     */
    public static final int REQUEST_PICK_IMAGE = 3862;
    private static final String KEY_MESSAGE = "reporting_message";
    private static final String KEY_EMAIL = "reporting_email";

    private final UserConsentsManager userConsentsManager;
    @Nullable
    private List<UserConsent> consents;
    @Nullable
    private String email;
    /**
     * Holds an attachment only while removeAttachment runs, so isAttachmentBeingRemoved is true
     * only during that call.
     */
    private final List<Attachment> attachmentsBeingRemoved = new ArrayList<>();

    public BaseReportingPresenter(IBaseReportingView.View view, UserConsentsManager userConsentsManager) {
        super(view);
        this.userConsentsManager = userConsentsManager;
        // bug() does the same, so a live bug cleared later is also replaced.
        if (LiveBugManager.getInstance().getBug() == null) LiveBugManager.getInstance().setBug(new Bug());
        Bug bug = bug();
        // A type that was already set, such as by the proactive dialog, is kept.
        if (bug.getType() == null) bug.setType(getReportType());
    }

    /** The report's type key: "bug", "feedback", "ask a question" or "Frustrating experience". */
    public abstract String getReportType();

    private Bug bug() {
        Bug bug = LiveBugManager.getInstance().getBug();
        if (bug == null) {
            bug = new Bug();
            LiveBugManager.getInstance().setBug(bug);
        }
        return bug;
    }

    @Nullable
    private IBaseReportingView.View view() {
        // Every view call below goes through this and does nothing when it yields null.
        return view == null ? null : view.get();
    }

    @Override
    public boolean shouldShowExtraScreenshot() {
        return BugSettings.getInstance().getAttachmentsTypesParams().isAllowTakeExtraScreenshot();
    }

    @Override
    public boolean shouldShowScreenRecording() {
        return BugSettings.getInstance().getAttachmentsTypesParams().isAllowScreenRecording();
    }

    @Override
    public boolean isAttachmentBeingRemoved(Attachment attachment) {
        return attachmentsBeingRemoved.contains(attachment);
    }

    @Override
    public void onMessageChanged(String message) {
        bug().setMessage(message);
    }

    @Override
    public void onEmailChanged(String email) {
        this.email = email;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Override
    public void onSendClicked() {
        IBaseReportingView.View view = view();
        if (view == null) return;
        Bug bug = bug();
        // A null message counts as empty, and trimming makes a message of only spaces fail.
        String message = bug.getMessage() == null ? "" : bug.getMessage().trim();
        int minChars = BugSettings.getInstance().getReportTypeCommentMinCharLimit(getReportType());
        // With the comment field optional and a minimum of 0 there is no check. When it is
        // required with a minimum of 0, one character is needed. With a minimum of 20, a
        // 12-character message fails whether or not the field is required.
        if ((BugSettings.getInstance().isCommentFieldRequired() || minChars > 0) && message.length() < Math.max(minChars, 1)) {
            view.showCommentError(getMessageHint());
            return;
        }
        String enteredEmail = view.getEnteredEmail();
        // The typed email replaces the stored one only while the field is visible.
        if (enteredEmail != null) email = enteredEmail.trim();
        boolean emailRequired = BugSettings.getInstance().isEmailFieldVisible() && BugSettings.getInstance().isEmailFieldRequired();
        // The check runs when the email is required or was entered. An optional empty email
        // passes, an optional "abc" fails with the invalid text, and a required empty one fails
        // with the required text.
        if ((emailRequired || (email != null && !email.isEmpty())) && (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            view.showEmailError(view.getLocalizedString(email == null || email.isEmpty() ? R.string.ibg_bug_email_required : R.string.ibg_bug_email_invalid));
            return;
        }
        // No error is shown here; the fragment keeps the send button disabled while this fails.
        if (!hasValidConsents()) return;
        bug.setActionableConsents(declinedConsentActions());
        bug.setEmail(email);
        if (hasExtendedReport()) {
            // The extra fields screen finishes the flow through saveLiveBug itself.
            view.navigateToExtraFieldsFragment();
            return;
        }
        saveLiveBug();
        view.navigateToSuccessFragment();
    }

    /** The actions of the consents the reporter left unchecked: they drop data from the report. */
    private List<String> declinedConsentActions() {
        List<String> actions = new ArrayList<>();
        if (consents != null) {
            for (UserConsent consent : consents) {
                // Unchecked consents that have no action type add nothing.
                if (!consent.isChecked() && consent.getActionType() != null) actions.add(consent.getActionType());
            }
        }
        return actions;
    }

    /** Stores the live report for upload and starts the upload: the flow ends as submitted. */
    public static void saveLiveBug() {
        Bug bug = LiveBugManager.getInstance().getBug();
        if (bug == null) return;
        // The dismiss type is set at once on the caller's thread, before the background storing
        // runs.
        LiveBugManager.getInstance().setDismissType(ReportingPluginWrapper.DISMISS_TYPE_SUBMIT);
        PoolProvider.postIOTask(() -> {
            Context context = Instabug.getApplicationContext();
            // A bug with no state gets one captured at save time, but only when an application
            // context exists.
            if (bug.getState() == null && context != null) bug.setState(State.getState(context));
            if (bug.getState() != null) bug.getState().setEmail(bug.getEmail());
            // the consents the reporter declined drop their data before the report is stored
            ServiceLocator.getConsentsActionHandler().handle(bug);
            ServiceLocator.getBugReportsDbHelper().insert(bug);
            if (bug.getFrustratingExperienceInternalId() != null) FrustratingExperienceEventBus.INSTANCE.post(new FrustratingExperienceEvent.BugReportSaved(bug.getFrustratingExperienceInternalId()));
            // The wall-clock time is recorded after the insert.
            BugSettings.getInstance().setLastBugTime(System.currentTimeMillis());
            NormalBugsUploaderJob.getInstance().start();
            // a frustrating experience's report whose experience synced while it was open goes with its server id
            if (bug.getFrustratingExperienceExternalId() != null) ProactiveReportsBugsUploaderJob.getInstance().start();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful gallery pick that carries data is handled.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null) return;
        // the picked image is copied into the SDK's attachments, from where it is uploaded
        Uri uri = data.getData() == null ? null : AttachmentsUtility.getNewFileAttachmentUri(Instabug.getApplicationContext(), data.getData(), data.getData().getLastPathSegment());
        // If the copy fails or there was no uri, the report is left as it was.
        if (uri == null) return;
        bug().addAttachment(uri, Attachment.Type.ATTACHMENT_FILE);
        // Redraws the list so the new file shows in the count.
        refreshAttachments();
    }

    @Override
    public boolean hasValidConsents() {
        if (consents == null) return true;
        for (UserConsent consent : consents) {
            // One unchecked mandatory consent is enough to fail.
            if (consent.isMandatory() && !consent.isChecked()) return false;
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The message is read from the live bug, so it is saved exactly as typed.
        bundle.putString(KEY_MESSAGE, bug().getMessage());
        bundle.putString(KEY_EMAIL, email);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        if (bundle == null) return;
        // A saved null message keeps the bug's current one, while the email is always replaced,
        // even by null.
        if (bundle.getString(KEY_MESSAGE) != null) bug().setMessage(bundle.getString(KEY_MESSAGE));
        email = bundle.getString(KEY_EMAIL);
    }

    @Override
    public void removeAttachment(Attachment attachment) {
        attachmentsBeingRemoved.add(attachment);
        bug().getAttachments().remove(attachment);
        // Deletes the attachment's file on disk after it has left the bug's list.
        com.instabug.bug.utils.DeleteBugsUtilKt.deleteAttachment(attachment, bug().getId());
        attachmentsBeingRemoved.remove(attachment);
        IBaseReportingView.View view = view();
        if (view != null) view.notifyAttachmentRemoved(attachment);
    }

    /** Screenshots are taken by the invocation; here the report keeps the ones it has. */
    @Override
    public void takeScreenshot() {
        refreshAttachments();
    }

    @Override
    public void pickPhotoFromGallery() {
        IBaseReportingView.View view = view();
        if (view != null) view.startGalleryPicker();
    }

    @Override
    public void openVideoRecorder() {
        // The recording helper starts before the projection prompt, and the dismiss type marks the
        // flow as leaving to add an attachment rather than as cancelled.
        ExternalScreenRecordHelper.getInstance().start();
        LiveBugManager.getInstance().setDismissType(ReportingPluginWrapper.DISMISS_TYPE_ADD_ATTACHMENT);
        IBaseReportingView.View view = view();
        if (view != null) view.requestMediaProjectionPermission();
    }

    @Override
    public void refreshAttachments() {
        IBaseReportingView.View view = view();
        // A copy is passed, so the view's list does not change when the bug's list does.
        if (view != null) view.setAttachments(new ArrayList<>(bug().getAttachments()));
    }

    @Override
    public void handleInstabugDisclaimer() {
        IBaseReportingView.View view = view();
        if (view == null) return;
        if (BugSettings.getInstance().getDisclaimerText() != null) {
            view.showInstabugDisclaimer(BugSettings.getInstance().getDisclaimerText());
        } else {
            view.hideInstabugDisclaimer();
        }
    }

    @Override
    public void onStart() {
        IBaseReportingView.View view = view();
        if (view == null) return;
        consents = userConsentsManager.getConsents();
        // An empty list shows nothing, and hasValidConsents then passes.
        if (consents != null && !consents.isEmpty()) view.showUserConsents(consents);
        refreshAttachments();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void handleVisualUserStepsDisclaimer(String feature, String disclaimer) {
        IBaseReportingView.View view = view();
        if (view == null) return;
        if (ServiceLocator.getConfigurationsProvider().isReproStepsEnabled()) {
            // The disclaimer is parsed as HTML, so its markup shows as formatting.
            view.showVisualUserStepDisclaimer(android.text.Html.fromHtml(disclaimer), feature);
        } else {
            view.hideVisualUserStepDisclaimer();
        }
    }
}
