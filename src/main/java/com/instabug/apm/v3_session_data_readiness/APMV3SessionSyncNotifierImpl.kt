package com.instabug.apm.v3_session_data_readiness

import com.instabug.apm.di.ServiceLocator
import com.instabug.library.core.InstabugCore
import com.instabug.library.sessionV3.sync.allFilter

/** Held-back sessions may be ready now: the core sends its finished V3 sessions, the legacy sync the ended ones. */
class APMV3SessionSyncNotifierImpl : APMV3SessionSyncNotifier {
    override fun invoke() {
        InstabugCore.notifyV3SessionDataReadiness(allFilter)
        ServiceLocator.getApmSyncManager().syncIfPossible()
    }
}
