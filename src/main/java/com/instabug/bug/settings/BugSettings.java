/*
 * Gives the bug-reporting code one access point to its settings by forwarding each getter and
 * setter to one of two stores: PerSessionSettings for in-memory options such as required fields,
 * hints, attachment types and callbacks, and PersistableSettings for values such as the last bug
 * time, remote report categories and their fetch time. BugSettings itself keeps no option values,
 * so every instance, old or new, reads and writes the same two stores. Getters return a fixed
 * fallback when the relevant store yields no instance, and setters then do nothing. init should
 * run with a Context before the persisted values are used, since it is what hands that context to
 * PersistableSettings.
 */
package com.instabug.bug.settings;

import android.content.Context;
import android.text.Spanned;

import com.instabug.bug.extendedbugreport.ExtendedBugReport;
import com.instabug.bug.model.ExtraReportField;
import com.instabug.bug.model.ReportCategory;
import com.instabug.library.Feature;
import com.instabug.library.OnSdkDismissCallback;
import com.instabug.library.internal.video.customencoding.VideoEncoderConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds all settings regarding bug reporting.
 */
public class BugSettings {

    /**
     * Lazily created by getInstance and replaced outright by init; since the class has no other
     * fields, swapping the instance loses no settings.
     */
    private static BugSettings settingsManager;

    /**
     * Creates the instance on first call only; the unsynchronized check means two racing first
     * calls may each build one, which is harmless because instances hold no state.
     */
    public static BugSettings getInstance() {
        if (settingsManager == null) {
            settingsManager = new BugSettings();
        }
        return settingsManager;
    }

    /**
     * @return the video encoder config
     */
    public static VideoEncoderConfig getVideoEncoderConfig() {
        // Static, so it can be read without a BugSettings instance; the value lives in
        // PerSessionSettings and shares its in-memory lifetime.
        return PerSessionSettings.getInstance().getVideoEncoderConfig();
    }

    //region lifecycle
    private BugSettings() {
    }

    public static void init(Context context) {
        // Builds a fresh facade even if getInstance already made one; callers holding the old
        // instance still see the same settings through the shared stores.
        settingsManager = new BugSettings();
        // Passes the context to PersistableSettings, the store behind the last-bug time, remote
        // categories, their fetch time and the encryptor-update flag.
        PersistableSettings.init(context);
    }
    //endregion

    /**
     * Sets the video encoder config.
     *
     * @param videoEncoderConfig the video encoder config
     */
    public static void setVideoEncoderConfig(VideoEncoderConfig videoEncoderConfig) {
        // Static counterpart of getVideoEncoderConfig; whatever is set here is exactly what that
        // getter returns next.
        PerSessionSettings.getInstance().setVideoEncoderConfig(videoEncoderConfig);
    }

    /**
     * The fallback builds a new default AttachmentsTypesParams on each call, so changes made to it
     * are not kept; otherwise the store's own object is returned and changes to it are seen by
     * later callers.
     */
    public AttachmentsTypesParams getAttachmentsTypesParams() {
        if (PerSessionSettings.getInstance() == null) {
            return new AttachmentsTypesParams();
        }
        return PerSessionSettings.getInstance().getAttachmentsTypesParams();
    }

    public Spanned getDisclaimerText() {
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getDisclaimerText();
    }

    public String getExtendedBugReportHint1() {
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getExtendedBugReportHint1();
    }

    public String getExtendedBugReportHint2() {
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getExtendedBugReportHint2();
    }

    public String getExtendedBugReportHint3() {
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getExtendedBugReportHint3();
    }

    public ExtendedBugReport.State getExtendedBugReportState() {
        // Both paths yield DISABLED when nothing was set, because the store's getter also maps an
        // unset state to DISABLED.
        return PerSessionSettings.getInstance() == null ? ExtendedBugReport.State.DISABLED : PerSessionSettings.getInstance().getExtendedBugReportState();
    }

