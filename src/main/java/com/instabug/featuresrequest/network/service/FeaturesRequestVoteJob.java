/*
 * Sends votes cached on the device to the server in the background. start queues a job that reads
 * the cached feature requests, sends a POST for each one voted up and a DELETE for each one
 * un-voted, and removes a cached entry once its request succeeds. One shared instance is handed
 * out by getInstance.
 */
package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.cache.FeatureRequestsDBHelper;
import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONObject;

import java.util.List;

public class FeaturesRequestVoteJob extends InstabugNetworkJob {

    /**
     * Created on the first getInstance call; because that method is synchronized, two threads
     * calling it at the same time cannot each build an instance.
     */
    private static FeaturesRequestVoteJob INSTANCE;

    private FeaturesRequestVoteJob() {
    }

    public static synchronized FeaturesRequestVoteJob getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FeaturesRequestVoteJob();
        }

        return INSTANCE;
    }

    private static void sendVoteRequestWithMethod(final FeatureRequest featureRequest, String voteMethod) {
        // Without an application context no request is sent, so the vote stays cached for a later
        // run.
        if (Instabug.getApplicationContext() == null) {
            return;
        }

        FeaturesRequestService.getInstance().vote(featureRequest.getFeatureId(), voteMethod, new Request.Callbacks<JSONObject, Throwable>() {

            @Override
            public void onFailed(Throwable throwable) {
                if (throwable.getMessage() != null) {
                    InstabugSDKLogger.e("IBG-FR", throwable.getMessage(), throwable);
                }
            }

            @Override
            public void onSucceeded(JSONObject jsonObject) {
                // The row is deleted only on success, so a failed vote stays stored and a later
                // start sends it again.
                FeatureRequestsDBHelper.delete(featureRequest.getFeatureId() + "");
            }
        });
    }

    private static void submitVotes() {
        InstabugSDKLogger.d("IBG-FR", "submitVotes started");
        List<FeatureRequest> featureRequests = FeatureRequestsDBHelper.retrieve();
        for (final FeatureRequest featureRequest : featureRequests) {
            // Any other vote status matches no case, so that request is neither sent nor removed
            // from the cache.
            switch (featureRequest.getUserVoteStatus()) {
                case USER_VOTED_UP:
                    sendVoteRequestWithMethod(featureRequest, "POST");
                    break;
                case USER_UN_VOTED:
                    sendVoteRequestWithMethod(featureRequest, "DELETE");
                    break;
            }
        }
    }

    @Override
    public void start() {
        enqueueJob("IBG-FR", new Runnable() {
            @Override
            public void run() {
                // Logs any exception from reading or sending rather than letting it escape the
                // queued runnable.
                try {
                    submitVotes();
                } catch (Exception e) {
                    InstabugSDKLogger.e("IBG-FR", "Error " + e.getMessage() + "occurred while voting for feature", e);
                }

            }
        });
    }
}
