/*
 * Holds a survey's localization state (whether it is localized, the list of locale codes and the
 * current locale) and copies it to and from a JSON object under the keys "localized", "locales"
 * and "current_locale". Reading replaces only the fields whose keys are present. Writing skips the
 * fields that are null.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseLocalization implements Serializable {
    private boolean isLocalized = false;
    private List<String> locales;
    private String currentLocale;

    public String getCurrentLocale() {
        return currentLocale;
    }

    public List<String> getLocales() {
        // When locales was never set, this returns an immutable empty list, so callers can iterate
        // without a null check, but adding to that result throws.
        return locales == null ? Collections.emptyList() : locales;
    }

    public boolean isLocalized() {
        return isLocalized;
    }

    public void localizationFromJson(JSONObject json) throws JSONException {
        // A missing "localized" key defaults to false, and optString gives a non-null default for
        // a missing "current_locale", so after parsing currentLocale is not null.
        setLocalized(json.optBoolean("localized", false));
        setCurrentLocale(json.optString("current_locale"));

        // The locale list is replaced only when the key exists, so JSON without "locales" keeps
        // any list set earlier.
        if (json.has("locales")) {
            final JSONArray jsonArray = json.getJSONArray("locales");
            setLocaleFromJson(jsonArray);
        }
    }

    public void localizationToJson(JSONObject json) throws JSONException {
        // A null target object is ignored instead of raising an exception.
        if (json == null) {
            return;
        }
        json.put("localized", isLocalized);
        if (locales != null) {
            json.put("locales", new JSONArray(locales));
        }
        if (currentLocale != null) {
            json.put("current_locale", currentLocale);
        }
    }

    public void setCurrentLocale(String currentLocale) {
        this.currentLocale = currentLocale;
    }

    public void setLocaleFromJson(final JSONArray jsonArray) throws JSONException {
        // Each call builds a fresh list that replaces the previous one rather than appending to
        // it, keeping the array's element order.
        final List<String> locales = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            locales.add(jsonArray.getString(i));
        }
        setLocales(locales);
    }

    public void setLocales(List<String> locales) {
        this.locales = locales;
    }

    public void setLocalized(boolean localized) {
        isLocalized = localized;
    }
}
