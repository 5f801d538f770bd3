package com.instabug.library.core.eventbus.instabugeventbus

import com.instabug.library.core.eventbus.eventpublisher.AbstractEventPublisher

/** An event bus of one event type. */
open class InstabugEventBus<T> : AbstractEventPublisher<T>()
