/*
 * A plugin whose lifecycle hooks do nothing. Its only work is starting the pending-vote job each
 * time the core reports that the network became active.
 */
package com.instabug.featuresrequest;

import android.content.Context;

import com.instabug.featuresrequest.network.service.FeaturesRequestVoteJob;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.core.plugin.Plugin;

/**
 * The feature-requests part: whenever the network is there, it sends the votes still pending.
 */
public class FeaturesRequestPlugin extends Plugin {

    @Override
    public void start(Context context) {
    }

    @Override
    public void wake() {
    }

    @Override
    public void sleep() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleSDKCoreEvent(IBGSdkCoreEvent event) {
        // All other core events are ignored.
        if (event instanceof IBGSdkCoreEvent.NetworkActivated) {
            FeaturesRequestVoteJob.getInstance().start();
        }
    }
}
