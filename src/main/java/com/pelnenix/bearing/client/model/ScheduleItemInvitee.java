/*
 * Invitee row of the schedule_item_invitees table, linking an ident to a schedule item with an
 * answer state and an organizer flag; lookups find one row by ident and item oid.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * An attendee (by ident) invited to a schedule item, or its organizer.
 */
@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject {

    /** The invitee's answer; stored by its value (the lower-case name). */
    public enum State {
        PENDING,
        ACCEPTED,
        DECLINED;

        public String getValue() {
            // Lower-cased with Locale.US so the stored value is the same under any device locale:
            // ACCEPTED gives "accepted".
            return name().toLowerCase(Locale.US);
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("schedule_item_oid", String.class);
        map.put("ident", String.class);
        map.put("state", String.class);
        map.put("is_organizer", Boolean.class);
        return map;
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemOid) {
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", ident,
                scheduleItemOid);
    }
}
