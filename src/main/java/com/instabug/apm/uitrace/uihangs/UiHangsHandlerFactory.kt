/*
 * Exposes the UiHangHandler from UiTracesServiceLocator through the library's generic Factory
 * interface.
 */
package com.instabug.apm.uitrace.uihangs

import com.instabug.apm.uitrace.di.UiTracesServiceLocator
import com.instabug.library.factory.Factory

class UiHangsHandlerFactory : Factory<UiHangHandler> {
    override fun create(): UiHangHandler {
        return UiTracesServiceLocator.getUiHangHandler()
    }
}
