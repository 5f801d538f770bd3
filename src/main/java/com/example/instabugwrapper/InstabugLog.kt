/*
 * Forwards text unchanged to the SDK logger's e and i; @JvmStatic lets Java call them without
 * Companion.
 */
package com.example.instabugwrapper

class InstabugLog {
    companion object {
        @JvmStatic
        fun e(text: String) = com.instabug.library.logging.InstabugLog.e(text)

        @JvmStatic
        fun i(text: String) = com.instabug.library.logging.InstabugLog.i(text)
    }
}
