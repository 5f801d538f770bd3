/*
 * Wraps ServiceLocator's database manager lookup so callers can take it as a Provider.
 */
package com.instabug.apm.di

import com.instabug.library.internal.storage.cache.db.DatabaseManager

internal class DatabaseProvider : Provider<DatabaseManager> {
    override fun invoke(): DatabaseManager = ServiceLocator.getDatabaseManager()
}
