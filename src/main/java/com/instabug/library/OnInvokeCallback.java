package com.instabug.library;

/** Called when the reporter opens the SDK's reporting flow. */
public interface OnInvokeCallback {
    void onInvoke();
}
