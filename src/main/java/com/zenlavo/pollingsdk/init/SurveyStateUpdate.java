package com.zenlavo.pollingsdk.init;

/**
 * Tells the host whether a survey can be launched.
 */
public interface SurveyStateUpdate {

    enum SurveyStateEnum {READY, NOT_ACTIVE, NOT_AVAILABLE}

    void onSurveyStateUpdate(Long surveyId, SurveyStateEnum state);
}
