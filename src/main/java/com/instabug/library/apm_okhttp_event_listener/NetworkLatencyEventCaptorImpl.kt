/*
 * Records a timestamp for each OkHttp stage of a call into a 16-slot array and, when the call
 * finishes, copies a start time, an end time and a mapped latency-span string onto that call's
 * network log. callStart creates the array and starts the repository log only when network spans
 * are enabled. Every later stage writes into that array, so a call that was not started this way
 * records nothing. Each public callback hands its work to networkLogExecutor and reports any
 * Throwable as a non-fatal instead of rethrowing it. Reads and writes of a call's slots lock on
 * the Call object itself.
 */
package com.instabug.library.apm_okhttp_event_listener

import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.library.apm_network_log_repository.APMNetworkLogRepository
import com.instabug.library.apmokhttplogger.model.OkHttpAPMNetworkLog
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.map.Mapper
import java.util.WeakHashMap
import okhttp3.Call

/**
 * Slot indices used below: 0 holds the first start-like stage, 1–2 DNS, 3 and 6 connect start and
 * end, 4–5 secure connect, 7–8 request headers, 9–10 request body, 11–14 response headers and
 * body, and 15 a failure.
 */
internal class NetworkLatencyEventCaptorImpl(
    private val networkLogExecutor: (Runnable) -> Unit,
    private val networkLatencySpansMapper: Mapper<Array<EventTimeMetricCapture?>, String>,
    private val networkLogRepository: APMNetworkLogRepository
) : NetworkLatencyEventCaptor {

    /**
     * Keys are held weakly, so the entry for a call that never reaches end() goes away once the
     * Call is garbage collected; on the normal path end() removes the entry itself.
     */
    private val eventTimesMap: MutableMap<Call, Array<EventTimeMetricCapture?>> =
        WeakHashMap()

    private fun captureEventTimeMetric(
        call: Call,
        @EventName event: Int,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        // Overwrites the slot, but if the slot was already filled it first clears that slot and
        // every later one, so a repeated stage starts a fresh sequence. It returns null without
        // writing when the call has no array.
        synchronized(call) {
            val eventTimesArray = getEventTimesArray(call)
            return eventTimesArray?.also {
                clearRedirectDataIfPossible(event, call, it)
                it[event] = eventTimeMetric
            }
        }
    }

    /**
     * The first write wins: a slot that already holds a time is left alone, so repeated calls keep
     * the earliest timestamp.
     */
    private fun captureNonOverrideEventTimeMetric(
        call: Call,
        @EventName event: Int,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        synchronized(call) {
            val eventTimesArray = getEventTimesArray(call)
            return eventTimesArray?.also {
                if (it[event] == null)
                    it[event] = eventTimeMetric
            }
        }
    }

    private fun captureRequestFailedIfPossible(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        // Slot 15 is also written by onStageFailed, and going through the non-override path keeps
        // that earlier stage-failure time instead of replacing it with the call-level one.
        return captureNonOverrideEventTimeMetric(call, 15, eventTimeMetric)
    }

    private fun captureRequestStartedIfPossible(
        call: Call,
        eventTimeMetric: EventTimeMetricCapture
    ): Array<EventTimeMetricCapture?>? {
        // Called from dnsStart, connectStart, requestHeadersStart and requestBodyStart, so slot 0
        // holds whichever of those fires first. For example, it holds the requestHeadersStart time
        // when no DNS or connect events arrive for the call.
        return captureNonOverrideEventTimeMetric(call, 0, eventTimeMetric)
    }

    //to override old data when redirection happens
    private fun clearRedirectDataIfPossible(
        @EventName event: Int,
        call: Call,
        array: Array<EventTimeMetricCapture?>
    ) {
        synchronized(call) {
            // Example: slots 0–12 are filled and dnsStart fires again. Slot 1 is non-null, so
            // slots 1 through 15 are cleared and slot 1 is then rewritten, while slot 0 keeps its
            // original start time. The lock is re-entrant with the caller's lock on the same call.
            if (array[event] != null) {
                for (i in event..array.lastIndex) {
                    array[i] = null
                }
            }
        }
    }

    private fun collectCapturedData(
        log: OkHttpAPMNetworkLog,
        call: Call,
        array: Array<EventTimeMetricCapture?>
    ) {
        val startTime: Long?
        val startTimeNanos: Long
        val endTime: Long?
        val latencySpansJsonString: String?

        synchronized(call) {
            // When slot 0 is missing, both values fall back to 0, so the log gets a zero start
            // time rather than null.
            startTime = array[0]?.timeStampMicro ?: 0L
            startTimeNanos = array[0]?.nanoTime ?: 0L

            latencySpansJsonString = networkLatencySpansMapper.map(array)
            // The end time is the largest nanoTime across all slots, with empty slots counting as
            // 0. For example, nanoTimes 100, null, 250 and 180 give 250. Slot 15 is included, so a
            // failure time later than the last stage becomes the end.
            endTime = if (array.isNotEmpty()) {
                var result = array[0]?.nanoTime ?: 0L
                for (i in 1..array.lastIndex) {
                    val endTime = array[i]?.nanoTime ?: 0L
                    if (result < endTime)
                        result = endTime
                }
                result
            } else null
        }
        log.apply {
            this.startTime = startTime
            this.startTimeNanos = startTimeNanos
            this.endTimeNanos = endTime ?: 0L
            this.latencySpansJsonString = latencySpansJsonString
        }
    }

    /**
     * Replaces any array already mapped to this call, discarding its captured times.
     */
    private fun createEventTimesArray(call: Call) {
        // one slot per captured latency event
        val array = arrayOfNulls<EventTimeMetricCapture>(16)
        eventTimesMap[call] = array
    }

    /**
     * Returns the removed array, or null when callStart never created one; in that case the
     * repository log is not ended here either.
     */
    private fun end(call: Call): Array<EventTimeMetricCapture?>? {
        synchronized(call) {
            val array = eventTimesMap[call]
            if (array != null) {
                // The spans flag is checked again here. If it is turned off between start and end,
                // no data is copied onto the log, but the log is still ended and the array
                // dropped.
                if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) {
                    networkLogRepository.get(call)?.also { log ->
                        collectCapturedData(log, call, array)
                    }
                }
                networkLogRepository.end(call)
                return eventTimesMap.remove(call)
            }
        }
        return null
    }

    private fun getEventTimesArray(call: Call): Array<EventTimeMetricCapture?>? {
        return eventTimesMap[call]
    }

    /**
     * If spans are disabled at this point, no log or array exists for the call, and its later
     * callbacks find nothing to write.
     */
    override fun callStart(call: Call) = networkLogExecutor {
        try {
            if (ApmNetworkInterceptorHelper.isNetworkSpansEnabled()) {
                networkLogRepository.start(call)
                createEventTimesArray(call)
            }
        } catch (e: Throwable) {
            IBGDiagnostics.reportNonFatal(
                e, "Error occurred while capturing network latency spans: ${e.message}"
            )
        }
    }

    override fun callEnd(call: Call) = networkLogExecutor {
        try {
            end(call)
        } catch (e: Throwable) {
            IBGDiagnostics.reportNonFatal(
                e, "Error occurred while capturing network latency spans: ${e.message}"
            )
        }
    }

    override fun callFailed(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                // The failure time is recorded before end() so that it takes part in the end-time
                // maximum and the mapped spans.
                captureRequestFailedIfPossible(call, eventTimeMetric)
                end(call)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun onStageFailed(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            try {
                // Unlike callFailed, this overwrites slot 15 and leaves tracking open, so later
                // stages and the eventual callEnd still apply.
                captureEventTimeMetric(call, 15, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }
    }

    override fun dnsStart(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureRequestStartedIfPossible(call, eventTimeMetric)
                // Slot 0 is filled first, and a repeated dnsStart clears only slots 1 onward, so a
                // redirect never loses the start time.
                captureEventTimeMetric(call, 1, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun dnsEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) = networkLogExecutor {
        try {
            captureEventTimeMetric(call, 2, eventTimeMetric)
        } catch (e: Throwable) {
            IBGDiagnostics.reportNonFatal(
                e, "Error occurred while capturing network latency spans: ${e.message}"
            )
        }
    }

    override fun connectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 3, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun connectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                // Connect end sits in slot 6, after the secure connect slots 4 and 5, so the
                // clearing triggered by a repeated connectStart at slot 3 also wipes the earlier
                // secure connect times.
                captureEventTimeMetric(call, 6, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun secureConnectStart(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 4, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun secureConnectEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 5, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun requestHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 7, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun requestHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 8, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun requestBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureRequestStartedIfPossible(call, eventTimeMetric)
                captureEventTimeMetric(call, 9, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun requestBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) =
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 10, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }

    override fun responseHeadersStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 11, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }
    }

    override fun responseHeadersEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 12, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }
    }

    override fun responseBodyStart(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            try {
                captureEventTimeMetric(call, 13, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }
    }

    override fun responseBodyEnd(call: Call, eventTimeMetric: EventTimeMetricCapture) {
        networkLogExecutor {
            try {
                // Slot 14 sits just before the failure slot, so a repeated responseBodyEnd clears
                // slots 14 and 15 before rewriting 14, which drops any failure time recorded by
                // onStageFailed.
                captureEventTimeMetric(call, 14, eventTimeMetric)
            } catch (e: Throwable) {
                IBGDiagnostics.reportNonFatal(
                    e, "Error occurred while capturing network latency spans: ${e.message}"
                )
            }
        }
    }

}
