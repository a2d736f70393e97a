package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.utils.Const;

public final class SurveyResultsUtil {

    private SurveyResultsUtil() {
    }

    /** Whether a poll opened again shows its results rather than its question. */
    public static boolean showResults(Survey survey) {
        return survey.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING
                && survey.getShowOption() == Const.POLL_SHOW_OPTION.results;
    }
}
