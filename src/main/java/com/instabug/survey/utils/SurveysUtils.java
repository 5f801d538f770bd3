/*
 * Decides whether a survey may show now: it must not be paused, its targeting conditions must
 * match this device, and its frequency rules must allow it. matchesTarget walks the audience,
 * custom-attribute and user-event conditions, gets each key's device value from valueOf and tests
 * it with holds. holds compares app versions part by part, other values as numbers, and falls back
 * to text when they don't parse.
 */
package com.instabug.survey.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.core.InstabugCore;
import com.instabug.survey.common.models.Condition;
import com.instabug.survey.common.models.Target;
import com.instabug.survey.models.Survey;
import com.instabug.survey.settings.SurveysSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Whether a survey's targeting and frequency let it show now. */
public final class SurveysUtils {

    /**
     * valueOf has its own switch over these same four keys, so the two must be changed together.
     */
    private static final List<String> KNOWN_CONDITIONS = Arrays.asList("app_version", "os_api_level", "country", "days_since_signup");

    private SurveysUtils() {
    }

    public static boolean isKnownTargetingCondition(String key) {
        return KNOWN_CONDITIONS.contains(key);
    }

    /** A survey shows when it isn't paused, its conditions hold and its frequency allows it now. */
    public static boolean shouldShow(Survey survey) {
        // Because of short-circuit order, the target and frequency checks run only for surveys
        // that aren't paused.
        return !survey.isPaused() && matchesTarget(survey.getTarget()) && new FrequencyProcessor().isFrequentSurvey(survey);
    }

    static boolean matchesTarget(Target target) {
        // With "or", one holding condition is enough; any other operator means every condition
        // must hold. Example: under "and" with A true and B false, the loop returns false at B.
        boolean any = "or".equalsIgnoreCase(target.getConditionsOperator());
        int count = 0;
        for (List<Condition> conditions : Arrays.asList(target.getTargetAudiences(), target.getCustomAttributes(), target.getUserEvents())) {
            for (Condition condition : conditions) {
                boolean holds = holds(condition, valueOf(condition.getKey()));
                if (any && holds) return true;
                if (!any && !holds) return false;
                count++;
            }
        }
        // This is reached only without an early return. Under "and", every condition held. Under
        // "or", none held, which still passes when there were no conditions at all.
        return !any || count == 0;
    }

    /** The device's value for a targeting key; null for keys it has no value for (custom attributes, events). */
    @Nullable
    private static String valueOf(String key) {
        Context context = Instabug.getApplicationContext();
        switch (key) {
            case "app_version":
                try {
                    return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            case "os_api_level":
                return String.valueOf(Build.VERSION.SDK_INT);
            case "country":
                return SurveysSettings.getCountryInfo();
            case "days_since_signup":
                long firstSeen = SurveysSettings.getFirstSeen();
                // A negative first-seen time means the value is unknown, so the condition fails.
                // Example: first seen 3.5 days ago gives "3", because toDays truncates.
                return firstSeen < 0 ? null : String.valueOf(TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstSeen));
            default:
                return null;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0" and "1.10" is greater than "1.9".
            // A part that isn't a number throws NumberFormatException, which holds catches.
            int c = Long.compare(i < x.length ? Long.parseLong(x[i].trim()) : 0, i < y.length ? Long.parseLong(y[i].trim()) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    static boolean holds(Condition condition, @Nullable String actual) {
        String expected = condition.getValue();
        if (actual == null || expected == null || condition.getOperator() == null) return false;
        int comparison;
        try {
            comparison = "app_version".equals(condition.getKey())
                    ? compareVersions(actual, expected)
                    : Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
        } catch (NumberFormatException e) {
            // When the values don't parse, they are compared as text ignoring case, so "equal" on
            // a country doesn't depend on letter case.
            comparison = actual.compareToIgnoreCase(expected);
        }
        switch (condition.getOperator()) {
            case "equal":
                return comparison == 0;
            case "not_equal":
                return comparison != 0;
            case "greater_than":
                return comparison > 0;
            case "less_than":
                return comparison < 0;
            case "contains":
                return actual.toLowerCase().contains(expected.toLowerCase());
            default:
                return false;
        }
    }
}
