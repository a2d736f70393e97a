package com.zenlavo.pollingsdk.model;

import com.zenlavo.pollingsdk.sync.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One question of a survey. The optional condition is a JavaScript expression for the logic engine:
 * the question shows only while it is true.
 */
public class Question {

    public enum QuestionTypeEnum {PICKLIST, CONSTANT_SUM, DATE_TIME, LONG_TEXT, SHORT_TEXT, PICKLIST_IMAGE, SLIDING_SCALE, RANK_ORDER}

    private final JSONObject json;
    private final List<Choice> choices = new ArrayList<Choice>();

    public Question(JSONObject json) {
        this.json = json;
        JSONArray items = json.optJSONArray("choices");
        for (int i = 0; items != null && i < items.length(); i++) {
            choices.add(new Choice(items.optJSONObject(i)));
        }
    }

    public UUID getId() {
        return UUID.fromString(json.optString("id"));
    }

    public QuestionTypeEnum getQuestionTypeEnum() {
        return JSONHelper.toEnum(QuestionTypeEnum.class, json.optString("type"));
    }

    public String getLabel() {
        return json.optString("label");
    }

    public String getHint() {
        return json.optString("hint", null);
    }

    public String getSection() {
        return json.optString("section", null);
    }

    public int getMinResponses() {
        return json.optInt("minResponses");
    }

    /** 0 means no limit. */
    public int getMaxResponses() {
        return json.optInt("maxResponses");
    }

    public String getImage() {
        return json.optString("image", null);
    }

    public String getCondition() {
        return json.optString("condition", null);
    }

    /** Range of a sliding scale, or the total a constant sum must reach in getMax. */
    public int getMin() {
        return json.optInt("min");
    }

    public int getMax() {
        return json.optInt("max");
    }

    public List<Choice> getChoices() {
        return choices;
    }
}
