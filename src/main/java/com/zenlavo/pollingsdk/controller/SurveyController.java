package com.zenlavo.pollingsdk.controller;

import com.zenlavo.pollingsdk.biz.SDKLaunchContextData;
import com.zenlavo.pollingsdk.biz.SurveyStarted;
import com.zenlavo.pollingsdk.model.Question;

/**
 * The survey being answered on screen: its current question and the way back, its answers and their saving.
 */
public enum SurveyController {
    INSTANCE;

    private SurveyStarted started;
    private Question currentQuestion;

    public void start(SDKLaunchContextData data) {
        started = data.getSurveyStarted();
        currentQuestion = data.getCurrentQuestion();
    }

    public SurveyStarted getSurveyStarted() {
        return started;
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }
}
