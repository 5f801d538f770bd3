package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowCacheModel
import com.instabug.apm.appflow.model.AppFlowInsertionCacheModel

internal interface AppFlowCacheHandler {
    /**
     * inserts an app flow model
     * @param insertionModel the app flow model to be inserted
     * @return the insertion result, -1 indicates failure
     */
    fun insert(insertionModel: AppFlowInsertionCacheModel): Long

    /**
     * returns all app flows for given sessionID
     * @param sessionId session ID
     */
    fun retrieve(sessionId: String): List<AppFlowCacheModel>

    /**
     * clears all app flow entities
     */
    fun clear()

    /**
     * deletes any dangling app flow (un-ended flows) excluding the ones of the given app launch
     * @param launchId app launch id
     * @return the number of deleted flows
     */
    fun dropDanglingFLowsExcludingAppLaunch(launchId: String): Int


    /**
     * adds a custom attribute for the active flow
     * @param name flow name
     * @param key attribute key
     * @param value attribute value
     * @param appLaunchId app launch id
     * @return the insertion result, -1 indicates failure
     */
    fun addAttribute(name: String, key: String, value: String, appLaunchId: String): Long

    /**
     * updates the end timestamp for the active app flow
     * @param name name of the flow
     * @param timeMicro end timestamp of the flow
     * @param appLaunchId app launch id
     * @return the number of affected rows
     */
    fun end(name: String, timeMicro: Long, appLaunchId: String): Int

    /**
     * returns count of the attributes in an active app flow based on the flow name
     * @param name flow name
     * @param appLaunchId app launch id
     */
    fun getAttributeCount(name: String, appLaunchId: String): Int

    /**
     * return the count of the flows linked to the given session
     * @param sessionId session ID
     */
    fun getCount(sessionId: String): Int

    /**
     * removes a custom attribute from the active flow
     * @param name flow name
     * @param key attribute key
     * @param appLaunchId app launch id
     */
    fun removeAttribute(name: String, key: String, appLaunchId: String): Int

    /**
     * maintains the cache by evicting old flow entries based on the record store limit
     * @param sessionId session ID for exclusion
     * @param limit maximum number of records to store
     * @return the number of deleted cache rows
     */
    fun trimByStoreLimitExcludingSession(sessionId: String, limit: Int): Int

    /**
     * maintains cache by evicting old flow entries based on the maximum request limit for a specific session
     * @param sessionId session ID
     * @param limit the maximum number of flows that can be sent in a request
     * @return the number of deleted cache rows
     */
    fun trimByRequestLimitForSession(sessionId: String, limit: Int): Int

    /**
     * Assigns a session Id for the app flows belonging to the passed launch ID
     * @param newSession session Id
     * @param appLaunchId launch id
     * @return the count of the affected rows
     */
    fun migrateActiveFlows(newSession: String, appLaunchId: String): Int

    /**
     * update the attribute value of an in-progress flow
     * @param name flow name (unique for an active flow)
     * @param key attribute key
     * @param newValue new attribute value
     * @param appLaunchId app launch id
     */
    fun updateAttributeValue(name: String, key: String, newValue: String, appLaunchId: String): Int

    /**
     * end active flows with a given end reason
     * @param appLaunchId app launch id
     * @param endReason end reason for the flows to end with
     */
    fun endActiveFlowsWithEndReason(appLaunchId: String, endReason: Int): Int

    /**
     * end an active flow with a given end reason
     * @param name active flow name
     * @param reason end reason
     * @param appLaunchId app launch id
     */
    fun endWithReason(name: String, reason: Int, appLaunchId: String): Int

    /**
     * assign background state to all active flows
     * @param isBackground updated background state
     * @param appLaunchId app launch id
     */
    fun setActiveFlowsBackgroundState(isBackground: Boolean, appLaunchId: String): Int

    /**
     * update active flows end reason
     * @param reason end reason for active flows
     * @param isBackgroundFlagOverride if passed, it will override active flows isBackground property
     * @param appLaunchId app launch id
     */
    fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean?, appLaunchId: String): Int

    /**
     * sets a core session Id for the in-progress flows
     * @param coreSessionId new core session Id
     * @param appLaunchId app launch id
     * @return the number of affected rows
     */
    fun setActiveFlowsCoreSessionId(coreSessionId: String, appLaunchId: String): Int

    /**
     * removes any flows that belong to unready core session ID
     * @param sessionIds core session IDs to filter
     * @param launchId app launch id
     * @return a list of ready Ids
     */
    fun filterUnReadyCoreSessionIds(sessionIds: List<String>, launchId: String): List<String>
}
