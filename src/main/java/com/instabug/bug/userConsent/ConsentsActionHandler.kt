/*
 * Contract for applying a bug's consent-driven actions to that bug.
 */
package com.instabug.bug.userConsent

import com.instabug.bug.model.Bug

internal interface ConsentsActionHandler {
    fun handle(bug: Bug)
}
