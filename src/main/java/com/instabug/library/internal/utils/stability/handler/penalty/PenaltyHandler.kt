package com.instabug.library.internal.utils.stability.handler.penalty

/** What is done with an error an [com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler] caught. */
fun interface PenaltyHandler {
    fun handle(throwable: Throwable)
}
