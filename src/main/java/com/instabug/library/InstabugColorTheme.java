/*
 * The two colour themes, light and dark, that the SDK reports back to its screens through its
 * settings.
 */
package com.instabug.library;

public enum InstabugColorTheme {
    InstabugColorThemeLight, InstabugColorThemeDark
}
