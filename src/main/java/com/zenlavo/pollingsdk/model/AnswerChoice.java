package com.zenlavo.pollingsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * A chosen choice as the survey server takes it: the choice id and the value given, if any.
 */
public class AnswerChoice {
    private UUID choiceId;
    private String value;

    public void setChoiceId(UUID choiceId) {
        this.choiceId = choiceId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("choiceId", choiceId.toString()).putOpt("value", value);
    }
}
