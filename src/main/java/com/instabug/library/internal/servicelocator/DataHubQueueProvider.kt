/*
 * Creates a DataHubQueue bound to the ordered executor. Its delegate supplier is derived from the
 * locator's limit constraint applier.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.datahub.DataHubQueue

internal object DataHubQueueProvider : () -> DataHubQueue {
    override fun invoke(): DataHubQueue {
        return DataHubQueue(
            preExecuteDelegate = CoreServiceLocator.getOrderedExecutor(),
            delegateSupplier = DataHubQueue.createDelegateSupplier(
                constraintApplierSupplier = CoreServiceLocator.getLimitConstraintApplier()
            )
        )
    }
}
