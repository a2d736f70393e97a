package com.zenlavo.pollingsdk.model;

import com.zenlavo.pollingsdk.sync.JSONHelper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * What the survey server tells of a survey: its ids, type and status. Values stay in the server's JSON.
 */
public class SurveyInfo {

    public enum surveyTypeEnum {SIMPLE, POLLING}

    public enum statusEnum {ACTIVATED, DRAFT, CLOSED}

    protected final JSONObject json;

    public SurveyInfo(JSONObject json) {
        this.json = json;
    }

    public UUID getId() {
        return UUID.fromString(json.optString("id"));
    }

    public Long getSurveyId() {
        return json.optLong("surveyId");
    }

    public surveyTypeEnum getSurveyTypeEnum() {
        return JSONHelper.toEnum(surveyTypeEnum.class, json.optString("type"));
    }

    public statusEnum getStatusEnum() {
        return JSONHelper.toEnum(statusEnum.class, json.optString("status"));
    }
}
