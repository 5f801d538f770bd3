/*
 * Converts an APM network log into a snapshot that carries only the URL and response code, with
 * request and response headers and bodies always left null.
 */
package com.instabug.apm.networkinterception.map

import com.instabug.apm.model.APMNetworkLog
import com.instabug.library.logging.listeners.networklogs.NetworkLogSnapshot
import com.instabug.library.map.Mapper

internal class ApmNetworkLogNetworkSnapshotMapper : Mapper<APMNetworkLog, NetworkLogSnapshot> {

    override fun map(from: APMNetworkLog): NetworkLogSnapshot {
        return NetworkLogSnapshot(from.url, null, null, null, null, from.responseCode)
    }
}
