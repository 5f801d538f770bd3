package com.instabug.apm.v3_session_data_readiness

import com.instabug.apm.di.ServiceLocator

/** Held-back sessions may be ready now: try sending the ended sessions again. */
class APMV3SessionSyncNotifierImpl : APMV3SessionSyncNotifier {
    override fun invoke() = ServiceLocator.getApmSyncManager().syncIfPossible()
}
