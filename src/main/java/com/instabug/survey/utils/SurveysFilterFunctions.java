/*
 * Builds filters over survey targeting conditions.
 */
package com.instabug.survey.utils;

import com.instabug.library.util.filters.Filter;
import com.instabug.survey.common.models.Condition;

import java.util.ArrayList;

public abstract class SurveysFilterFunctions {

    /**
     * Each call returns a new filter that keeps only conditions whose key SurveysUtils recognizes.
     */
    public static Filter<ArrayList<Condition>> knownInstabugConditions() {
        return new Filter<ArrayList<Condition>>() {
            private boolean isKnownCondition(Condition condition) {
                return SurveysUtils.isKnownTargetingCondition(condition.getKey());
            }

            // Builds a new list in the input order and leaves the input unchanged. An empty input
            // gives an empty list, and a null one throws.
            public ArrayList<Condition> apply(ArrayList<Condition> conditions) {
                ArrayList<Condition> filtered = new ArrayList<>();
                for (Condition condition : conditions) {
                    if (isKnownCondition(condition)) {
                        filtered.add(condition);
                    }
                }
                return filtered;
            }
        };
    }
}
