/*
 * Callback fired when a mandatory consent's checkbox changes state.
 */
package com.instabug.bug.view.reporting

internal fun interface OnMandatoryCheckStateChanged {
    fun invoke()
}
