/*
 * Groups the ANR incidents with the migrated sessions and timestamps that one migration produced.
 */
package com.instabug.bganr

import com.instabug.anr.model.Anr

data class MigrationResult(
    val incidents: List<Anr>,
    val migratedSessions: List<String>,
    val migratedTimeStamps: List<Long>,
)
