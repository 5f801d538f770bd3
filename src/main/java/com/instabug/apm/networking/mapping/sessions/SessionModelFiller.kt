/*
 * Contract for populating a cached session model for a session id.
 */
package com.instabug.apm.networking.mapping.sessions

import com.instabug.apm.cache.model.SessionCacheModel

internal interface SessionModelFiller {
    fun fill(sessionId: String, sessionCacheModel: SessionCacheModel)
}
