/*
 * Pairs a survey question with its RAnswer taken from the live response. Screens therefore read
 * and change the same answer object that the response holds and saves.
 */
package com.zenlavo.pollingsdk.controller;

import com.zenlavo.pollingsdk.model.Question;
import com.zenlavo.pollingsdk.rmodel.RAnswer;

/**
 * A question with its answer in the response being given.
 */
public class QuestionResponse {
    private final Question question;
    private final RAnswer rAnswer;

    public QuestionResponse(Question question, RAnswer rAnswer) {
        this.question = question;
        this.rAnswer = rAnswer;
    }

    public Question getQuestion() {
        return question;
    }

    public RAnswer getrAnswer() {
        return rAnswer;
    }
}
