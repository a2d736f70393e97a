package com.zenlavo.pollingsdk.init;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The surveys a host offers, e.g. those of one event: an id and the ids of its surveys as the survey
 * server last listed them.
 */
public class SurveyGroup {
    private final String id;
    private final List<Long> surveyIds = new ArrayList<Long>();

    public SurveyGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Iterable<Long> getSurveyIds() {
        return surveyIds;
    }

    /**
     * Takes the survey ids of the group's JSON ({"id":..,"surveys":[..]}); false when it does not parse.
     */
    public synchronized boolean setFromJSON(String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONArray ids = new JSONObject(json).getJSONArray("surveys");
            surveyIds.clear();
            for (int i = 0; i < ids.length(); i++) {
                surveyIds.add(ids.getLong(i));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
