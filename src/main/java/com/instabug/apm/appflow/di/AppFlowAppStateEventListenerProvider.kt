/*
 * Returns AppFlowServiceLocator's app state event listener on every call, typed as non-null.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.appStateDispacher.AppStateEventListener
import com.instabug.apm.di.Provider

internal class AppFlowAppStateEventListenerProvider : Provider<AppStateEventListener> {

    override fun invoke(): AppStateEventListener = AppFlowServiceLocator.appFlowAppStateEventListener
}
