package com.instabug.apm.appflow.handler

import com.instabug.apm.appflow.model.AppFlowCacheModel

internal interface AppFlowHandler {

    /**
     * starts a new app flow
     * @param name app flow ID
     * @param timeStampMicro app flow start timestamp in microseconds
     * @param timeMicro app flow start time in microseconds
     * @param isBackground whether the flow starts in background
     */
    fun start(name: String, timeStampMicro: Long, timeMicro: Long, isBackground: Boolean): Boolean?

    /**
     * adds a new app flow attribute
     * @param name app flow ID
     * @param key app flow attribute key
     * @param value app flow attribute value
     */
    fun addAttribute(name: String, key: String, value: String): Boolean?

    /**
     * end app flow
     * @param name app flow ID
     * @param timeMicro FLOW end timestamp in microseconds
     */
    fun end(name: String, timeMicro: Long): Boolean?

    /**
     * end app flow with an end reason
     * @param name app flow ID
     * @param reason cancellation reason for abnormal flowEnd
     */
    fun endWithReason(name: String, reason: Int): Boolean?

    /**
     * returns app flows linked to the passed session ID
     * @param sessionId session ID
     */
    fun get(sessionId: String): List<AppFlowCacheModel>

    /**
     * This method removes app flows based on the current session limits and updates the dropped count.
     *
     * @param newSessionId The ID of the new session
     * @param previousSessionId The ID of the old session, or null if there was no previous session
     */
    fun trimAndUpdateCounts(newSessionId: String, previousSessionId: String?): Boolean?

    /**
     * clears app flows table
     */
    fun clear()

    /**
     * ends the in-progress flows with the given reason when the time between the two timestamps exceeds the idling threshold
     * @param fromTimeMillis start timestamp in milliseconds
     * @param toTimeMillis end timestamp in milliseconds
     * @param endReason End reason for flows
     * @return whether the idling threshold was exceeded
     */
    fun endActiveFlowsWithReason(fromTimeMillis: Long, toTimeMillis: Long, endReason: Int): Boolean?

    /**
     * assigns the new session Id to the in-progress flows
     * @param newSession new session Id
     * @return the number of affected rows
     */
    fun updateCurrentSession(newSession: String): Int?

    /**
     * drops the dangling flows that don't belong to the current app launch
     */
    fun dropDanglingFlows()

    /**
     * update the attribute value for an in-progress flow
     * @param name the flow name
     * @param key the attribute key
     * @param newValue the new attribute value
     */
    fun updateAttributeValue(name: String, key: String, newValue: String): Boolean?

    /**
     * removes custom attribute from an in-progress flow
     * @param name the flow name
     * @param key the attribute key
     */
    fun removeAttribute(name: String, key: String): Boolean?

    /**
     * returns the number of attributes an active flow with the given name
     * @param name the flow name
     */
    fun getAttributeCount(name: String): Int?

    /**
     * assigns a background flag to all the in-progress flows
     * @param isBackground the active flows background status
     */
    fun setActiveFlowsBackgroundFlag(isBackground: Boolean): Boolean?

    /**
     * assign end reason for all the in-progress flows
     * @param reason end reason for active flows
     * @param isBackgroundFlagOverride if passed, it will override active flows isBackground property
     */
    fun setActiveFlowsEndReason(reason: Int, isBackgroundFlagOverride: Boolean? = null): Boolean?

    /**
     * filters out any flows that are not linked to ready core session Id
     * @param sessionIds core session IDs to filter
     * @return list of ready core session IDs
     */
    fun filterUnReadyCoreSessionIds(sessionIds: List<String>): List<String>?
}
