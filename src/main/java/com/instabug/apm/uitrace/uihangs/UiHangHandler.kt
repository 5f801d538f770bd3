/*
 * Declares how per-trace UI hang measurement is started, stopped, read and cleared.
 */
package com.instabug.apm.uitrace.uihangs

import com.instabug.apm.cache.model.UiHangModel

interface UiHangHandler {

    fun start()

    fun stop()

    fun clearUiHangModel()

    val uiHangModel: UiHangModel?
}
