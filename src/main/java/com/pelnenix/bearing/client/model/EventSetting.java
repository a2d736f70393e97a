package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * A named setting that comes with the event's content, such as "hashtags".
 */
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("value", String.class);
        return map;
    }

    /** The value of the selected event's setting, or null. */
    public static String settingValueForName(String name) {
        EventSetting setting = findFirstByField(EventSetting.class, "name", name);
        return setting != null ? setting.getAsString("value") : null;
    }
}
