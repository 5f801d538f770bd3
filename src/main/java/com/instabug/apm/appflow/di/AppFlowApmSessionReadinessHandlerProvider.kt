/*
 * Returns the app flow session readiness handler held by AppFlowServiceLocator on each call; the
 * result may be null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.di.Provider
import com.instabug.apm.v3_session_data_readiness.APMSessionReadinessHandler

internal class AppFlowApmSessionReadinessHandlerProvider : Provider<APMSessionReadinessHandler?> {

    override fun invoke(): APMSessionReadinessHandler? = AppFlowServiceLocator.appFlowApmSessionReadinessHandler
}
