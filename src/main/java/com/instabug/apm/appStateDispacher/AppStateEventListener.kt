/*
 * Single-method callback receiving each new app state with its predecessor.
 */
package com.instabug.apm.appStateDispacher

fun interface AppStateEventListener {
    operator fun invoke(events: CombinedAppStateEvents)
}
