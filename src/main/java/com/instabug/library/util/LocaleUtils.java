package com.instabug.library.util;

import android.content.Context;
import android.content.res.Configuration;

import com.instabug.library.core.InstabugCore;

import java.util.Locale;

public final class LocaleUtils {

    private LocaleUtils() {
    }

    /** The SDK's locale as language, with the country when it has one: "en", "pt-BR". */
    public static String getCurrentLocaleResolved(Context context) {
        Locale locale = InstabugCore.getLocale(context);
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + country;
    }

    /** The string resource as it reads in the given locale. */
    public static String getLocaleStringResource(Locale locale, int resourceId, Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration).getString(resourceId);
    }
}
