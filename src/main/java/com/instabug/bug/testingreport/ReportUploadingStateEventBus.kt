/*
 * Single shared publisher of Int events, built on AbstractEventPublisher.
 */
package com.instabug.bug.testingreport

import com.instabug.library.core.eventbus.eventpublisher.AbstractEventPublisher

internal object ReportUploadingStateEventBus : AbstractEventPublisher<Int>()
