/*
 * Attendee row: the columns come from propertyNamesAndTypes and are read through text(), which
 * trims values and turns a missing one into "". Because of that, display names and sort keys never
 * contain "null". generateSortIndex writes a lower-case key for the chosen AttendeeSortOrder into
 * sort_index, and fullNameWithSuffix builds the display name from the same columns.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * An attendee of the event.
 */
@DatabaseTable(tableName = "attendees")
public class Attendee extends SyncObject implements IContact {

    /** The order of the attendee list, kept in each row's sort_index. */
    public enum AttendeeSortOrder {
        FIRST_NAME,
        LAST_NAME;

        /**
         * volatile, so a value set by allowHasChanged on one thread is seen by readers on other
         * threads.
         */
        private static volatile boolean hasChangedAllowed = true;

        /** Whether a change of the sort order may be reported (off while indices are rebuilt). */
        public static void allowHasChanged(boolean allowed) {
            hasChangedAllowed = allowed;
        }
    }

    /** The stored columns of an attendee row. */
    public static final String[] COLUMNS = new Attendee().propertyNames().toArray(new String[0]);

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("ident", String.class);
        map.put("first_name", String.class);
        map.put("last_name", String.class);
        map.put("suffix", String.class);
        map.put("messaging_id", String.class);
        map.put("contact_id", String.class);
        map.put("sort_index", String.class);
        map.put("profile_visibility", String.class);
        return map;
    }

    @Override
    public ProfileVisibility getProfileVisibility() {
        // Compares the stored text to each constant's name ignoring case; a missing value becomes
        // "", which no enum name equals, so it and any unknown text give null.
        for (ProfileVisibility visibility : ProfileVisibility.values()) {
            if (visibility.name().equalsIgnoreCase(text("profile_visibility"))) {
                return visibility;
            }
        }
        return null;
    }

    public String getIdent() {
        return getAsString("ident");
    }

    /** "First Last", then ", Suffix" when there is one. */
    public String fullNameWithSuffix() {
        // TextUtils.join keeps the space even when one part is empty, so trim removes it: first
        // "Ann" and last "" give "Ann " and then "Ann".
        String name = TextUtils.join(" ", new String[]{text("first_name"), text("last_name")}).trim();
        String suffix = text("suffix");
        // With first "Ann", last "Lee" and suffix "Jr." the result is "Ann Lee, Jr."; an empty
        // suffix leaves "Ann Lee".
        return suffix.isEmpty() ? name : name + ", " + suffix;
    }

    /** Sets sort_index to the lower-case name in the given order, then the suffix. */
    public void generateSortIndex(AttendeeSortOrder order) {
        String first = order == AttendeeSortOrder.FIRST_NAME ? text("first_name") : text("last_name");
        String second = order == AttendeeSortOrder.FIRST_NAME ? text("last_name") : text("first_name");
        // With LAST_NAME, first "Ann", last "Lee" and no suffix, this builds "Lee Ann ", then
        // trims it and lower-cases it to "lee ann"; lower-casing uses the device's default locale.
        put("sort_index", (first + " " + second + " " + text("suffix")).trim().toLowerCase(Locale.getDefault()));
    }

    /**
     * Trims and maps null to "", so the callers can concatenate and compare without null checks.
     */
    private String text(String key) {
        String value = getAsString(key);
        return value == null ? "" : value.trim();
    }

    public Attendee() {
    }

    public Attendee(ContentValues values) {
        super(values);
    }

    public Attendee(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        public Attendee createFromParcel(Parcel in) {
            return new Attendee(in);
        }

        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };
}
