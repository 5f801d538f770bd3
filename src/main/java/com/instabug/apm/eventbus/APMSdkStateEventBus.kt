/*
 * Declares one process-wide event bus whose events are Boolean values.
 */
package com.instabug.apm.eventbus

import com.instabug.library.core.eventbus.instabugeventbus.InstabugEventBus

internal object APMSdkStateEventBus : InstabugEventBus<Boolean>()
