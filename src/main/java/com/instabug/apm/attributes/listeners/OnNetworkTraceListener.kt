package com.instabug.apm.attributes.listeners

import com.instabug.apm.model.NetworkTrace

/** An app's listener that adds attributes to each captured network request when it ends. */
fun interface OnNetworkTraceListener {
    fun addAttributesOnFinish(networkTrace: NetworkTrace): Map<String, String>?
}
