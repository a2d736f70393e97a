package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model whose JSON keys differ from its columns, or which fills more values once deserialized.
 */
public interface AggregateMappable {
    /**
     * Pairs of {JSON key, column} used when reading the aggregate under jsonKey.
     */
    String[][] getMappingFrom(String jsonKey);

    void appendExtraDeserializedValues(JSONObject jsonObj, String jsonKey);
}
