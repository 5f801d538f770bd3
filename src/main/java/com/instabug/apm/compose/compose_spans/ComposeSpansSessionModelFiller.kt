/*
 * Fills a session cache model with the Compose spans stored for that session, fetched by session
 * id through the handler and assigned as composeSpans.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.cache.model.SessionCacheModel
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.networking.mapping.sessions.SessionModelFiller

internal class ComposeSpansSessionModelFiller(
    private val composeSpansHandler: ComposeSpansHandler
) : SessionModelFiller {

    override fun fill(sessionId: String, sessionCacheModel: SessionCacheModel) {
        sessionCacheModel.composeSpans = composeSpansHandler.getForSession(sessionId)
    }
}
