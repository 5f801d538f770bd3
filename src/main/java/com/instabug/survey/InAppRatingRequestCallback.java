package com.instabug.survey;

import com.google.android.gms.tasks.Task;

/** Hears how the Play in-app review flow went. */
public interface InAppRatingRequestCallback {
    void onFailure(Exception e);

    void onComplete(Task<Void> task);
}
