/*
 * Session record of the activities table, declaring its name, start and end dates, location,
 * capacity, parent, code, image and webcast columns. Typed getters cover some of them; the others
 * are read by column name, as SessionDetailMainSection does with parent_oid, code, image_url and
 * the webcast columns.
 */
package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A session (activity) of the event's schedule.
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("location_oid", String.class);
        map.put("location_name", String.class);
        map.put("capacity_type", String.class);
        map.put("parent_oid", String.class);
        map.put("code", String.class);
        map.put("image_url", String.class);
        map.put("webcast_url", String.class);
        map.put("webcast_code", String.class);
        map.put("webcast_title", String.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }

    public Date getStartDatetime() {
        // Dates are read through getAsEventDate, as FeedItem reads its published date.
        return getAsEventDate("start_datetime");
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public String getCapacityType() {
        return getAsString("capacity_type");
    }
}
