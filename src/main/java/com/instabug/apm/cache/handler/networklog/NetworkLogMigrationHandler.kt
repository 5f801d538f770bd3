package com.instabug.apm.cache.handler.networklog

import com.instabug.library.model.common.Session

/** Moves network logs captured outside any APM session into one. */
interface NetworkLogMigrationHandler {
    fun migrate(session: Session, lastSessionFromDisk: Session?)
}
