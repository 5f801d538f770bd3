package com.instabug.commons.diagnostics.event

/** An SDK diagnostics event: logged under [key] [count] times when its predicate holds. */
interface DiagnosticEvent {
    val key: String
    val count: Int
    fun reportingPredicate(): Boolean
}

/** An incident's calibration event, e.g. "crash_captured", or the OS exit reason of a past run. */
class CalibrationDiagnosticEvent(
    private val incidentType: IncidentType,
    private val action: String,
) : DiagnosticEvent {
    /** The OS exit reason ([android.app.ApplicationExitInfo] REASON_*) of a past run. */
    constructor(exitReason: Int) : this(ExitReasonType, "os_exit_reason_$exitReason")

    interface IncidentType {
        val diagnosticsName: String
        val reportingPredicate: () -> Boolean
    }

    private object ExitReasonType : IncidentType {
        override val diagnosticsName = "process"
        override val reportingPredicate = { true }
    }

    override val key: String get() = "${incidentType.diagnosticsName}_$action"
    override val count: Int = 1
    override fun reportingPredicate() = incidentType.reportingPredicate()
    override fun toString() = "CalibrationDiagnosticEvent($key)"
}
