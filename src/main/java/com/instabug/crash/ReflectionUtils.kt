package com.instabug.crash

import com.instabug.library.core.plugin.Plugin

internal fun loadNDKPlugin(): Plugin {
    val ret = Class
        .forName("com.instabug.ndkcrash.NDKCrashPlugin")
        .getConstructor()
        .newInstance() as Plugin
    return ret
}
