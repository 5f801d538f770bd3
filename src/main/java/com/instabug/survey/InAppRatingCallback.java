package com.instabug.survey;

import com.google.android.play.core.review.ReviewInfo;

/** Hears whether the Play in-app review could be prepared. */
public interface InAppRatingCallback {
    void onSuccess(ReviewInfo reviewInfo);

    void onFailure(Exception e);
}
