/*
 * Defines a migration step that callers run as a function and that yields a MigrationResult.
 */
package com.instabug.terminations

internal interface TerminationMigrator {

    /**
     * Being an operator, an instance can be called directly as migrator().
     */
    operator fun invoke(): MigrationResult
}
