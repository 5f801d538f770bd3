/*
 * Runs the Play in-app review in two steps. prepareInAppRating asks a review manager for a
 * ReviewInfo and passes it to the callback, and requestInAppRating later launches the flow over
 * the activity with that ReviewInfo. Both report to their callbacks when the task finishes, or
 * right away if creating or calling the manager throws a RuntimeException.
 */
package com.instabug.survey.utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.instabug.survey.InAppRatingCallback;
import com.instabug.survey.InAppRatingRequestCallback;

/** The Play in-app review: prepared ahead, then launched over the activity. */
public final class PlayStoreUtils {

    private PlayStoreUtils() {
    }

    public static void prepareInAppRating(Activity activity, InAppRatingCallback callback) {
        try {
            ReviewManager manager = ReviewManagerFactory.create(activity);
            manager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(task.getResult());
                } else {
                    // A failed task may carry no exception, so a generic one is created and
                    // onFailure never receives null from this branch.
                    callback.onFailure(task.getException() != null ? task.getException() : new Exception("in-app review unavailable"));
                }
            });
        } catch (RuntimeException e) {
            callback.onFailure(e);
        }
    }

    public static void requestInAppRating(Activity activity, ReviewInfo reviewInfo, InAppRatingRequestCallback callback) {
        try {
            // A complete listener also fires for a failed task, so on failure the callback gets
            // onFailure and then onComplete.
            ReviewManagerFactory.create(activity).launchReviewFlow(activity, reviewInfo)
                    .addOnFailureListener(callback::onFailure)
                    .addOnCompleteListener(callback::onComplete);
        } catch (RuntimeException e) {
            callback.onFailure(e);
        }
    }
}
