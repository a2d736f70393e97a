/*
 * Wraps a survey's JSON on top of SurveyInfo. Question objects are built once in the constructor,
 * while style and show option are read from the JSON on each call. getImagePaths gathers every
 * image path the survey refers to, for download and for the screens' decoding.
 */
package com.zenlavo.pollingsdk.model;

import com.zenlavo.pollingsdk.sync.JSONHelper;
import com.zenlavo.pollingsdk.utils.Const;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A downloaded survey: its questions in order, its style and, for a poll, when results show.
 */
public class Survey extends SurveyInfo {
    private final List<Question> questions = new ArrayList<Question>();

    public Survey(JSONObject json) {
        super(json);
        JSONArray items = json.optJSONArray("questions");
        // A missing "questions" array leaves the list empty.
        for (int i = 0; items != null && i < items.length(); i++) {
            questions.add(new Question(items.optJSONObject(i)));
        }
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Linear search by id. An unknown or null id gives null.
     */
    public Question getQuestion(UUID id) {
        for (Question question : questions) {
            if (question.getId().equals(id)) {
                return question;
            }
        }
        return null;
    }

    public SurveyStyle getStyle() {
        JSONObject style = json.optJSONObject("style");
        // Each call builds a new SurveyStyle over the same JSON.
        return style == null ? null : new SurveyStyle(style);
    }

    public Const.POLL_SHOW_OPTION getShowOption() {
        return JSONHelper.toEnum(Const.POLL_SHOW_OPTION.class, json.optString("pollShowOption"));
    }

    /** Relative paths of the images the survey shows (background, question headers, choices). */
    public List<String> getImagePaths() {
        // Order is the background, then each question's image followed by its choices' images. A
        // path repeats when several items share an image.
        List<String> paths = new ArrayList<String>();
        SurveyStyle style = getStyle();
        if (style != null && style.getBackgroundImage() != null) {
            paths.add(style.getBackgroundImage());
        }
        for (Question question : questions) {
            if (question.getImage() != null) {
                paths.add(question.getImage());
            }
            for (Choice choice : question.getChoices()) {
                if (choice.getImage() != null) {
                    paths.add(choice.getImage());
                }
            }
        }
        return paths;
    }
}
