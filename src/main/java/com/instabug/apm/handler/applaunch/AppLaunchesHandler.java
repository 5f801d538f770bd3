package com.instabug.apm.handler.applaunch;

import com.instabug.apm.cache.model.AppLaunchCacheModel;

import java.util.List;

/**
 * a centralization handler to handle operations with {@link com.instabug.apm.cache.handler.applaunch.AppLaunchCacheHandler}
 * and {@link com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler} together.
 * to prevent causing circular dependency in the 2 main handlers
 */
public interface AppLaunchesHandler {

    List<AppLaunchCacheModel> getAppLaunchesForSession(String sessionId);

    /**
     * insert an app launch. and handles updating meta data in {@link com.instabug.apm.cache.handler.session.SessionMetaDataCacheHandler}
     *
     * @return the id of the inserted app launch
     */
      long insertAppLaunch(String sessionId, AppLaunchCacheModel appLaunch);

    /**
     * removes all stored app launches and clears their corresponding indices of all versions of sessions.
     */
    void removeAll();

    /**
     * removes all app launches related to a specific session.
     *
     * @param sessionId    the session we want to delete its app launches
     * @param clearIndices whether to clear that session index or not.
     *                     set to false in case that the entire session data is going to be deleted.
     *                     set to true in case that we're clearing such very old session but still we want to sync it.
     */
    void removeAppLaunches(String sessionId, boolean clearIndices);

    void updateAppLaunch(AppLaunchCacheModel appLaunch);
}
