/*
 * Holds immutable proactive reporting settings (an enabled flag, a delay after detection and a gap
 * between modals), created only through the nested Builder.
 */
package com.instabug.bug

class ProactiveReportingConfigs private constructor(
    val isEnabled: Boolean,
    val detectionGap: Long,
    val modalsGap: Long,
) {

    /**
     * Unset values default to disabled and zero gaps. Each setter returns the builder for
     * chaining, and build can be called more than once.
     */
    class Builder {
        private var enabled = false
        private var detectionGap: Long = 0
        private var modalsGap: Long = 0

        fun isEnabled(enabled: Boolean): Builder {
            this.enabled = enabled
            return this
        }

        fun setModalDelayAfterDetection(detectionGap: Long): Builder {
            this.detectionGap = detectionGap
            return this
        }

        fun setGapBetweenModals(modalsGap: Long): Builder {
            this.modalsGap = modalsGap
            return this
        }

        fun build(): ProactiveReportingConfigs {
            return ProactiveReportingConfigs(enabled, detectionGap, modalsGap)
        }

    }
}
