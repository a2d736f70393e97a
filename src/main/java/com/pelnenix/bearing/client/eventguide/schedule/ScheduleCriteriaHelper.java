package com.pelnenix.bearing.client.eventguide.schedule;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The query of a schedule list of an event: its list URI, selection, arguments and order. The
 * list's view has schedule_item_oid, name, start_datetime and end_datetime columns.
 */
public class ScheduleCriteriaHelper {
    private final Builder builder;
    private final List<String> conditions = new ArrayList<>();
    private final List<String> args = new ArrayList<>();

    private ScheduleCriteriaHelper(Builder builder) {
        this.builder = builder;
        if (builder.ignoreState != null) {
            // Leaves out items with an invitee (the logged-in user, when given) in that state.
            if (builder.loggedInUserIdent != null) {
                conditions.add("schedule_item_oid NOT IN (SELECT schedule_item_oid FROM schedule_item_invitees"
                        + " WHERE ident = ? AND state = ?)");
                args.add(builder.loggedInUserIdent);
            } else {
                conditions.add("schedule_item_oid NOT IN (SELECT schedule_item_oid FROM schedule_item_invitees"
                        + " WHERE state = ?)");
            }
            args.add(builder.ignoreState.getValue());
        }
        if (!TextUtils.isEmpty(builder.dateValue)) {
            // Stored times are in the event's zone, so their first ten characters are its local day.
            conditions.add("substr(start_datetime, 1, 10) = ?");
            args.add(builder.dateValue);
        }
        if (!TextUtils.isEmpty(builder.searchTerm)) {
            conditions.add("name LIKE ?");
            args.add("%" + builder.searchTerm + "%");
        }
        if (builder.scheduleFilter != null) {
            builder.scheduleFilter.appendCriteria(conditions, args);
        }
    }

    public Uri getListUri() {
        return EventContentProvider.buildListUri(builder.event, builder.listName).build();
    }

    /** The conditions joined by AND; "1" (all rows) when there are none. */
    public String getSelection() {
        return conditions.isEmpty() ? "1" : TextUtils.join(" AND ", conditions);
    }

    public String[] getSelectionArgs() {
        return args.toArray(new String[0]);
    }

    public String getSortOrder() {
        return "datetime(start_datetime) ASC, datetime(end_datetime) ASC";
    }

    public static class Builder {
        private Event event;
        private String listName;
        private ScheduleItemInvitee.State ignoreState;
        private String loggedInUserIdent;
        private String dateValue;
        private String searchTerm;
        private ScheduleFilter scheduleFilter;

        public Builder selectedEvent(Event event) {
            this.event = event;
            return this;
        }

        public Builder listName(String listName) {
            this.listName = listName;
            return this;
        }

        public Builder ignoreState(ScheduleItemInvitee.State state) {
            this.ignoreState = state;
            return this;
        }

        public Builder onlyLoggedInUser(String ident) {
            this.loggedInUserIdent = ident;
            return this;
        }

        /** The event's local day, "yyyy-MM-dd". */
        public Builder dateValue(String dateValue) {
            this.dateValue = dateValue;
            return this;
        }

        public Builder searchTerm(String searchTerm) {
            this.searchTerm = searchTerm;
            return this;
        }

        public Builder scheduleFilter(ScheduleFilter scheduleFilter) {
            this.scheduleFilter = scheduleFilter;
            return this;
        }

        public ScheduleCriteriaHelper build() {
            return new ScheduleCriteriaHelper(this);
        }
    }
}
