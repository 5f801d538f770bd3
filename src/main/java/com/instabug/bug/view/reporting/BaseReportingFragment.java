/*
 * A report screen that binds its views in initViews and passes every edit and click to the
 * presenter that the subclass creates in onCreate. The presenter answers through the view
 * interface to show errors, attachments, consents, disclaimers and navigation. Start, stop, saved
 * state and activity results are forwarded as they arrive. The message is mirrored into the live
 * bug, while the email stays in the presenter. The annotation and extra fields screens replace
 * this fragment in its container and go on the back stack, so back returns here.
 */
package com.instabug.bug.view.reporting;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.instabug.bug.LiveBugManager;
import com.instabug.bug.R;
import com.instabug.bug.ReportingPluginWrapper;
import com.instabug.bug.settings.BugSettings;
import com.instabug.bug.userConsent.UserConsent;
import com.instabug.bug.view.annotation.AnnotationFragment;
import com.instabug.common.photopicker.PhotoPickerActivity;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.Attachment;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.BitmapUtils;
import com.instabug.library.util.LocaleUtils;

import java.io.File;
import java.util.List;

/**
 * A report screen: title, message, email, consents and attachments, with send and close. Each
 * report type gives its texts and its presenter.
 */
public abstract class BaseReportingFragment extends Fragment implements IBaseReportingView.View {

    /**
     * Differs from the presenter's REQUEST_PICK_IMAGE (3862), so the two results can be told apart
     * in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 3863;

    /**
     * Set in onCreate, before any view exists, so initViews and every callback can use it.
     */
    protected IBaseReportingView.Presenter presenter;
    /**
     * Protected so subclasses can reach the repro steps disclaimer view.
     */
    protected TextView reproStepsDisclaimerTextView;
    private EditText messageEditText;
    private EditText emailEditText;
    private TextView disclaimerTextView;
    private TextView attachmentsTextView;
    private TextView preparingTextView;
    private RecyclerView consentsList;
    private ImageView screenshotView;
    private Button sendButton;

    protected BaseReportingFragment() {
        super(R.layout.ibg_bug_lyt_reporting);
    }

    /**
     * Both abstract getters return string resource ids, which are resolved through
     * getLocalizedString.
     */
    protected abstract int getSendButtonContentDescriptionTitle();

    protected abstract int getCloseButtonContentDescription();

