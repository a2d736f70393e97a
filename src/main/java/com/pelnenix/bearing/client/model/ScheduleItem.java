/*
 * Represents one entry in the user's schedule as a synced record whose columns are held by the
 * SyncObject base and read and written through the property names declared here. An entry can
 * point at an activity through entity_table_name and entity_record_oid, and several methods copy
 * the activity's name, times and location into it. Deserialization from server JSON renames two
 * keys, fills in missing activity data from the local Session and marks the row added. Up-sync
 * sends a pruned JSON copy and, on success, takes back the server's note and oid. Invitee and
 * organizer checks run counts on AsyncTask background threads and report through callbacks,
 * caching positive answers in instance fields.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in schedule_items, but getTableName reports the linked entity table instead whenever
 * entity_table_name is set.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements IRemindable, AggregateMappable, IUpSyncable {
    public final static String TAG = ScheduleItem.class.getSimpleName();

    /**
     * Each pair maps a JSON key to a column: activity_oid becomes entity_record_oid and
     * activity_name becomes name. getMappingFrom returns this same table for every jsonKey.
     */
    private static String[][] jsonToColumnMap = {{"activity_oid", "entity_record_oid"}, {"activity_name", "name"}};

    public interface InviteeCountCallback {
        void onCallback(int count);
    }

    /**
     * Shared by hasInvitees and hasOrganizer; fromCache is true when the answer came from the
     * cached field and no query ran.
     */
    public interface HasInviteesCallback {
        void onCallback(boolean hasInvitees, boolean fromCache);
    }

    /**
     * Type of the value that DateUtility.getTimeInterval returns for the start time in
     * getStartTimeInterval.
     */
    public enum TimeInterval {INTERVAL_00, INTERVAL_15, INTERVAL_30, INTERVAL_45}

    public interface GetSelfScheduleItemInviteeCallback {
        void onCallback(ScheduleItemInvitee scheduleItemInvitee);
    }

    /**
     * Cached results of hasInvitees and hasOrganizer. A field only becomes true after a count
     * query finds at least one row, and then later calls stop querying.
     */
    private boolean hasInvitees;
    private boolean hasOrganizer;
    /**
     * Written from the background thread in getSelfScheduleItemInvitee and returned to the caller
     * on the next call; only a successful lookup changes it, so a later miss leaves the old
     * invitee in place.
     */
    private ScheduleItemInvitee cachedSelfInvitee;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Extends the base class's columns with this type's columns. A new map is built on every
        // call, including each call to propertyNames and propertyType, and LinkedHashMap keeps the
        // columns in the order they are put.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("latitude", String.class);
        map.put("location", String.class);
        map.put("longitude", String.class);
        map.put("note", String.class);
        map.put("is_user_updated", Boolean.class);
        map.put("is_all_day", Boolean.class);
        map.put("status", String.class);
        map.put("available_actions", List.class);
        map.put("appointment_type", String.class);
        map.put("registration_status", String.class);
        map.put("registration_status_url", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public Date getStartDatetime() {
        // Both date columns go through the event-date accessors instead of the plain put/getAs
        // calls that the string columns use.
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    public String getNote() {
        return getAsString("note");
    }

    public String getLongitude() {
        return getAsString("longitude");
    }

    public String getLocation() {
        return getAsString("location");
    }

    public String getLatitude() {
        return getAsString("latitude");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getName() {
        return getAsString("name");
    }

    public void setNote(String note) {
        this.put("note", note);
    }

    public void setLongitude(String longitude) {
        this.put("longitude", longitude);
    }

    public void setLocation(String location) {
        this.put("location", location);
    }

    public void setLatitude(String latitude) {
        this.put("latitude", latitude);
    }

    public void setName(String name) {
        this.put("name", name);
    }

    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);
    }

    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }

    public Boolean getIsUserUpdated() {
        return getAsBoolean("is_user_updated");
    }

    public void setIsUserUpdated(Boolean isUserUpdated) {
        this.put("is_user_updated", isUserUpdated);
    }

    public void setIsAllDay(Boolean isAllDay) {
        this.put("is_all_day", isAllDay);
    }

    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        // Stores the enum's name, so setStatus(Status.added) saves the string "added" and
        // getStatus returns it.
        this.put("status", status.name());
    }

    public void setStatus(String status) {
        this.put("status", status);
    }

    public TimeInterval getStartTimeInterval() {
        Date startDate = getStartDatetime();
        // Calendar.getInstance uses the device's default time zone, not the event time zone used
        // by the date accessors.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        return DateUtility.getTimeInterval(calendar);
    }

    public List<String> getAvailableActions() {
        return getAsList("available_actions");
    }

    public void setAvailableActions(List<String> availableActions) {
        this.put("available_actions", availableActions);
    }

    /**
     * Returns true if this schedule item has a value for the specified action, otherwise false.
     */
    private boolean availableActionsContains(String actionName) {
        // Plain membership test on the stored list, so the match is exact and case-sensitive.
        return getAvailableActions().contains(actionName);
    }

    public boolean isEditable() {
        return availableActionsContains("edit");
    }

    public boolean isMandatory() {
        // True when the user is offered neither accept nor decline. For example, actions ["edit"]
        // give mandatory true and editable true, while ["accept", "decline"] give false.
        return !availableActionsContains("accept")
                && !availableActionsContains("decline");
    }

    public String getAppointmentType() {
        return getAsString("appointment_type");
    }

    public void setAppointmentType(String appointmentType) {
        this.put("appointment_type", appointmentType);
    }

    public String getRegistrationStatus() {
        return getAsString("registration_status");
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.put("registration_status", registrationStatus);
    }

    public String getRegistrationStatusUrl() {
        return getAsString("registration_status_url");
    }

    public void setRegistrationStatusUrl(String registrationStatusUrl) {
        this.put("registration_status_url", registrationStatusUrl);
    }

    @Override
    public String toString() {
        return "oid=" + getOid() + " activity_name=" + getName() + " startDate=" + getStartDatetime();
    }

    // AggregateMappable:
    @Override
    public String[][] getMappingFrom(String jsonKey) {
        // The jsonKey argument is ignored; see jsonToColumnMap.
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObj, String jsonKey) {
        // Runs after the JSON values are mapped. An item with an entity_record_oid is treated as
        // an activity link and tagged with the "activities" table.
        if (!TextUtils.isEmpty(getEntityRecordOid())) {
            this.setEntityTableName("activities");
            // The Session is looked up only if name, start or end is missing, and then all three
            // are overwritten. If no Session is found, only the name is set to an empty string and
            // the dates stay as they were.
            if (TextUtils.isEmpty(getName()) || getStartDatetime() == null || getEndDatetime() == null) {
                Session session  = SyncObject.findFirstByOid(Session.class, getEntityRecordOid());
                if (session != null) {
                    setName(session.getName());
                    setStartDatetime(session.getStartDatetime());
                    setEndDatetime(session.getEndDatetime());
                } else {
                    setName("");
                }
            }
        }
        // Every deserialized item ends up with status added, whether or not it is linked to an
        // activity.
        setStatus(Status.added);
    }

    /**
     * Sets the status of the schedule item before saving to database.
     *
     * @param status Tracking calendar sync status.
     */
    public void saveWithStatus(Status status) {
        // The status is set before save so that the stored row carries it.
        setStatus(status);
        save();
    }

    /**
     * Check if an activity is stored as a schedule item.
     */
    public static boolean isScheduleItem(String recordOid) {
        // Matches on entity_record_oid alone, whatever the table name, unlike
        // scheduleItemForActivity, which also requires "activities".
        return findWithRecordOid(recordOid) != null;
    }

    /**
     * Finds the first schedule item whose entity_record_oid equals the given oid.
     */
    public static ScheduleItem findWithRecordOid(String recordOid) {
        // When several rows share the oid, findFirstByCriteria picks one; this method does not
        // apply any ordering of its own.
        return findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?",
                recordOid);
    }

    /*
     * get the session/activity this schedule item is pointing to
     */
    public Session getBackingActivity() {
        String tableName = getEntityTableName();
        // Only items linked to the activities table can have a backing Session; any other table
        // name, or none, gives null.
        if (tableName == null || !tableName.equals("activities"))
            return null;

        if (getEntityRecordOid() == null)
            return null;

        return Session.findFirstByOid(Session.class, getEntityRecordOid());
    }

    /**
     * Checks if a given activity is in user's schedule.
     */
    public static ScheduleItem scheduleItemForActivity(Session activity) {
        if (activity == null || activity.getOid() == null)
            return null;

        return findFirstByCriteria(ScheduleItem.class, "entity_table_name = ? AND entity_record_oid = ?",
                "activities", activity.getOid());

    }

    /**
     * Updates a scheduled item with it's backing activity.
     */
    public void updateWithBackingActivity() {
        Session backingSession = getBackingActivity();
        if (backingSession == null) {
            return;
        }

        updateWithBackingSession(backingSession);
    }

    /**
     * Updates a scheduled item with a backing activity.
     */
    public void updateWithBackingSession(Session backingSession) {
        // A null session name leaves the current name alone, so a partly filled Session never
        // blanks an existing name.
        if (backingSession.getName() != null) {
            setName(backingSession.getName());
        }

        copyDateValueFromSyncObject(backingSession, "start_datetime", "start_datetime");
        copyDateValueFromSyncObject(backingSession, "end_datetime", "end_datetime");

        // A location oid takes priority. If the Location row is missing or has no name, the
        // location is left unchanged, and the session's location name is used only when there is
        // no location oid at all.
        if (null != backingSession.getLocationOid()) {
            Location location = Location.findFirstByOid(Location.class, backingSession.getLocationOid());
            if (null != location && location.getName() != null) {
                setLocation(location.getName());
            }
        } else if (null != backingSession.getLocationName()) {
            setLocation(backingSession.getLocationName());
        }
    }

    /**
     * Retrieves all schedule items not associated with a declined activity.
     *
     * @return List<ScheduleItem> of non declined schedule items.
     */
    public static List<ScheduleItem> findAllNonDeclinedScheduleItems(String loggedInUserIdent) {
        // retrieve schedule data from the db
        final ScheduleCriteriaHelper criteriaHelper = new ScheduleCriteriaHelper.Builder()
                .selectedEvent(Event.getSelectedEvent())
                .listName("my-schedule")
                .ignoreState(ScheduleItemInvitee.State.DECLINED)
                .onlyLoggedInUser(loggedInUserIdent)
                .build();

        // Gives " oid IN (SELECT schedule_item_oid FROM a_v_my_schedule_activity_tracks WHERE
        // <helper selection>) ". The helper supplies the placeholders and their arguments,
        // restricted to the selected event, the "my-schedule" list, the given user and
        // not-DECLINED states.
        String criteria = String.format(" %s IN (SELECT %s FROM %s WHERE %s) ", "oid",
                "schedule_item_oid",
                "a_v_my_schedule_activity_tracks",
                criteriaHelper.getSelection()
        );

        // Sorts by start and then by end time using SQLite datetime() on the stored values.
        return ScheduleItem.findByCriteria(ScheduleItem.class, criteria, criteriaHelper.getSelectionArgs(),
                "datetime(start_datetime) ASC, datetime(end_datetime) ASC ");
    }

    /**
     * Retrieves all schedule items not associated with a declined activity.
     *
     * @return List<ScheduleItem> of non declined schedule items.
     */
    public static List<ScheduleItem> findAllNonDeclinedScheduleItems() {
        // Uses the ident of the current User singleton.
        return findAllNonDeclinedScheduleItems(User.getInstance().getIdent());
    }

    /**
     * Returns invitees for the current scheduleItem.
     *
     * @return current invitees excluding logged in user
     */
    public java.util.Map<String, JSONObject> getInvitees() {
        String scheduleItemOid = this.getOid();
        // Only non-organizer rows are read, so organizers never appear in the result.
        String criteria = "schedule_item_oid = '" + scheduleItemOid + "'" + " AND " +
                "is_organizer = 0";
        List<ScheduleItemInvitee> inviteeList = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class, criteria);
        java.util.Map<String, JSONObject> map = new HashMap<>();
        // An invitee is skipped when no Attendee matches its ident or the Attendee lacks an oid or
        // ident. The logged-in user is also dropped, and two invitees with the same attendee oid
        // leave only the last one in the map.
        for (ScheduleItemInvitee invitee : inviteeList) {
            Attendee attendee = Attendee.findFirstByField(Attendee.class,
                    "ident", invitee.getIdent());
            if (null != attendee && null != attendee.getOid() && null != attendee.getIdent()) {
                if (!attendee.getIdent().equals(User.getInstance().getIdent()))
                    map.put(attendee.getOid(), AggregateDeserializer.toJSON(invitee, "schedule_item_invitee"));
            }
        }

        return map;
    }

    /**
     * If {@code useCached} is true or invitees were already found, the cached determination is used.
     * Otherwise it queries the DB to determine whether 1 or more invitee(s) exist.
     */
    public void hasInvitees(final HasInviteesCallback callback, boolean useCached) {
        // Queries only when no invitee is cached and useCached is false. A count of 0 is not
        // remembered as a final answer, so the next uncached call queries again, while a count of
        // 3 sets the field to true and later calls answer from the cache.
        if (!hasInvitees && !useCached) {
            getInviteeCount(new InviteeCountCallback() {
                @Override
                public void onCallback(int inviteeCount) {
                    boolean hasInvitees = inviteeCount > 0;
                    // The assignment inside the argument updates the cache and passes the same
                    // value to the callback. The callback runs from onPostExecute, after the
                    // background count.
                    callback.onCallback(
                            ScheduleItem.this.hasInvitees = hasInvitees,
                            false /* fromCache */);
                }
            });
        } else {
            callback.onCallback(this.hasInvitees, true /* fromCache */);
        }
    }

    /**
     * If {@code useCached} is true or an organizer was already found, the cached determination is used.
     * Otherwise it queries the DB to determine whether 1 or more organizer(s) exist.
     */
    public void hasOrganizer(final HasInviteesCallback callback, boolean useCached) {
        // Same pattern as hasInvitees, but it counts rows with is_organizer = 1.
        if (!hasOrganizer && !useCached) {
            getInviteeCount(
                    true /* expectIsOrganizer */,
                    new InviteeCountCallback() {
                        @Override
                        public void onCallback(int inviteeCount) {
                            boolean hasOrganizer = inviteeCount > 0;
                            callback.onCallback(
                                    ScheduleItem.this.hasOrganizer = hasOrganizer,
                                    false /* fromCache */);
                        }
                    });
        } else {
            callback.onCallback(this.hasOrganizer, true /* fromCache */);
        }
    }

    /**
     * Finds the current user's schedule item invitee for the given schedule item. This call requires
     * that there be an organizer (may be multiple).
     *
     * @return the user's schedule item invitee, or null
     */
    public ScheduleItemInvitee getSelfScheduleItemInvitee(final GetSelfScheduleItemInviteeCallback callback) {
        // The lookup runs in the background. This method returns cachedSelfInvitee at once, which
        // holds the result of an earlier completed call or null, and the fresh result arrives only
        // through the callback.
        new AsyncTask<Void, Void, ScheduleItemInvitee>() {
            protected ScheduleItemInvitee doInBackground(Void... items) {
                final long organizerCount = ScheduleItemInvitee.getCount(
                        ScheduleItemInvitee.class, "schedule_item_oid = ? AND is_organizer = 1", ScheduleItem.this.getOid());
                // Without at least one organizer row for this item, the lookup stops and delivers
                // null.
                if (0 == organizerCount) {
                    return null;
                }
                final String loggedInUserIdent = User.getInstance().getIdent();
                // With no logged-in ident there is no invitee to match, so null is delivered.
                if (TextUtils.isEmpty(loggedInUserIdent)) {
                    return null;
                }
                final ScheduleItemInvitee invitee =
                        ScheduleItemInvitee.findFirstByIdentAndScheduleItem(loggedInUserIdent, ScheduleItem.this.getOid());
                if (null != invitee) {
                    cachedSelfInvitee = invitee;
                    return invitee;
                }
                return null;
            }

            @Override
            protected void onPostExecute(ScheduleItemInvitee scheduleItemInvitee) {
                super.onPostExecute(scheduleItemInvitee);

                callback.onCallback(scheduleItemInvitee);
            }
        }.execute();
        return cachedSelfInvitee;
    }

    /**
     * Returns the number of invitees for the current ScheduleItem
     * including the logged in user
     */
    public void getInviteeCount(InviteeCountCallback callback) {
        getInviteeCount(false, callback);
    }

    /**
     * Both public count paths end here; the flag chooses between organizer rows and ordinary
     * invitee rows.
     */
    private void getInviteeCount(boolean expectIsOrganizer, InviteeCountCallback callback) {
        new GetInviteeCountAsyncTask(expectIsOrganizer, callback).execute();
    }

    /**
     * Async call for getting invitee count
     */
    private class GetInviteeCountAsyncTask extends AsyncTask<Void, Void, Integer> {
        boolean expectIsOrganizer;
        InviteeCountCallback callback;

        GetInviteeCountAsyncTask(boolean expectIsOrganizer, InviteeCountCallback callback) {
            this.expectIsOrganizer = expectIsOrganizer;
            this.callback = callback;
        }

        protected Integer doInBackground(Void... items) {
            // expectIsOrganizer selects organizer rows (1) or ordinary invitee rows (0).
            StringBuilder criteria = new StringBuilder()
                    .append("schedule_item_oid = ? AND ")
                    .append(expectIsOrganizer
                            ? "is_organizer = 1"
                            : "is_organizer = 0");
            // The long count is narrowed to int for the callback.
            return (int) ScheduleItemInvitee.getCount(ScheduleItemInvitee.class,
                    criteria.toString(), ScheduleItem.this.getOid());
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);

            // Runs after doInBackground, so callbacks get the finished count.
            callback.onCallback(count);
        }
    }

    /**
     * Removes the following fields: updated_at, updated_by, created_at, entity_table_name
     */
    private void prune(JSONObject json) {
        // Accepts null so that getSyncable can pass the result of optJSONObject directly.
        if (null == json) {
            return;
        }
        json.remove("updated_at");
        json.remove("updated_by");
        json.remove("created_at");
        json.remove("entity_table_name");
    }

    //Start IUpSyncable methods implementation.

    @Override
    public JSONObject getSyncable() {
        // toJSON wraps the fields under a "schedule_item" key. Pruning edits that inner object and
        // keeps the wrapper, and if the inner object is absent the JSON is returned unpruned.
        final JSONObject jsonSchedule = AggregateDeserializer.toJSON(this, "schedule_item");
        if (null != jsonSchedule) {
            prune(jsonSchedule.optJSONObject("schedule_item"));
        }
        return jsonSchedule;
    }

    @Override
    public void onSyncSuccess(Object jsonResponseObj) {
        ScheduleItem returned = null;
        JSONObject jsonScheduleItem = null;
        if (null != jsonResponseObj) {
            if (jsonResponseObj instanceof JSONObject) {
                jsonScheduleItem = (JSONObject) jsonResponseObj;
            } else if (jsonResponseObj instanceof JSONArray) {
                final JSONArray result = (JSONArray) jsonResponseObj;
                if (result.length() > 0) {
                    try {
                        jsonScheduleItem = (JSONObject) result.get(0);
                    } catch (JSONException e) {
                        // A parse failure is logged and the item is left unchanged.
                        CCLogger.error("CompassHubHandler.parseResponse failed while trying to parse JSON response " + e.getMessage());
                    }
                }
            } else if (jsonResponseObj instanceof CompassHttpResult) {
                final CompassHttpResult result = (CompassHttpResult) jsonResponseObj;
                if (null != result.getResult() && result.getResult().getObject() instanceof JSONObject) {
                    jsonScheduleItem = (JSONObject) result.getResult().getObject();
                }
            }
            if (null != jsonScheduleItem) {
                returned = AggregateDeserializer.fromJSON(ScheduleItem.class, jsonScheduleItem);
            }
            if (null != returned) {
                updateScheduleItem(this, returned);
            }
        }
    }

    /**
     * Copies the server's note only when it is non-null, then adopts the server's oid through
     * updateWithNewOid. Any exception is logged instead of being thrown back to the sync caller.
     */
    private void updateScheduleItem(ScheduleItem originalObject, ScheduleItem returned) {
        // Handle potential crashes, and just log them.
        try {
            // Sync success. Update internal objects.
            if (null != returned.getNote()) {
                originalObject.setNote(returned.getNote());
            }
            originalObject.updateWithNewOid(returned.getOid());
        } catch (Exception e) {
            CCLogger.error(TAG, "updateScheduleItem", String.format("Error [originalScheduleItem=%s, updatedScheduleItem=%s]. Error message = %s",
                    originalObject, returned, e.getLocalizedMessage()), e);
        }
    }

    @Override
    public String getTableName() {
        // A linked item reports its entity table, for example "activities", and an unlinked one
        // falls back to "schedule_items".
        String table = getEntityTableName();
        if (TextUtils.isEmpty(table)) {
            return "schedule_items";
        }
        return table;
    }

    //Start IRemindable method implementation.

    @Override
    public String getReminderTitle() {
        return this.getName();
    }

    @Override
    public String getReminderText() {
        // Builds "<start> - <end>" with both times formatted in the selected event's time zone,
        // then adds ", <location>" only when a location is set.
        StringBuilder reminderText = new StringBuilder();

        reminderText.append(
                String.format("%s - %s", DateUtility.formatTimeOnly(getStartDatetime(), Event.getSelectedEventTimeZone()),
                        DateUtility.formatTimeOnly(getEndDatetime(), Event.getSelectedEventTimeZone()))
        );

        if (!StringUtility.isNullOrEmpty(getLocation())) {
            reminderText.append(String.format(", %s", getLocation()));
        }

        return reminderText.toString();
    }

    //End IRemindable method implementation.

    public ScheduleItem() {
    }

    /**
     * Used by CREATOR; the superclass constructor reads the stored values from the parcel.
     */
    public ScheduleItem(Parcel parcel) {
        super(parcel);
    }

    /**
     * Android looks up this static field by name to rebuild ScheduleItem objects from parcels.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };

    //Start parcelable methods implementation.
    @Override
    public int describeContents() {
        return 0;
    }
    //End parcelable methods implementation.

    public enum Status {
        /**
         * setStatus(Status) stores these names as strings. Deserialization always writes added,
         * and callers can pass any of the three to saveWithStatus.
         */
        added,
        deleted,
        updated
    }

    public enum RegistrationStatus {
        registered,
        pending_registration,
        pending_unregistration
    }
}
