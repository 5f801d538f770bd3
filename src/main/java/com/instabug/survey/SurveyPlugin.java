/*
 * Plugs surveys into the SDK's plugin lifecycle. On init it records whether the Play Store
 * installed the app. On each wake it runs the session's survey work on an IO thread, and when
 * features are fetched it passes the response to the surveys' configuration handler. start, sleep
 * and stop do nothing.
 */
package com.instabug.survey;

import android.content.Context;

import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.core.plugin.Plugin;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.survey.di.ServiceLocator;
import com.instabug.survey.settings.SurveysSettings;

/** The surveys' part: settings at init, the surveys' config from the features, a fetch per session. */
public class SurveyPlugin extends Plugin {

    @Override
    public void init(Context context) {
        super.init(context);
        SurveysSettings.setIsLiveAppRequestedTrue();
        SurveysSettings.setIsAppLive(isInstalledFromPlayStore(context));
    }

    @Override
    public void start(Context context) {
    }

    @Override
    public void wake() {
        final Context context = getAppContext();
        // Skipped when no app context is set; the survey work runs off the calling thread.
        if (context != null) PoolProvider.postIOTask(() -> SurveysManager.getInstance().onSessionStarted(context));
    }

    @Override
    public void sleep() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleSDKCoreEvent(IBGSdkCoreEvent event) {
        if (event instanceof IBGSdkCoreEvent.FeaturesFetched) {
            ServiceLocator.getConfigurationHandler().handleConfiguration(((IBGSdkCoreEvent.FeaturesFetched) event).getResponse());
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean isInstalledFromPlayStore(Context context) {
        try {
            // Compares the installer package with the Play Store's, so a null installer gives
            // false. getInstallerPackageName throws IllegalArgumentException for an unknown
            // package, which is caught below as false.
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
