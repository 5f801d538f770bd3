/*
 * Wraps session ids as either an Int list or a String list under one sealed type.
 */
package com.instabug.library.sessionV3.model

sealed class SessionIdsHolder(val sessionIds: List<*>) {

    class SessionIdsPrimary(sessionIds: List<Int>) : SessionIdsHolder(sessionIds)

    class SessionIdsSecondary(sessionIds: List<String>) : SessionIdsHolder(sessionIds)
}
