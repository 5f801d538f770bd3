/*
 * Keeps backend values and the last modal time in bugs preferences through property delegates. API
 * values live only in memory and start at zero or false. Effective gaps prefer a non-zero API
 * value, and the feature is enabled only when both the backend and API availability flags are
 * true.
 */
package com.instabug.bug.proactivereporting.configs

import com.instabug.bug.preferences.PrefSpecs
import com.instabug.bug.preferences.bugsPref

internal object ProactiveReportingConfigProviderImpl : ProactiveReportingConfigProvider {
    private var detectionGapApiValue: Long = 0

        private set

    private var modalsGapApiValue: Long = 0

        private set

    private var proactiveReportingApiAvailability: Boolean = false

        private set



    /**
     * These delegates must stay above the init block, which reads the delegated backend values
     * while the object is being initialized.
     */
    private val proactiveReportingBEAvailabilityDelegate = bugsPref(PrefSpecs.proactiveReportingAvailability)
    private val shouldDropLogsDelegate = bugsPref(PrefSpecs.shouldDropLogs)
    private val modalsGapBEValueDelegate = bugsPref(PrefSpecs.modalsGap)
    private val detectionGapBEValueDelegate = bugsPref(PrefSpecs.detectionGap)
    private val lastModalTimeDelegate = bugsPref(PrefSpecs.lastModalTime)

    override var proactiveReportingBEAvailability: Boolean by proactiveReportingBEAvailabilityDelegate

    override var shouldDropLogs: Boolean by shouldDropLogsDelegate

    override var modalsGapBEValue: Long by modalsGapBEValueDelegate

    override var detectionGapBEValue: Long by detectionGapBEValueDelegate

    override var lastModalTime: Long by lastModalTimeDelegate

    private var cachedDetectionGap: Long = 0
    private var cachedModalsGap: Long = 0

    init {
        cachedDetectionGap = detectionGapBEValue
        cachedModalsGap = modalsGapBEValue
    }

    // A non-zero value set through the API takes precedence over the backend value
    override val detectionGap: Long
        get() = detectionGapApiValue.takeIf { it != 0L } ?: detectionGapBEValue

    /**
     * This follows the same rule as detectionGap. With no API value (0) and a backend value of
     * 86400, it returns 86400; after setModalsGapApiValue(3600), it returns 3600.
     */
    override val modalsGap: Long
        get() = modalsGapApiValue.takeIf { it != 0L } ?: modalsGapBEValue

    /**
     * API availability starts false, so the feature stays off until
     * setProactiveReportingApiAvailability(true) is called, whatever the backend reports.
     */
    override fun isEnabled(): Boolean {
        return proactiveReportingBEAvailability && proactiveReportingApiAvailability
    }

    override fun setDetectionGapApiValue(detectionGap: Long) {
        this.detectionGapApiValue = detectionGap
    }

    /**
     * The value is in seconds. Passing 0 restores the backend value as the effective gap.
     */
    override fun setModalsGapApiValue(modalsGapSeconds: Long) {
        this.modalsGapApiValue = modalsGapSeconds
    }

    override fun setProactiveReportingApiAvailability(featureAvailability: Boolean) {
        this.proactiveReportingApiAvailability = featureAvailability
    }
}
