/*
 * Decides whether a reopened poll goes straight to its results. showResults reads the survey's
 * show option, and for the auto option only it scans the response through answered.
 */
package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.model.SurveyInfo;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.utils.Const;

public final class SurveyResultsUtil {

    private SurveyResultsUtil() {
    }

    /** Whether a poll opened again shows its results: always (results) or once answered (auto). */
    public static boolean showResults(Survey survey, RSurvey<?, ? extends RAnswer> response) {
        Const.POLL_SHOW_OPTION option = survey.getShowOption();
        // Surveys that are not polls always give false. Since && binds tighter than ||, the
        // answered check applies only to the auto option.
        return survey.getSurveyTypeEnum() == SurveyInfo.surveyTypeEnum.POLLING
                && (option == Const.POLL_SHOW_OPTION.results || option == Const.POLL_SHOW_OPTION.auto && answered(response));
    }

    private static boolean answered(RSurvey<?, ? extends RAnswer> response) {
        for (RAnswer answer : response.getAnswers().values()) {
            for (RAnswerChoice choice : answer.getChoices().values()) {
                // Returns at the first selected choice in any answer, so an empty response, or one
                // whose choices are all unselected, gives false.
                if (choice.getState() == RAnswerChoice.ANSWER_STATE.SELECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
