/*
 * Supplies the app flow ExecutorService by reading it from AppFlowServiceLocator on each call.
 */
package com.instabug.apm.appflow.di

import com.instabug.apm.di.Provider
import java.util.concurrent.ExecutorService

internal class AppFlowExecutorProvider : Provider<ExecutorService> {
    override fun invoke(): ExecutorService = AppFlowServiceLocator.appFlowExecutor
}
