/*
 * Declares the app-flow entry points: start and end named flows and set attributes, each carrying
 * its captured time, plus hooks for feature state changes, new app launches and startup.
 */
package com.instabug.apm.appflow.manager

import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.model.TimeCaptureBoundModel

internal interface AppFlowManager {
    fun startFlow(name: TimeCaptureBoundModel<String>)
    fun endFlow(name: TimeCaptureBoundModel<String>)
    fun onStateChanged()
    fun onNewAppLaunch()
    fun start()

    fun setAttribute(attribute: TimeCaptureBoundModel<AppFlowAttribute>)
}
