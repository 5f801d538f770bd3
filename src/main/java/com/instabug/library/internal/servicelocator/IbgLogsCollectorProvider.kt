/*
 * Produces a LogsCollector for the IBG log store by wrapping that store in LogStoreAdapter and
 * handing it to DefaultLogsCollector.create.
 */
package com.instabug.library.internal.servicelocator

import com.instabug.library.datahub.LogStoreAdapter
import com.instabug.library.logscollection.DefaultLogsCollector
import com.instabug.library.logscollection.LogsCollector

internal object IbgLogsCollectorProvider : () -> LogsCollector {
    override fun invoke(): LogsCollector {
        return DefaultLogsCollector.create(
            dataStore = LogStoreAdapter(
                log = CoreServiceLocator.getIbgLogStore()
            )
        )
    }
}
