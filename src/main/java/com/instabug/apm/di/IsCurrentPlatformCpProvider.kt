/*
 * Returns isCurrentPlatformCP freshly on each invocation, as a Provider.
 */
package com.instabug.apm.di

import com.instabug.apm.util.isCurrentPlatformCP

internal class IsCurrentPlatformCpProvider : Provider<Boolean> {
    override fun invoke(): Boolean = isCurrentPlatformCP()
}
