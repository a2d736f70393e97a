package com.zenlavo.pollingsdk.model;

import com.zenlavo.pollingsdk.sync.JSONHelper;

import org.json.JSONObject;

import java.util.UUID;

/**
 * One choice of a question; its type says what kind of value an answer to it holds.
 */
public class Choice {

    public enum choiceTypeEnum {TEXT, NUMBER, DATE, TIME, IMAGE_UPLOAD}

    private final JSONObject json;

    public Choice(JSONObject json) {
        this.json = json;
    }

    public UUID getId() {
        return UUID.fromString(json.optString("id"));
    }

    public String getLabel() {
        return json.optString("label");
    }

    public String getImage() {
        return json.optString("image", null);
    }

    public choiceTypeEnum getChoiceTypeEnum() {
        choiceTypeEnum type = JSONHelper.toEnum(choiceTypeEnum.class, json.optString("type"));
        return type == null ? choiceTypeEnum.TEXT : type;
    }
}
