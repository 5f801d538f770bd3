package com.instabug.apm.v3_session_data_readiness

/** Tells the core that held-back sessions may have become ready to sync. */
fun interface APMV3SessionSyncNotifier {
    operator fun invoke()
}
