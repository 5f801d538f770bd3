/*
 * Pairs the new app state with the previous one; either may be null.
 */
package com.instabug.apm.appStateDispacher

import com.instabug.library.core.eventbus.AppStateEvent

class CombinedAppStateEvents(
    val currentAppStateEvent: AppStateEvent?,
    val previousAppStateEvent: AppStateEvent?,
)
