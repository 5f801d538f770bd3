/*
 * Tracks UI trace wrappers in a map keyed by runtime trace id, created with a capacity of 5, and
 * drives each wrapper from start to end. A provided factory creates the wrappers, and the wrapper
 * handler starts and ends them. Their cache models are saved, ended or removed through a handler
 * provider that may return null. Ending removes a trace from the map. Failures while ending or
 * setting session ids are logged and reported as non-fatal.
 */
package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.Logger
import com.instabug.apm.uitrace.UiTraceWrapper
import com.instabug.apm.uitrace.handler.UiTraceHandler
import com.instabug.apm.uitrace.handler.UiTraceWrapperHandler
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.factory.ParameterizedFactory
import com.instabug.library.util.collections.LimitedLinkedHashmap

internal class UiTracesRepoImpl(
    private val handlerProvider: Provider<UiTraceHandler?>,
    private val uiTraceWrapperFactoryProvider: Provider<ParameterizedFactory<UiTraceWrapper, Long>?>,
    private val logger: Logger,
    private val uiTraceWrapperHandler: UiTraceWrapperHandler
) : UiTracesRepo {

    /**
     * key is the runtime traceId
     **/
    private val uiTracesMap by lazy {
        LimitedLinkedHashmap<String, UiTraceWrapper>(5)
    }

    override fun getOrCreateInitialUiTrace(runtimeTraceId: String, traceId: Long): UiTraceWrapper? {
        // Reuses the stored wrapper if there is one; otherwise create stores the new one, so later
        // calls return it.
        return uiTracesMap[runtimeTraceId] ?: create(runtimeTraceId, traceId)
    }

    override fun start(runtimeTraceId: String, initModel: UiTraceInitParams) {
        // Nothing happens when no wrapper results, such as for a blank runtime id or a null
        // factory.
        getOrCreateInitialUiTrace(runtimeTraceId, initModel.traceId)?.let {
            uiTraceWrapperHandler.start(it, initModel)
            handlerProvider.invoke()?.saveIfPossible(it.cacheModel)
        }
    }

    override fun end(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel? {
        val uiTraceWrapper = uiTracesMap[runtimeTraceId]
        // A missing trace is only logged, and the call then returns null.
        if (uiTraceWrapper == null) logger.logSDKProtected("uiTraceModel is null, can't update")
        return uiTraceWrapper?.let {
            try {
                endSingleTrace(it, params)
                // Removal follows a successful end only; if ending throws, the wrapper stays
                // mapped and null is returned.
                uiTracesMap.remove(runtimeTraceId)
                it.cacheModel
            } catch (throwable: Throwable) {
                reportAndLogError(throwable)
                null
            }
        }
    }

    override fun endAll(params: UiTraceEndParams) {
        try {
            // One throwing trace stops the loop and skips clear, so the remaining entries stay in
            // the map.
            uiTracesMap.forEach { (_, uiTraceWrapper) -> endSingleTrace(uiTraceWrapper, params) }
            uiTracesMap.clear()
        } catch (e: Throwable) {
            reportAndLogError(e)
        }
    }

    override fun clearAll() {
        // Unlike endAll, this cleans wrappers without ending them, then drops the cached models
        // too.
        uiTracesMap.forEach { (_, uiTraceWrapper) -> uiTraceWrapperHandler.clean(uiTraceWrapper) }
        uiTracesMap.clear()
        handlerProvider.invoke()?.removeAll()
    }

    override fun clearUiHangs() {
        uiTracesMap.values.asSequence()
            .map { it.uiHangsHandler }
            .forEach {
                // Each trace's hang handling is stopped before its model is cleared.
                it.stop()
                it.clearUiHangModel()
            }
        handlerProvider.invoke()?.removeUiHangs()
    }

    override fun setSessionIdAndSaveIfPossible(sessionId: String) {
        try {
            uiTracesMap.values.asSequence()
                .map { it.cacheModel }
                .filter { it.sessionId == null }
                .forEach {
                    it.sessionId = sessionId
                    handlerProvider.invoke()?.saveIfPossible(it)
                }
        } catch (t: Throwable) {
            reportAndLogError(t)
        }
    }

    override fun create(runtimeTraceId: String, traceId: Long): UiTraceWrapper? {
        // A blank id gives null without calling the provider. A null factory or created wrapper
        // also gives null and stores nothing.
        return uiTraceWrapperFactoryProvider.takeIf { runtimeTraceId.isNotBlank() }
            ?.invoke()
            ?.create(traceId)?.also {
                uiTracesMap[runtimeTraceId] = it
            }
    }

    private fun endSingleTrace(uiTraceWrapper: UiTraceWrapper, params: UiTraceEndParams) {
        uiTraceWrapperHandler.end(uiTraceWrapper, params)
        handlerProvider()?.end(uiTraceWrapper.cacheModel)
    }

    private fun reportAndLogError(throwable: Throwable) {
        // A null message is logged as an empty string.
        logger.logSDKError(throwable.message.orEmpty(), throwable)
        IBGDiagnostics.reportNonFatal(throwable, throwable.message)
    }
}
