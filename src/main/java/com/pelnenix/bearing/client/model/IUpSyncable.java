package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A model whose local changes are sent to the hub.
 */
public interface IUpSyncable {
    JSONObject getSyncable();

    void onSyncSuccess(Object response);

    String getTableName();
}
