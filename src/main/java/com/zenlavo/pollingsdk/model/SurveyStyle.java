package com.zenlavo.pollingsdk.model;

import android.graphics.Color;

import com.zenlavo.pollingsdk.sync.JSONHelper;

import org.json.JSONObject;

/**
 * The look a survey asks for: colours as "#RRGGBB" and a background image with how it is laid out.
 */
public class SurveyStyle {

    public enum backgroundImageStyleEnum {FILL, FIT, TILE}

    private final JSONObject json;

    public SurveyStyle(JSONObject json) {
        this.json = json;
    }

    public int getColor(String name, int fallback) {
        String value = json.optString(name, null);
        try {
            return value == null ? fallback : Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public String getBackgroundImage() {
        return json.optString("backgroundImage", null);
    }

    /** FILL unless the style says otherwise. */
    public backgroundImageStyleEnum getBackgroundImageStyleEnum() {
        backgroundImageStyleEnum layout = JSONHelper.toEnum(backgroundImageStyleEnum.class, json.optString("backgroundImageStyle"));
        return layout == null ? backgroundImageStyleEnum.FILL : layout;
    }
}
