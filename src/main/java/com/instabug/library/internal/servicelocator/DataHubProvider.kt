/*
 * Builds a DataHub that runs on the shared ordered executor and uses the locator's data stores.
 * Its DiskContentTracker.Factory takes ApplicationContextGetter for the context and
 * AttachmentDirectoryGetter for the attachment directory.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.datahub.DataHub
import com.instabug.library.datahub.DiskContentTracker

internal object DataHubProvider : () -> DataHub {
    override fun invoke(): DataHub {
        return DataHub(
            orderedExecutor = CoreServiceLocator.getOrderedExecutor(),
            trackedDiskContentSupplier = DiskContentTracker.Factory(
                contextSupplier = ApplicationContextGetter,
                directoryContentSupplier = AttachmentDirectoryGetter
            ),
            dataStoresSupplier = CoreServiceLocator.getDataStores()
        )
    }
}
