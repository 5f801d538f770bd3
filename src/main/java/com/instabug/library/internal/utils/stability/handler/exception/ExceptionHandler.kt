package com.instabug.library.internal.utils.stability.handler.exception

import com.instabug.library.internal.utils.stability.handler.penalty.PenaltyHandler

/** Runs work that must not crash the app: an error is handed to the penalty instead of thrown. */
class ExceptionHandler {

    private var penalty: PenaltyHandler? = null

    fun withPenalty(penalty: PenaltyHandler): ExceptionHandler = apply { this.penalty = penalty }

    fun execute(block: Runnable) {
        executeAndGet({ block.run() }, Unit)
    }

    /** The block's result, or [fallback] when it throws. */
    fun <T> executeAndGet(block: () -> T, fallback: T): T = try {
        block()
    } catch (throwable: Throwable) {
        penalty?.handle(throwable)
        fallback
    }
}
