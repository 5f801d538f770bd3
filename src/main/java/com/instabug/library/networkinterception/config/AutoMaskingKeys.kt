package com.instabug.library.networkinterception.config

/** The keys whose values are masked in captured requests before the backend adds its own. */
object AutoMaskingKeys {

    /** Masked both in headers and in query parameters. */
    @JvmStatic
    fun commonKeys(): Set<String> = setOf(
        "authorization", "password", "passwd", "secret", "token", "access_token", "refresh_token",
        "api_key", "apikey", "client_secret", "session_id"
    )

    @JvmStatic
    fun defaultHeaderKeys(): Set<String> = setOf("cookie", "set-cookie", "proxy-authorization", "x-api-key")

    @JvmStatic
    fun defaultQueryKeys(): Set<String> = setOf("key", "sig", "signature")
}
