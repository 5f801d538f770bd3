/*
 * Loads the NDK crash plugin by class name through reflection.
 */
package com.instabug.crash

import com.instabug.library.core.plugin.Plugin

internal fun loadNDKPlugin(): Plugin =
    Class
        .forName("com.instabug.ndkcrash.NDKCrashPlugin")
        .getConstructor()
        .newInstance() as Plugin
