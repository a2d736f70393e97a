package com.pelnenix.bearing.analytics.facts;

import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user did something to something (e.g. "create" a "comment" on a "post" from its "detail"
 * screen): the verb, what was acted on and where, with the oid of the result and of its source.
 */
public class CCUserActionFact implements CCAnalyticsExtentions.Fact {

    private final JSONObject attributes = new JSONObject();

    public CCUserActionFact(String action, String targetType, String sourceType, String sourceView, String targetOid,
                            String sourceTable, String sourceOid) {
        try {
            attributes.put("action", action).put("target_type", targetType).put("source_type", sourceType)
                    .put("source_view", sourceView).putOpt("target_oid", targetOid).putOpt("source_table", sourceTable)
                    .putOpt("source_oid", sourceOid);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String name() {
        return "user_action";
    }

    @Override
    public JSONObject attributes() {
        return attributes;
    }
}
