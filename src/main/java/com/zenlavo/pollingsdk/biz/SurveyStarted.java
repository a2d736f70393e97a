package com.zenlavo.pollingsdk.biz;

import com.zenlavo.pollingsdk.biz.logicengines.RhinoJSLogicEngine;
import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.AppStorageManager;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.util.UUID;

/**
 * A survey being answered: the survey, its response and where the response is kept. Questions follow in
 * survey order, skipping those the logic engine hides for the answers so far.
 */
public class SurveyStarted {
    private final Survey survey;
    private final AppStorageManager storageManager;
    private final RSurvey<RAnswerSet, RAnswer> response;
    private final ResponseInstanceKey key;

    public SurveyStarted(Survey survey, AppStorageManager storageManager, RSurvey<RAnswerSet, RAnswer> response,
                         ResponseInstanceKey key) {
        this.survey = survey;
        this.storageManager = storageManager;
        this.response = response;
        this.key = key;
    }

    public Survey getSurvey() {
        return survey;
    }

    public AppStorageManager getStorageManager() {
        return storageManager;
    }

    public RSurvey<RAnswerSet, RAnswer> getResponse() {
        return response;
    }

    public ResponseInstanceKey getKey() {
        return key;
    }

    /** The first question that shows, or null when none does. */
    public Question getFirstQuestion() {
        return getNextQuestion(null);
    }

    /** The first question after this one (from the start for null) that shows, or null. */
    public Question getNextQuestion(UUID after) {
        boolean passed = after == null;
        for (Question question : survey.getQuestions()) {
            if (passed && RhinoJSLogicEngine.isVisible(question, response)) {
                return question;
            }
            passed |= question.getId().equals(after);
        }
        return null;
    }
}
