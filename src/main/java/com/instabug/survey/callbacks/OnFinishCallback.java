package com.instabug.survey.callbacks;

/** Called by the SDK when a survey is finished (submitted). */
public interface OnFinishCallback {
    void onFinish();
}
