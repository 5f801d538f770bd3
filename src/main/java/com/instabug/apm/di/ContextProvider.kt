/*
 * Passes through the context held by ServiceLocator, which may be null.
 */
package com.instabug.apm.di

import android.content.Context

internal class ContextProvider : Provider<Context?> {
    override fun invoke(): Context? = ServiceLocator.getContext()
}
