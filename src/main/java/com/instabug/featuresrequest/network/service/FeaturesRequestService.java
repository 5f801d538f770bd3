/*
 * Wraps a NetworkManager for the feature-request endpoints. vote and getFeatureTimeline each build
 * a request for one feature's path and pass it to send. send runs the request under the
 * "FEATURES_REQUEST" label and turns the raw response body into a JSONObject for the caller's
 * callbacks. A single lazily created instance owns the one NetworkManager.
 */
package com.instabug.featuresrequest.network.service;

import androidx.annotation.NonNull;

import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturesRequestService {

    private static FeaturesRequestService INSTANCE;
    private final NetworkManager networkManager;

    private FeaturesRequestService() {
        networkManager = new NetworkManager();
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized FeaturesRequestService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FeaturesRequestService();
        }
        return INSTANCE;
    }

    /**
     * POST votes the feature up, DELETE takes the vote back.
     */
    public void vote(long featureId, String method, @NonNull Request.Callbacks<JSONObject, Throwable> callbacks) {
        // The method is passed through as given, and both methods share one path; feature 42 gives
        // /feature_reqs/42/like.
        send(new Request.Builder().method(method).endpoint("/feature_reqs/" + featureId + "/like").build(), callbacks);
    }

    public void getFeatureTimeline(long featureId, @NonNull Request.Callbacks<JSONObject, Throwable> callbacks) {
        send(new Request.Builder().method("GET").endpoint("/feature_reqs/" + featureId + "/timeline").build(), callbacks);
    }

    private void send(Request request, final Request.Callbacks<JSONObject, Throwable> callbacks) {
        networkManager.doRequest("FEATURES_REQUEST", 1, request, new Request.Callbacks<RequestResponse, Throwable>() {
            @Override
            public void onSucceeded(RequestResponse requestResponse) {
                InstabugSDKLogger.d("IBG-FR", "Feature request call succeeded, Response code: " + requestResponse.getResponseCode());
                try {
                    Object body = requestResponse.getResponseBody();
                    // A null body is reported as an empty object. Otherwise the body is cast to
                    // String and parsed, and text that fails to parse goes to onFailed instead.
                    callbacks.onSucceeded(body == null ? new JSONObject() : new JSONObject((String) body));
                } catch (JSONException e) {
                    callbacks.onFailed(e);
                }
            }

            @Override
            public void onFailed(Throwable error) {
                // Network errors reach the caller unchanged.
                callbacks.onFailed(error);
            }
        });
    }
}
