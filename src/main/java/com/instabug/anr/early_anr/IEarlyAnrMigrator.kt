/*
 * A migrator is called like a function with a context and already-migrated exit timestamps.
 */
package com.instabug.anr.early_anr

import android.content.Context

interface IEarlyAnrMigrator {
    operator fun invoke(ctx: Context, migratedAnrsTimestamps: List<Long>)
}