    protected abstract IBaseReportingView.Presenter createPresenter();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the presenter also ensures that a live bug exists and that it has a type.
        presenter = createPresenter();
        // Restoring puts the saved message back into the live bug and the saved email back into
        // the presenter.
        if (savedInstanceState != null) presenter.onRestoreInstanceState(savedInstanceState);
        Bundle arguments = getArguments();
        // The bug_message argument seeds the message only on the first creation, so it cannot
        // overwrite text that was typed before a recreation.
        if (savedInstanceState == null && arguments != null && arguments.getString("bug_message") != null) {
            presenter.onMessageChanged(arguments.getString("bug_message"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
    }

    /**
     * Binds every field that the view callbacks below touch; the presenter's onStart calls reach
     * them safely because onViewCreated runs before onStart.
     */
    protected void initViews(View rootView, @Nullable Bundle savedInstanceState) {
        ((TextView) rootView.findViewById(R.id.ibg_bug_tv_title)).setText(presenter.getTitle());
        messageEditText = rootView.findViewById(R.id.ibg_bug_et_message);
        emailEditText = rootView.findViewById(R.id.ibg_bug_et_email);
        disclaimerTextView = rootView.findViewById(R.id.ibg_bug_tv_disclaimer);
        reproStepsDisclaimerTextView = rootView.findViewById(R.id.ibg_bug_tv_repro_disclaimer);
        attachmentsTextView = rootView.findViewById(R.id.ibg_bug_tv_attachments);
        preparingTextView = rootView.findViewById(R.id.ibg_bug_tv_preparing);
        consentsList = rootView.findViewById(R.id.ibg_bug_consents_layout);
        screenshotView = rootView.findViewById(R.id.ibg_bug_iv_screenshot);
        sendButton = rootView.findViewById(R.id.ibg_bug_btn_send);
        View closeButton = rootView.findViewById(R.id.ibg_bug_btn_close);

        messageEditText.setHint(presenter.getMessageHint());
        // The text is set before the watcher is attached, so filling in the current message does
        // not echo back through onMessageChanged.
        if (LiveBugManager.getInstance().getBug() != null) messageEditText.setText(LiveBugManager.getInstance().getBug().getMessage());
        messageEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable text) {
                presenter.onMessageChanged(text.toString());
            }
        });
        // While the email field is hidden, getEnteredEmail returns null and the presenter keeps
        // its own email.
        emailEditText.setVisibility(BugSettings.getInstance().isEmailFieldVisible() ? View.VISIBLE : View.GONE);
        emailEditText.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable text) {
                presenter.onEmailChanged(text.toString());
            }
        });
        sendButton.setContentDescription(getLocalizedString(getSendButtonContentDescriptionTitle()));
        sendButton.setOnClickListener(v -> presenter.onSendClicked());
        closeButton.setContentDescription(getLocalizedString(getCloseButtonContentDescription()));
        closeButton.setOnClickListener(v -> {
            // Marks the flow as cancelled before finishing; saveLiveBug marks it as submitted
            // instead.
            LiveBugManager.getInstance().setDismissType(ReportingPluginWrapper.DISMISS_TYPE_CANCEL);
            if (getActivity() != null) getActivity().finish();
        });
        rootView.findViewById(R.id.ibg_bug_btn_gallery).setOnClickListener(v -> presenter.pickPhotoFromGallery());
        View recordButton = rootView.findViewById(R.id.ibg_bug_btn_record);
        // The record button shows only when screen recording is allowed in the attachment types.
        recordButton.setVisibility(presenter.shouldShowScreenRecording() ? View.VISIBLE : View.GONE);
        recordButton.setOnClickListener(v -> presenter.openVideoRecorder());
        // Both disclaimer checks answer at once through the show and hide callbacks, which set
        // each text view's visibility.
        presenter.handleInstabugDisclaimer();
        presenter.handleVisualUserStepsDisclaimer("repro_steps", getLocalizedString(R.string.ibg_bug_repro_steps_disclaimer));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super. Each start reloads the consents and redraws the attachments, such as
        // when returning from the annotation screen.
        presenter.onStart();
    }

    @Override
    public void onStop() {
        // The presenter stops before the fragment does.
        presenter.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // After the fragment's own state is saved, the presenter adds the message and email under
        // its own keys.
        presenter.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, and the presenter chooses by request code.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restated so that Kotlin subclasses see it implement lifecycle 2.6's Kotlin property
     * (Fragment 1.5.7 was built against the Java interface).
     */
    @NonNull
    @Override
    public androidx.lifecycle.ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return super.getDefaultViewModelProviderFactory();
    }

    @Override
    public Fragment getViewContext() {
        return this;
    }

    @Override
    public void notifyFragmentVisibilityChanged(boolean isVisible) {
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        if (getView() != null) getView().setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showCommentError(String error) {
        // The presenter passes the message hint as this error text.
        messageEditText.setError(error);
        messageEditText.requestFocus();
    }

    @Override
    public void showEmailError(String error) {
        emailEditText.setError(error);
        emailEditText.requestFocus();
    }

    @Override
    public void notifyAttachmentRemoved(Attachment attachmentToBeRemoved) {
        // The attachment itself is not used; the whole list is redrawn from the live bug.
        presenter.refreshAttachments();
    }

    @Override
    public void showInstabugDisclaimer(Spanned disclaimer) {
        showText(disclaimerTextView, disclaimer);
    }

    @Override
    public void hideInstabugDisclaimer() {
        showText(disclaimerTextView, null);
    }

    /** Shows the text in the view, or hides the view for none. */
    private static void showText(TextView view, @Nullable CharSequence text) {
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /** The count of attachments, and the screenshot, which a tap opens for drawing on it. */
    @Override
    public void setAttachments(List<Attachment> attachments) {
        // The plural form follows the count of attachments of every type, for example "1" against
        // "3".
        attachmentsTextView.setText(getResources().getQuantityString(R.plurals.ibg_bug_attachments_count, attachments.size(), attachments.size()));
        // Hidden first, so a list without a usable screenshot leaves it hidden.
        screenshotView.setVisibility(View.GONE);
        for (Attachment attachment : attachments) {
            String path = attachment.getLocalPath();
            // Skips anything that is not the main screenshot, has no path, or whose file is no
            // longer on disk.
            if (attachment.getType() != Attachment.Type.MAIN_SCREENSHOT || path == null || !new File(path).exists()) continue;
            BitmapUtils.loadBitmap(path, screenshotView);
            screenshotView.setVisibility(View.VISIBLE);
            screenshotView.setOnClickListener(v -> openScreen(AnnotationFragment.newInstance(path), "annotation"));
            // Only the first usable main screenshot is shown.
            return;
        }
    }

    @Override
    public void showUserConsents(List<UserConsent> consents) {
        consentsList.setVisibility(View.VISIBLE);
        consentsList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each change in the adapter re-checks the consents, so send stays disabled while any
        // mandatory consent is unchecked.
        consentsList.setAdapter(new ConsentsRecyclerViewAdapter(consents,
                () -> sendButton.setEnabled(presenter.hasValidConsents()), SettingsManager.getInstance().getIbgTheme()));
        // Sets the initial enabled state before any consent is touched.
        sendButton.setEnabled(presenter.hasValidConsents());
    }

    /** The report is stored and on its way: thank the reporter and end the flow. */
    @Override
    public void navigateToSuccessFragment() {
        if (getActivity() == null) return;
        // The thanks toast depends on the success setting, but the activity finishes either way.
        if (BugSettings.getInstance().successDialogEnabled()) {
            Toast.makeText(getActivity(), getLocalizedString(R.string.ibg_bug_thanks), Toast.LENGTH_SHORT).show();
        }
        getActivity().finish();
    }

    @Override
    public void navigateToExtraFieldsFragment() {
        openScreen(new com.instabug.bug.view.extrafields.ExtraFieldsFragment(), "extra_fields");
    }

    /** Shows a next screen in the report's place; back returns to the report. */
    private void openScreen(Fragment screen, String name) {
        // getId is the container this fragment was added to, so the next screen takes its place
        // there.
        getParentFragmentManager().beginTransaction().replace(getId(), screen).addToBackStack(name).commit();
    }

    @Override
    public void showVideoLengthAlert() {
        Toast.makeText(getContext(), getLocalizedString(R.string.ibg_bug_video_too_long), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showMediaFileSizeAlert() {
        Toast.makeText(getContext(), getLocalizedString(R.string.ibg_bug_file_too_large), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showPreparingDialog() {
        preparingTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissPreparingDialog() {
        preparingTextView.setVisibility(View.GONE);
    }

    @Override
    public void showVisualUserStepDisclaimer(Spanned disclaimer, String feature) {
        showText(reproStepsDisclaimerTextView, disclaimer);
    }

    @Override
    public void hideVisualUserStepDisclaimer() {
        showText(reproStepsDisclaimerTextView, null);
    }

    @Override
    public String getEnteredEmail() {
        // Returns null while the field is hidden or not yet bound, which tells the presenter to
        // keep the email it has.
        return emailEditText == null || emailEditText.getVisibility() != View.VISIBLE ? null : emailEditText.getText().toString();
    }

    @Override
    public String getLocalizedString(int key) {
        Context context = requireContext();
        // Texts follow the locale set for the SDK rather than the device locale alone.
        return LocaleUtils.getLocaleStringResource(InstabugCore.getLocale(context), key, context);
    }

    @Override
    public void startGalleryPicker() {
        Intent intent = new Intent(requireContext(), PhotoPickerActivity.class);
        // The pick returns through onActivityResult, where the presenter copies the image into the
        // attachments.
        startActivityForResult(intent, BaseReportingPresenter.REQUEST_PICK_IMAGE);
    }

    @Override
    public void requestMediaProjectionPermission() {
        MediaProjectionManager manager = (MediaProjectionManager) requireContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // If the system gives no projection manager, nothing is requested.
        if (manager != null) startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }

    /**
     * Fills in the two TextWatcher callbacks that go unused, so each listener above only writes
     * afterTextChanged.
     */
    private abstract static class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
