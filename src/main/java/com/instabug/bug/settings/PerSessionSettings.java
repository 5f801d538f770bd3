/*
 * Keeps bug-reporting options for the running process in one lazily created singleton whose fields
 * start with set defaults and change only through its setters. Nothing here writes them to
 * storage, so they reset when a new instance is built. Report-type enable status is not kept here
 * but forwarded to a ReportTypesManager captured when the instance is built, while minimum comment
 * lengths per report type live in a local map. BugSettings is the usual caller and adds its own
 * fallbacks on top.
 */
package com.instabug.bug.settings;

import android.text.Spanned;

import com.instabug.bug.extendedbugreport.ExtendedBugReport;
import com.instabug.bug.model.ExtraReportField;
import com.instabug.bug.model.ReportCategory;
import com.instabug.library.Feature;
import com.instabug.library.OnSdkDismissCallback;
import com.instabug.library.internal.video.ScreenRecordingEvent;
import com.instabug.library.internal.video.customencoding.VideoEncoderConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerSessionSettings {

    //region Vars
    private static PerSessionSettings perSessionSettings;

    private Spanned disclaimerText;

    private String extendedBugReportHint1;
    private String extendedBugReportHint2;
    private String extendedBugReportHint3;
    /**
     * Left null until set; its getter turns null into DISABLED so callers always get a state.
     */
    private ExtendedBugReport.State extendedBugReportState;

    private OnSdkDismissCallback onSdkDismissCallback;

    /**
     * Has no default and stays null until set.
     */
    private List<ReportCategory> reportCategories;

    private boolean commentFieldRequired = false;
    private boolean screenshotRequired = false;
    /**
     * Starts as ENABLED, so isBugReportingStateEnabled is true until a different state is set.
     */
    private Feature.State bugReportingState = Feature.State.ENABLED;
    private boolean isEmailEnabled = true;
    private boolean isEmailFieldRequired = true;
    private VideoEncoderConfig videoEncoderConfig;
    private boolean shouldShowSuccessDialog = true;
    /**
     * Holds the most recent screen-recording event handed in by setRecordReadyEvent; null until
     * then.
     */
    private ScreenRecordingEvent recordReadyEvent = null;
    /**
     * Package-private and unvalidated; BugSettings maps values other than 0 and 1 to 2 when
     * reading.
     */
    int welcomeScreenState = 0;
    /**
     * Starts as a default object so readers get params before any setter runs.
     */
    private AttachmentsTypesParams attachmentsTypesParams = new AttachmentsTypesParams();
    private List<ExtraReportField> extraReportFields = new ArrayList<>();

    /**
     * Fetched once when this object is built; report-type status reads and writes all go through
     * this reference.
     */
    private ReportTypesManager reportTypesManager = ReportTypesManager.getInstance();
    /**
     * Keyed by report-type option string; the map also accepts a null key, so a null option is
     * stored like any other.
     */
    private final Map<String, Integer> reportTypesMinCharLimits = new HashMap<>();
    //endregion Vars

    //region Lifecycle
    private PerSessionSettings() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the instance is built
     * inside the check, so the result is never null.
     */
    public synchronized static PerSessionSettings getInstance() {
        if (perSessionSettings == null) {
            init();
        }
        return perSessionSettings;
    }

    private static void init() {
        perSessionSettings = new PerSessionSettings();
    }
    //endregion Lifecycle

    public AttachmentsTypesParams getAttachmentsTypesParams() {
        return attachmentsTypesParams;
    }

    public Spanned getDisclaimerText() {
        return disclaimerText;
    }

    String getExtendedBugReportHint1() {
        return extendedBugReportHint1;
    }

    String getExtendedBugReportHint2() {
        return extendedBugReportHint2;
    }

    String getExtendedBugReportHint3() {
        return extendedBugReportHint3;
    }

    ExtendedBugReport.State getExtendedBugReportState() {
        // Example: before any setExtendedBugReportState call, or after passing null, this returns
        // DISABLED.
        if (extendedBugReportState == null) {
            return ExtendedBugReport.State.DISABLED;
        } else {
            return extendedBugReportState;
        }
    }

    public List<ExtraReportField> getExtraReportFields() {
        return extraReportFields;
    }

    public OnSdkDismissCallback getOnSdkDismissCallback() {
        return onSdkDismissCallback;
    }

    public ScreenRecordingEvent getRecordReadyEvent() {
        return recordReadyEvent;
    }

    public List<ReportCategory> getReportCategories() {
        return reportCategories;
    }

    public boolean getReportTypeStatus(String option) {
        // Delegates entirely, so setReportTypeStatus and this getter only agree through the same
        // manager instance.
        return reportTypesManager.getReportTypeOptionStatus(option);
    }

    public int getReportTypeMinCommentCharLimit(String option) {
        // Map lookup gives null for an unknown option, so it is checked before unboxing to avoid a
        // NullPointerException.
        Integer minimumCharLimit = reportTypesMinCharLimits.get(option);
        if (minimumCharLimit == null) {
            // Example: after setReportTypeCommentMinCharLimit for one option with 20, that option
            // returns 20 and an option never set returns 0.
            return 0;
        }
        return minimumCharLimit;
    }

    public VideoEncoderConfig getVideoEncoderConfig() {
        return videoEncoderConfig;
    }

    public int getWelcomeScreenState() {
        return welcomeScreenState;
    }

    public boolean isBugReportingStateEnabled() {
        return bugReportingState == Feature.State.ENABLED;
    }

    public boolean isCommentFieldRequired() {
        return commentFieldRequired;
    }

    public boolean isEmailFieldRequired() {
        return isEmailFieldRequired;
    }

    public boolean isEmailFieldVisible() {
        return isEmailEnabled;
    }

    boolean isScreenshotRequired() {
        return screenshotRequired;
    }

    public PerSessionSettings setAttachmentsTypesParams(AttachmentsTypesParams attachmentsTypesParams) {
        // Returns this so setter calls can be chained; the argument is stored as is, not copied.
        this.attachmentsTypesParams = attachmentsTypesParams;
        return this;
    }

    public void setBugReportingState(Feature.State bugReportingState) {
        this.bugReportingState = bugReportingState;
    }

    public void setCommentFieldRequired(boolean commentFieldRequired) {
        this.commentFieldRequired = commentFieldRequired;
    }

    public void setDisclaimerText(Spanned disclaimerText) {
        this.disclaimerText = disclaimerText;
    }

    public void setEmailFieldRequired(boolean emailFieldRequired) {
        isEmailFieldRequired = emailFieldRequired;
    }

    public void setEmailFieldVisibility(boolean isEmailEnabled) {
        this.isEmailEnabled = isEmailEnabled;
    }

    void setExtendedBugReportHints(String advisory1, String advisory2, String advisory3) {
        extendedBugReportHint1 = advisory1;
        extendedBugReportHint2 = advisory2;
        extendedBugReportHint3 = advisory3;
    }

    void setExtendedBugReportState(ExtendedBugReport.State state) {
        extendedBugReportState = state;
    }

    public void setOnSdkDismissCallback(OnSdkDismissCallback onSdkDismissCallback) {
        this.onSdkDismissCallback = onSdkDismissCallback;
    }

    public void setRecordReadyEvent(ScreenRecordingEvent recordReadyEvent) {
        this.recordReadyEvent = recordReadyEvent;
    }

    public void setReportTypeCommentMinCharLimit(String option, int chars) {
        // Replaces any earlier limit for the same option; each option keeps only its latest value.
        reportTypesMinCharLimits.put(option, chars);
    }

    public void setReportTypeStatus(String option, boolean status) {
        // Writes through to the shared ReportTypesManager rather than to a field here.
        reportTypesManager.setReportTypeStatus(option, status);
    }

    void setScreenshotRequired(boolean screenshotRequired) {
        this.screenshotRequired = screenshotRequired;
    }

    public void setSuccessDialogEnabled(boolean shouldShowSuccessDialog) {
        this.shouldShowSuccessDialog = shouldShowSuccessDialog;
    }

    public void setVideoEncoderConfig(VideoEncoderConfig videoEncoderConfig) {
        this.videoEncoderConfig = videoEncoderConfig;
    }

    public void setWelcomeScreenState(int welcomeScreenState) {
        this.welcomeScreenState = welcomeScreenState;
    }

    public boolean successDialogEnabled() {
        return shouldShowSuccessDialog;
    }
}
