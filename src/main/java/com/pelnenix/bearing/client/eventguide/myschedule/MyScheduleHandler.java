package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * The user's actions on the items of the schedule.
 */
public class MyScheduleHandler {

    /** Sessions take check-ins, once each: CHECKED_IN after the user's check-in, else CHECK_IN. */
    public AvailableAction getNextAvailableCheckinUserAction(String tableName, String oid) {
        if (!"activities".equals(tableName)) {
            return AvailableAction.NO_AVAILABLE_ACTION;
        }
        CompassItem checkin = SyncObject.findFirstByCriteria(CompassItem.class,
                "entity_table_name = ? AND entity_record_oid = ? AND share_type = ?",
                tableName, oid, CompassItem.ShareType.CHECKIN.name());
        return checkin != null ? AvailableAction.CHECKED_IN : AvailableAction.CHECK_IN;
    }
}
