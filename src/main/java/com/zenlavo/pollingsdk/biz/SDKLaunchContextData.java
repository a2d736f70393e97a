/*
 * Carries one survey launch to the screens: the response instance key, the started survey with its
 * response and storage, and the question to show first. SurveyContext.launchReady passes it to
 * SurveyController.start, which takes only the started survey and the current question from it.
 */
package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

/**
 * A launched survey, ready for the survey screens.
 */
public class SDKLaunchContextData {
    private ResponseInstanceKey responseInstanceKey;
    private SurveyStarted surveyStarted;
    /**
     * Becomes the controller's current question, so it must be set before the launch reaches
     * start.
     */
    private Question currentQuestion;

    public ResponseInstanceKey getResponseInstanceKey() {
        return responseInstanceKey;
    }

    public void setResponseInstanceKey(ResponseInstanceKey responseInstanceKey) {
        this.responseInstanceKey = responseInstanceKey;
    }

    public SurveyStarted getSurveyStarted() {
        return surveyStarted;
    }

    public void setSurveyStarted(SurveyStarted surveyStarted) {
        this.surveyStarted = surveyStarted;
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public void setCurrentQuestion(Question currentQuestion) {
        this.currentQuestion = currentQuestion;
    }
}
