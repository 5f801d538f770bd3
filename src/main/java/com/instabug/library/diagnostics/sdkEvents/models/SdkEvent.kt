/*
 * Pairs an event key with its count, and prints it with an "SDKEvent" label.
 */
package com.instabug.library.diagnostics.sdkEvents.models

internal data class SdkEvent(val key: String, val count: Int) {
    override fun toString(): String = "SDKEvent(key=$key, count=$count)"
}
