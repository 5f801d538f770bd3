/*
 * Creates a LimitedExecutor whose pre-execute delegate is the ordered executor. Its delegate
 * supplier comes from the locator's limit constraint applier, the same wiring used by
 * DataHubQueueProvider.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.datahub.LimitedExecutor

internal object LimitedExecutorProvider : () -> LimitedExecutor{
    override fun invoke(): LimitedExecutor {
        return LimitedExecutor(
            preExecuteDelegate = CoreServiceLocator.getOrderedExecutor(),
            delegateSupplier = LimitedExecutor.createDelegateSupplier(
                constraintApplierSupplier = CoreServiceLocator.getLimitConstraintApplier()
            )
        )
    }
}
