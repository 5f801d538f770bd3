/*
 * Decides from its frequency settings and history whether a survey may be shown again.
 */
package com.instabug.survey.utils;

import com.instabug.library.util.TimeUtils;
import com.instabug.survey.common.models.Frequency;
import com.instabug.survey.models.Survey;

import java.util.concurrent.TimeUnit;

public class FrequencyProcessor {

    FrequencyProcessor() {
    }

    boolean checkFrequencyValidity(Survey survey) {
        Frequency frequency = survey.getTarget().getFrequency();
        int type = frequency.getType();

        boolean shouldReshowAfterDismiss = survey.shouldReshowAfterDismiss();
        // type 1: valid only while the survey was never paused, answered, cancelled or last dismissed
        if (type == Frequency.SHOW_ONCE) {
            return shouldReshowAfterDismiss ||
                    (!survey.isPaused() && !survey.isAnswered() && !survey.isCancelled() && !survey.isLastEventDismiss());
        }

        // For the other types, a survey is valid if it may reshow after a dismiss, is set to show
        // every time, or is an interval type whose days since shownAt are at least the interval.
        int showingInterval = frequency.getShowingInterval();
        // shownAt is in seconds, so it is scaled to milliseconds first.
        int dayDiff = getDifferenceDays(survey.getShownAt() * 1000L, TimeUtils.currentTimeMillis());
        boolean checkInterval = frequency.getType() == Frequency.SHOW_EVERY_INTERVAL;
        return shouldReshowAfterDismiss || frequency.shouldShowEveryTime() || (checkInterval && dayDiff >= showingInterval);
    }

    /**
     * Conversion truncates toward zero. For example, 36 hours gives 129,600,000 ms, which is 1
     * day, so an interval of 2 is not yet reached. A d1 later than d2 gives a negative count.
     */
    int getDifferenceDays(long d1, long d2) {
        long diff = d2 - d1;
        return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
    }

    boolean isFrequentSurvey(Survey survey) {
        return checkFrequencyValidity(survey);
    }

}
