/*
 * Declares what the details screen offers: finishing on back, redrawing the vote, showing the
 * timeline or an empty state, and adjusting its actions for completed features.
 */
package com.instabug.featuresrequest.ui.featuredetails;

import androidx.fragment.app.Fragment;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.featuresrequest.models.TimelineResponse;
import com.instabug.library.core.ui.BaseContract;

public interface FeaturesRequestsDetailsContract {

    interface View extends BaseContract.View<Fragment> {

        void handleBackBtnClicked();

        void updateVote(FeatureRequest featureRequest);

        void showComments(TimelineResponse timelineResponse);

        void handelCompletedFeaturesActions();

        void showNoCommentsLayout();
    }
}
