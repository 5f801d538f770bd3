/*
 * Holds session-level replay metadata, which can only be created through its Builder. Callers such
 * as SRData customizers set the Builder's public vars, and build then copies them into read-only
 * fields. linkedToReview is the only field that stays mutable after construction.
 */
package com.instabug.library.sessionreplay.model

internal class SessionMetadata private constructor(builder: Builder) {
    val device: String = builder.device
    val os: String = builder.os
    val appVersion: String = builder.appVersion
    val sessionDurationInSeconds: Long = builder.sessionDurationInSeconds
    val networkLogs: List<NetworkLog>? = builder.networkLogs
    var linkedToReview: Boolean = builder.linkedToReview
    @LaunchType val launchType: String? = builder.launchType
    val launchDuration: Long? = builder.launchDuration

    /**
     * Summary of one network request; url may be null.
     */
    internal data class NetworkLog(
        val url: String?,
        val duration: Long,
        val statusCode: Int
    )

    internal class Builder(
        var device: String,
        var os: String,
        var appVersion: String,
        var sessionDurationInSeconds: Long,
        var linkedToReview: Boolean,
        @LaunchType var launchType: String? = null,
        var launchDuration: Long? = null,
        var networkLogs: List<NetworkLog>? = null
    ) {
        /**
         * Later changes to the builder's vars do not affect a built instance, though the
         * networkLogs list is shared by reference.
         */
        fun build(): SessionMetadata = SessionMetadata(this)
    }

    @Target(
        AnnotationTarget.PROPERTY,
        AnnotationTarget.VALUE_PARAMETER,
        AnnotationTarget.TYPE,
        AnnotationTarget.LOCAL_VARIABLE
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class LaunchType {
        companion object {
            const val COLD = "Cold"
            const val WARM = "Warm"
            const val HOT = "Hot"
        }
    }
}
