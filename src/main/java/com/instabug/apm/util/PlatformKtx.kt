package com.instabug.apm.util

import com.instabug.library.Instabug
import com.instabug.library.settings.SettingsManager

/** True when the app runs through a cross-platform wrapper (any platform but native Android). */
fun isCurrentPlatformCP(): Boolean =
    SettingsManager.getInstance().getEarlyCurrentPlatform(Instabug.getApplicationContext()) != SettingsManager.PLATFORM_ANDROID
