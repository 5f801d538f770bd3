/*
 * Wraps the SDK's light and dark color themes; toNative maps each constant to the SDK constant of
 * the same name, with no reverse mapping.
 */
package com.example.instabugwrapper

enum class InstabugColorTheme {
    InstabugColorThemeLight,
    InstabugColorThemeDark;

    internal fun toNative(): com.instabug.library.InstabugColorTheme =
        when (this) {
            InstabugColorThemeLight -> com.instabug.library.InstabugColorTheme.InstabugColorThemeLight
            InstabugColorThemeDark -> com.instabug.library.InstabugColorTheme.InstabugColorThemeDark
        }
}
