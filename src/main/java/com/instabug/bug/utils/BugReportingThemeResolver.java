/*
 * Picks the bug reporting style resource for a color theme. The CUSTOM_FONT feature flag decides
 * between the plain light and dark styles and their custom-font variants.
 */
package com.instabug.bug.utils;

import com.instabug.bug.R;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;

public abstract class BugReportingThemeResolver {

    private static int getCustomFontTheme(InstabugColorTheme theme) {
        // Any theme other than InstabugColorThemeLight gets the dark custom-font style.
        return theme == InstabugColorTheme.InstabugColorThemeLight ? R.style.InstabugBugReportingLight_CustomFont : R.style.InstabugBugReportingDark_CustomFont;
    }

    public static int resolveTheme(InstabugColorTheme theme) {
        final boolean isCustomFontEnabled = InstabugCore.isFeatureEnabled("CUSTOM_FONT");

        // The flag is checked on every call, so a change to the feature takes effect the next time
        // a theme is resolved.
        if (!isCustomFontEnabled)
            return theme == InstabugColorTheme.InstabugColorThemeLight ? R.style.InstabugBugReportingLight : R.style.InstabugBugReportingDark;
        else
            return getCustomFontTheme(theme);


    }
}
