/*
 * Supplies the session readiness managers, built once on first use and then reused; the lone
 * app-flow manager is cast, which throws if it is null or another type.
 */
package com.instabug.apm.di

import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessManager

class APMSessionReadinessManagersProvider : Provider<Array<APMSessionReadinessManager>?> {

    override fun invoke(): Array<APMSessionReadinessManager> {
        return managers
    }

    private val managers: Array<APMSessionReadinessManager> by lazy {
        arrayOf(
            AppFlowServiceLocator.getSessionReadinessManager() as APMSessionReadinessManager,
        )
    }
}
