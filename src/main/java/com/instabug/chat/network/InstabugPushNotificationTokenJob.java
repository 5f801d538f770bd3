/*
 * Queued under PUSH_TOKEN, each start reads the stored push token and hands it to PushTokenSender
 * when it has not yet been marked sent.
 */
package com.instabug.chat.network;

import com.instabug.library.InstabugNetworkJob;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.user.handlepushtoken.PushTokenSender;

/** Sends the app's push notification token, and marks it sent once the backend has it. */
public class InstabugPushNotificationTokenJob extends InstabugNetworkJob {

    private static final InstabugPushNotificationTokenJob INSTANCE = new InstabugPushNotificationTokenJob();

    public static InstabugPushNotificationTokenJob getInstance() {
        return INSTANCE;
    }

    @Override
    public void start() {
        enqueueJob("PUSH_TOKEN", () -> {
            String token = InstabugCore.getPushNotificationToken();
            // With no token, or one already marked sent, the job does nothing; the sent flag
            // changes only through the callback passed to sendPushToken.
            if (token != null && !InstabugCore.isPushNotificationTokenSent()) {
                new PushTokenSender().sendPushToken(token, () -> InstabugCore.setPushNotificationTokenSent(true));
            }
        });
    }
}
