/*
 * The outcome of a migration: either the migrated Termination incidents with their session ids, or
 * a plain failure.
 */
package com.instabug.terminations

import com.instabug.terminations.model.Termination

internal sealed class MigrationResult {
    class Migrated(
        val incidents: List<Termination>,
        val migratedSessions: List<String>,
    ) : MigrationResult()

    object Failed : MigrationResult()
}
