package com.pelnenix.bearing.client.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Which model class holds the rows of a table.
 */
public final class EntityMetadata {
    private static final Map<String, Class<? extends SyncObject>> MODELS = new HashMap<>();

    static {
        for (Class<? extends SyncObject> model : new Class[]{AppSetting.class, Attendee.class, CompassItem.class,
                Event.class, EventSetting.class, Location.class, ScheduleItem.class, ScheduleItemInvitee.class,
                Session.class, User.class, UserGroup.class, UserProfile.class,
                com.pelnenix.bearing.client.model.Map.class, MapSetting.class}) {
            MODELS.put(SyncObject.tableNameOf(model), model);
        }
    }

    private EntityMetadata() {
    }

    /** The model of a table, or null for an unknown table. */
    public static Class<? extends SyncObject> modelClassForTableName(String tableName) {
        return MODELS.get(tableName);
    }
}
