package com.instabug.library.model.v3Session

object IBGSessionMapper {
    /** The id that ties a session to the app across the backend's records: "<app token>-<session id>". */
    @JvmStatic
    fun getCompositeSessionId(session: IBGSession, appId: String): String = "$appId-${session.id}"
}
