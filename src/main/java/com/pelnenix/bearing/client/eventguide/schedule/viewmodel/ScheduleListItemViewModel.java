package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.database.Cursor;

/**
 * One row of the schedule list: a session and whether it is in the user's schedule. A reservation
 * still waiting for the hub's answer shows as processing.
 */
public class ScheduleListItemViewModel {
    public String activityOid;
    public String name;
    public String startDatetime;
    public boolean isScheduled;
    public boolean isProcessingUserAction;
    public boolean isReservationPending;
    public String sessionState;

    /** Reads the current row of the "activity-tracks" list. */
    public static ScheduleListItemViewModel buildScheduleListItemViewModel(Cursor cursor) {
        ScheduleListItemViewModel vm = new ScheduleListItemViewModel();
        vm.activityOid = cursor.getString(cursor.getColumnIndexOrThrow("activity_oid"));
        vm.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        vm.startDatetime = cursor.getString(cursor.getColumnIndexOrThrow("start_datetime"));
        String status = cursor.getString(cursor.getColumnIndexOrThrow("registration_status"));
        vm.isReservationPending = status != null && status.startsWith("pending_");
        vm.isProcessingUserAction = vm.isReservationPending;
        vm.isScheduled = !cursor.isNull(cursor.getColumnIndexOrThrow("schedule_item_id"))
                && !"pending_registration".equals(status);
        return vm;
    }
}
