/*
 * Integer mode codes read from the response's feature_flags block.
 */
package com.instabug.library.featuresflags.constants

@Retention(AnnotationRetention.RUNTIME)
annotation class FFMode {
    companion object {
        const val DISABLED = 0
        const val FF = 1
        const val EXPERIMENTS = 2
    }
}
