package com.instabug.survey.callbacks;

/** Called by the SDK when a survey is shown. */
public interface OnShowCallback {
    void onShow();
}
