package com.instabug.featuresrequest.eventbus;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus;

/**
 * Tells the feature-request screens that the user changed a vote.
 */
public class FeatureRequestsEventBus extends InstabugEventBus<FeatureRequest> {

    private static final FeatureRequestsEventBus INSTANCE = new FeatureRequestsEventBus();

    public static FeatureRequestsEventBus getInstance() {
        return INSTANCE;
    }
}
