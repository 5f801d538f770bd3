/*
 * Contract for a migrator that the plugin calls like a function, passing a Context and receiving a
 * MigrationResult.
 */
package com.instabug.bganr

import android.content.Context

internal interface IBackgroundAnrMigrator {
    operator fun invoke(ctx: Context): MigrationResult
}
