package com.instabug.survey.callbacks;

/** Called by the SDK when a survey is dismissed. */
public interface OnDismissCallback {
    void onDismiss();
}
