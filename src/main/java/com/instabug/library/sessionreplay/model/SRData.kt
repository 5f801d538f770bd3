/*
 * Copies APM launch data, and network logs only when the session replay configuration enables
 * them, into a session metadata builder through customize.
 */
package com.instabug.library.sessionreplay.model

import com.instabug.library.sessionreplay.di.SessionReplayLocator

internal sealed class SRData {
    abstract fun customize(builder: SessionMetadata.Builder)

    class ApmSRMetadata(
        @SessionMetadata.LaunchType val launchType: String? = null,
        val launchDuration: Long? = null,
        val networkLogs: List<SessionMetadata.NetworkLog>? = null
    ) : SRData() {
        override fun customize(builder: SessionMetadata.Builder) {
            // Both launch fields are always overwritten, so a null here clears a value set earlier
            // on the builder.
            builder.launchType = launchType
            builder.launchDuration = launchDuration
            // When network logs are disabled, the builder keeps whatever networkLogs it already
            // had.
            if (SessionReplayLocator.sessionReplayConfigurations.isNetworkLogsEnabled()) {
                builder.networkLogs = networkLogs
            }
        }
    }
}
