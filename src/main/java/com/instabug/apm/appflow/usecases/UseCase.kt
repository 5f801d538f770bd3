/*
 * A single-method function type called with plain call syntax, as useCase(param).
 */
package com.instabug.apm.appflow.usecases

fun interface UseCase<in P, out R> {
    operator fun invoke(param: P): R
}