    public List<ExtraReportField> getExtraReportFields() {
        // The fallback is a fresh empty list per call; the normal path returns the store's own
        // list, so adding to it changes what later callers get.
        return PerSessionSettings.getInstance() == null ? new ArrayList<ExtraReportField>() : PerSessionSettings.getInstance().getExtraReportFields();
    }

    public long getLastBugTime() {
        // 0 stands for no recorded bug time when the persistent store has no instance.
        return PersistableSettings.getInstance() == null ? 0 : PersistableSettings.getInstance().getLastBugTime();
    }

    public OnSdkDismissCallback getOnSdkDismissCallback() {
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getOnSdkDismissCallback();
    }

    public String getRemoteReportCategories() {
        // Holds the categories as a raw JSON string, as stored by setRemoteReportCategories; null
        // when the store has no instance or nothing was saved.
        return PersistableSettings.getInstance() == null ? null : PersistableSettings.getInstance().getRemoteReportCategories();
    }

    public List<ReportCategory> getReportCategories() {
        // Can be null even when the store exists, since its category list has no default value.
        return PerSessionSettings.getInstance() == null ? null : PerSessionSettings.getInstance().getReportCategories();
    }

    public long getReportCategoriesLastFetchedTime() {
        return PersistableSettings.getInstance() == null ? 0 : PersistableSettings.getInstance().getReportCategoriesLastFetchedTime();
    }

    public int getReportTypeCommentMinCharLimit(String option) {
        // 0 means no minimum; the store also returns 0 for an option whose limit was never set.
        return PerSessionSettings.getInstance() == null ? 0 : PerSessionSettings.getInstance().getReportTypeMinCommentCharLimit(option);
    }

    public boolean getReportTypeStatus(String option) {
        // Status comes from the ReportTypesManager held by the store, not from a field of that
        // store.
        return PerSessionSettings.getInstance() == null ? false : PerSessionSettings.getInstance().getReportTypeStatus(option);
    }

    public int getWelcomeMessageState() {
        // any state other than 0 or 1 is reported as 2
        switch (PerSessionSettings.getInstance().getWelcomeScreenState()) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * True when at least one attachment source is allowed, e.g. screenshots off, gallery on,
     * recording off gives true; all three off gives false, which would let the caller hide the
     * button.
     */
    public boolean isAddAttachmentsButtonEnable() {
        if (PerSessionSettings.getInstance() == null) {
            return true;
        } else {
            return (PerSessionSettings.getInstance().getAttachmentsTypesParams().isAllowTakeExtraScreenshot() ||
                    PerSessionSettings.getInstance().getAttachmentsTypesParams().isAllowAttachImageFromGallery() ||
                    PerSessionSettings.getInstance().getAttachmentsTypesParams().isAllowScreenRecording());
        }
    }

    public boolean isBugReportingStateEnabled() {
        // The fallback is false, while the store itself starts out as ENABLED and so reports true
        // until changed.
        return PerSessionSettings.getInstance() == null ? false : PerSessionSettings.getInstance().isBugReportingStateEnabled();
    }

    public boolean isCommentFieldRequired() {
        return PerSessionSettings.getInstance() == null ? false : PerSessionSettings.getInstance().isCommentFieldRequired();
    }

    public boolean isEmailFieldRequired() {
        // Defaults to true here, matching the store's own initial value for this flag.
        return PerSessionSettings.getInstance() == null ? true : PerSessionSettings.getInstance().isEmailFieldRequired();
    }

    public boolean isEmailFieldVisible() {
        // Defaults to visible, matching the store's initial value.
        return PerSessionSettings.getInstance() == null ? true : PerSessionSettings.getInstance().isEmailFieldVisible();
    }

    public boolean isFirstRunAfterEncryptorUpdate() {
        // Short-circuit OR: with no persistent instance this answers true without querying the
        // flag.
        return PersistableSettings.getInstance() == null || PersistableSettings.getInstance().isFirstRunAfterEncryptorUpdate();
    }

    public boolean isScreenshotRequired() {
        return PerSessionSettings.getInstance() == null ? false : PerSessionSettings.getInstance().isScreenshotRequired();
    }

    public void setAttachmentsTypesParams(AttachmentsTypesParams attachmentsTypesParams) {
        // Like every setter below, the value is dropped without notice when the target store
        // yields no instance.
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setAttachmentsTypesParams(attachmentsTypesParams);
        }
    }

