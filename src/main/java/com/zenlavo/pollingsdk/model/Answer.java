/*
 * Server form of one question's answer. toJSON writes {"answerChoices":[...]} with each
 * AnswerChoice's JSON in list order.
 */
package com.zenlavo.pollingsdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * An answer to one question as the survey server takes it.
 */
public class Answer {
    private List<AnswerChoice> answerChoices;

    public void setAnswerChoices(List<AnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray choices = new JSONArray();
        // setAnswerChoices must run before toJSON, because the list is read directly.
        for (AnswerChoice choice : answerChoices) {
            choices.put(choice.toJSON());
        }
        return new JSONObject().put("answerChoices", choices);
    }
}
