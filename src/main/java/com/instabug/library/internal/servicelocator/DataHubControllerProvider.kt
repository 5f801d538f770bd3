/*
 * Assembles the data hub logs controller by wrapping the locator's data hub controller in a
 * DataHubLogsController. That controller is then bound inside an ExecutorBoundLogsController,
 * which receives the shared ordered executor as its pre-execute delegate.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.datahub.DataHubLogsController
import com.instabug.library.logscollection.ExecutorBoundLogsController

internal object DataHubControllerProvider : () -> ExecutorBoundLogsController {
    override fun invoke(): ExecutorBoundLogsController {
        return ExecutorBoundLogsController(
            preExecuteDelegate = CoreServiceLocator.getOrderedExecutor(),
            delegate = DataHubLogsController(
                logsCollectionController = CoreServiceLocator.getDataHubController()
            ),
            TAG = "dh-controller-exec"
        )
    }
}