    public void setBugReportingState(Feature.State bugReportingState) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setBugReportingState(bugReportingState);
        }
    }

    public void setCommentFieldRequired(boolean commentFieldRequired) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setCommentFieldRequired(commentFieldRequired);
        }
    }

    public void setDisclaimerText(Spanned disclaimerText) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setDisclaimerText(disclaimerText);
        }
    }

    public void setEmailFieldRequired(boolean emailFieldRequired) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setEmailFieldRequired(emailFieldRequired);
        }
    }

    public void setEmailFieldVisibility(boolean isEmailFieldVisible) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setEmailFieldVisibility(isEmailFieldVisible);
        }
    }

    public void setExtendedBugReportHints(String advisory1, String advisory2, String advisory3) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setExtendedBugReportHints(advisory1, advisory2, advisory3);
        }
    }

    public void setExtendedBugReportState(ExtendedBugReport.State extendedBugReportState) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setExtendedBugReportState(extendedBugReportState);
        }
    }

    public void setFirstRunAfterEncryptorUpdate(boolean firstRunAfterEncryptorUpdate) {
        // Goes to the persistent store, unlike the neighbouring session setters.
        if (PersistableSettings.getInstance() != null) {
            PersistableSettings.getInstance().setFirstRunAfterEncryptorUpdate(firstRunAfterEncryptorUpdate);
        }
    }

    public void setLastBugTime(long lastBugTime) {
        // Persisted, so the value is what getLastBugTime returns later, unlike the in-memory
        // options.
        if (PersistableSettings.getInstance() != null) {
            PersistableSettings.getInstance().setLastBugTime(lastBugTime);
        }
    }

    public void setOnSdkDismissCallback(OnSdkDismissCallback onSdkDismissCallback) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setOnSdkDismissCallback(onSdkDismissCallback);
        }
    }

    public void setRemoteReportCategories(String reportCategoriesJson) {
        // Stored as given; nothing here checks that the string is valid JSON.
        if (PersistableSettings.getInstance() != null) {
            PersistableSettings.getInstance().setRemoteReportCategories(reportCategoriesJson);
        }
    }

    public void setReportCategoriesLastFetchedTime(long reportCategoriesLastFetchedTime) {
        // Persisted alongside the remote categories so their age can be read back through
        // getReportCategoriesLastFetchedTime.
        if (PersistableSettings.getInstance() != null) {
            PersistableSettings.getInstance().setReportCategoriesLastFetchedTime(reportCategoriesLastFetchedTime);
        }
    }

    public void setReportTypeCommentMinCharLimit(String option, int charsNumber) {
        // Limits are kept per option string, so each report type can have its own minimum comment
        // length.
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setReportTypeCommentMinCharLimit(option, charsNumber);
        }
    }

    public void setReportTypeStatus(String option, boolean status) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setReportTypeStatus(option, status);
        }
    }

    public void setScreenshotRequired(boolean screenshotRequired) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setScreenshotRequired(screenshotRequired);
        }
    }

    public void setSuccessDialogEnabled(boolean isEnabled) {
        if (PerSessionSettings.getInstance() != null) {
            PerSessionSettings.getInstance().setSuccessDialogEnabled(isEnabled);
        }
    }

    public void setWelcomeMessageState(int state) {
        // Stores the raw number with no range check; getWelcomeMessageState later collapses
        // unknown values.
        PerSessionSettings.getInstance().setWelcomeScreenState(state);
    }

    public boolean successDialogEnabled() {
        // True when the session store yields no instance, matching the store's own initial value.
        return PerSessionSettings.getInstance() == null || PerSessionSettings.getInstance().successDialogEnabled();
    }
}
