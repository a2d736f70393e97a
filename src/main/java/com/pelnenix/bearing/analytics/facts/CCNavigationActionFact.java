package com.pelnenix.bearing.analytics.facts;

import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user went somewhere: what was tapped (its type and oid), on which screen, and from which
 * entity if any.
 */
public class CCNavigationActionFact implements CCAnalyticsExtentions.Fact {

    private final JSONObject attributes = new JSONObject();

    public CCNavigationActionFact(String targetType, String targetOid, String sourceView, String sourceTable,
                                  String sourceOid) {
        try {
            attributes.put("target_type", targetType).put("target_oid", targetOid).put("source_view", sourceView)
                    .putOpt("source_table", sourceTable).putOpt("source_oid", sourceOid);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String name() {
        return "navigation_action";
    }

    @Override
    public JSONObject attributes() {
        return attributes;
    }
}
