/*
 * Answers whether an item passes; contravariant, so Validator<Any> fits Validator<String>.
 */
package com.instabug.apm.sanitization

fun interface Validator<in T> {
    fun isValid(item: T): Boolean
}
