/*
 * Fetches a feature's timeline through FeaturesRequestService and gives it to a RepositoryObserver
 * as a parsed TimelineResponse. Network failures and parse failures both go to observer.onError. A
 * single lazily created instance is shared, and its getter is synchronized.
 */
package com.instabug.featuresrequest.network.timelinerepository;

import com.instabug.featuresrequest.models.TimelineResponse;
import com.instabug.featuresrequest.network.service.FeaturesRequestService;
import com.instabug.library.networkv2.request.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a feature's timeline from the backend and hands it, parsed, to the observer.
 */
public class FeatureRequestsRepository {

    private static FeatureRequestsRepository INSTANCE;

    public static synchronized FeatureRequestsRepository getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FeatureRequestsRepository();
        }
        return INSTANCE;
    }

    public void getFeatureTimeline(long featureId, final RepositoryObserver<TimelineResponse> observer) {
        FeaturesRequestService.getInstance().getFeatureTimeline(featureId, new Request.Callbacks<JSONObject, Throwable>() {
            @Override
            public void onSucceeded(JSONObject response) {
                try {
                    // TimelineResponse throws only when an array element is not an object. A
                    // response with no timeline still reaches onDataChanged as an empty list.
                    observer.onDataChanged(new TimelineResponse(response));
                } catch (JSONException e) {
                    observer.onError(e);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                observer.onError(error);
            }
        });
    }
}
