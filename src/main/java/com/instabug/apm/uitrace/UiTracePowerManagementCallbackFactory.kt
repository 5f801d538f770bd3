/*
 * Builds one UiTracePowerManagementCallback per UiTraceCacheModel, so battery and power-save
 * updates write into the model passed to create.
 */
package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.library.factory.ParameterizedFactory

internal class UiTracePowerManagementCallbackFactory : ParameterizedFactory<UiTracePowerManagementCallback, UiTraceCacheModel> {
    override fun create(type: UiTraceCacheModel): UiTracePowerManagementCallback {
        return UiTracePowerManagementCallback(type)
    }
}
