/*
 * Operations for saving, ending and removing cached UI traces and their UI hangs.
 */
package com.instabug.apm.uitrace.handler

import com.instabug.apm.cache.model.UiTraceCacheModel

internal interface UiTraceHandler {
    fun saveIfPossible(uiTraceCacheModel: UiTraceCacheModel)
    fun end(cacheModel: UiTraceCacheModel)
    fun removeAll()
    fun removeUiHangs()
}
