package com.zenlavo.pollingsdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * One respondent's set of answers to a survey, as the survey server takes it: the context the survey was
 * launched in and the host's metadata.
 */
public class AnswerSet {
    private String context;
    private Map<String, String> metaData;

    public void setContext(String context) {
        this.context = context;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().putOpt("context", context)
                .put("metaData", metaData == null ? new JSONObject() : new JSONObject(metaData));
    }
}
