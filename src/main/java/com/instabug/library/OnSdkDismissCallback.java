package com.instabug.library;

/**
 * Called when the SDK's reporting flow is dismissed, with how it ended and which kind of report it was.
 */
public interface OnSdkDismissCallback {

    enum DismissType {
        SUBMIT, CANCEL, ADD_ATTACHMENT
    }

    enum ReportType {
        BUG, FEEDBACK, QUESTION, OTHER, FRUSTRATING_EXPERIENCE
    }

    void call(DismissType dismissType, ReportType reportType);
}
