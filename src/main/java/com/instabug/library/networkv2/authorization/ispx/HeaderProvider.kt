package com.instabug.library.networkv2.authorization.ispx

/** The names and values a signed request's headers are built from. */
internal interface HeaderProvider {
    fun firstNativeValue(random: Int): String
    fun secondNativeValue(random: Int): String
    fun authorizationHeader(random: Int): String
    fun authorizationScheme(random: Int): String
    fun acceptCharsetHeader(random: Int): String
    fun separator(random: Int): String
    fun charset(): String
    fun contentTypeHeader(): String
}
