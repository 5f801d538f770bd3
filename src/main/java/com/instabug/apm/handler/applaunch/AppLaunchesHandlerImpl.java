/*
 * Stores app launches per session and keeps session metadata counts in step. Each successful
 * insert adds one to the session's total, then trims that session to the per-request limit,
 * recording how many were dropped, and trims the whole cache of that type to the store limit.
 * Removing everything resets all launch counts, while removing one session resets its counts only
 * when asked. Dependencies come from ServiceLocator at construction, and when the metadata handler
 * is null, count updates and per-request trimming are skipped.
 */
package com.instabug.apm.handler.applaunch;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler;
import com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler;
import com.instabug.apm.cache.model.AppLaunchCacheModel;
import com.instabug.apm.configuration.APMConfigurationProvider;
import com.instabug.apm.di.ServiceLocator;

import java.util.List;

public class AppLaunchesHandlerImpl implements AppLaunchesHandler {

    private final AppLaunchCacheHandler appLaunchCacheHandler;
    private final SessionMetaDataCacheHandler sessionMetaDataCacheHandler;
    private final APMConfigurationProvider configurationProvider;

    public AppLaunchesHandlerImpl() {
        this.appLaunchCacheHandler = ServiceLocator.getAppLaunchCacheHandler();
        this.sessionMetaDataCacheHandler = ServiceLocator.getSessionMetaDataCacheHandler();
        this.configurationProvider = ServiceLocator.getApmConfigurationProvider();
    }

    private void clearCounts() {
        if (sessionMetaDataCacheHandler != null) {
            sessionMetaDataCacheHandler.resetAppLaunchesCounts();
        }
    }

    private void trimAppLaunch(String sessionId, AppLaunchCacheModel appLaunch, long insertedAppLaunchId) {
        String type = appLaunch.getType();
        // An id of -1 marks a failed insert, so nothing is trimmed, and a null type has no limits
        // to look up. Per-session trimming runs before the store-limit trim.
        if (insertedAppLaunchId != -1 && type != null) {
            // after insertion, verify the cached count for a specific app launch type does not exceed the limit imposed by the server
            trimLaunchToLimitPerRequest(sessionId, type);
            trimAppLaunchesToLimit(configurationProvider.getAppLaunchStoreLimit(type), type);
        }
    }

    private int trimAppLaunchesToLimit(String sessionId, long requestLimit, String type) {
        return appLaunchCacheHandler.trimAppLaunchesToLimit(sessionId, requestLimit, type);
    }

    private void trimAppLaunchesToLimit(long limit, String type) {
        appLaunchCacheHandler.trimAppLaunchesToLimit(limit, type);
    }

    private void trimLaunchToLimitPerRequest(String sessionId, String type) {
        // Without the metadata handler there is nowhere to record dropped items, so this trim is
        // skipped, while the store-limit trim in trimAppLaunch still runs.
        if (sessionMetaDataCacheHandler == null) {
            return;
        }

        long requestLimit = configurationProvider.getAppLaunchRequestLimit(type);
        int droppedItems = trimAppLaunchesToLimit(sessionId, requestLimit, type);
        // A positive return from the cache trim, for example 2, is added to the session's dropped
        // count. A return of 0 or less changes nothing.
        if (droppedItems > 0) {
            sessionMetaDataCacheHandler.addToAppLaunchesDroppedCount(sessionId, droppedItems);
        }

    }

    @Override
    public List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId) {
        return appLaunchCacheHandler.getAppLaunchesForSession(sessionId);
    }

    @Override
    public long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunch) {
        long insertedAppLaunchId = appLaunchCacheHandler.insertAppLaunch(sessionId, appLaunch);

        // The total grows only for a stored launch and is raised before trimming, so launches
        // dropped afterwards are not subtracted from it.
        if (sessionMetaDataCacheHandler != null && insertedAppLaunchId != -1) {
            sessionMetaDataCacheHandler.addToAppLaunchesTotalCount(sessionId, 1);
        }

        trimAppLaunch(sessionId, appLaunch, insertedAppLaunchId);
        return insertedAppLaunchId;
    }

    @Override
    public void removeAll() {
        // Rows are removed first, then counts are reset for every session.
        appLaunchCacheHandler.removeAll();
        clearCounts();
    }

    @Override
    public void removeAppLaunches(String sessionId, boolean clearIndice) {
        appLaunchCacheHandler.removeAppLaunches(sessionId);
        // When clearIndice is false, only the rows are removed and the session's counts are left
        // as they are.
        if (clearIndice && sessionMetaDataCacheHandler != null) {
            sessionMetaDataCacheHandler.resetAppLaunchesCounts(sessionId);
        }

    }

    @Override
    public void updateAppLaunch(AppLaunchCacheModel appLaunch) {
        appLaunchCacheHandler.updateAppLaunch(appLaunch);
    }



}
