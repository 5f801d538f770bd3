/*
 * Supplies fixed header names, an authorization scheme, a separator and a charset, plus two values
 * from native functions. Every method ignores its random argument.
 */
package com.instabug.library.networkv2.authorization.ispx

internal class LSP : HeaderProvider {

    /**
     * runCatching hides a failure to load the library, so the failure appears only later, when
     * gQlh or Csqp is called.
     */
    init {
        runCatching {
            System.loadLibrary("ibg-native")
        }
    }

    external fun gQlh(): String

    external fun Csqp(): String

    override fun firstNativeValue(random: Int): String = gQlh()

    override fun authorizationHeader(random: Int): String = "Authorization"

    override fun authorizationScheme(random: Int): String = "amx "

    override fun secondNativeValue(random: Int): String = Csqp()

    override fun acceptCharsetHeader(random: Int): String = "Accept-Charset"

    override fun separator(random: Int): String = ":"

    override fun charset(): String = "UTF-8"

    override fun contentTypeHeader(): String = "Content-Type"
}
