package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The schedule's filter: "bookmarked" (only the user's schedule) and the oids chosen per category
 * (speaker_oid, track_oid, tag_oid). Kept as a query string that names every category, e.g.
 * "bookmarked=true&speaker_oid=s1,s2&tag_oid=&track_oid=", so even an empty filter has one.
 */
public class ScheduleFilter {

    /** Rows (oid, name, ...) of each category that some session has, from the event database. */
    public static final Map<String, String> QUERY_MAP = new HashMap<>();
    static {
        QUERY_MAP.put("speaker_oid", "SELECT oid, name, first_name AS firstName, last_name AS lastName, asset_url"
                + " FROM speakers WHERE oid IN (SELECT speaker_oid FROM activity_speakers) ORDER BY last_name, first_name, name");
        QUERY_MAP.put("track_oid", "SELECT oid, name, icon FROM tracks WHERE oid IN (SELECT track_oid FROM activity_tracks) ORDER BY name");
        QUERY_MAP.put("tag_oid", "SELECT oid, name FROM tags WHERE oid IN (SELECT tag_oid FROM activity_tags) ORDER BY name");
    }

    private boolean bookmarked;
    private final Map<String, TreeSet<String>> oids = new TreeMap<>();

    public ScheduleFilter(String filterQueryString) {
        for (String category : QUERY_MAP.keySet()) {
            oids.put(category, new TreeSet<String>());
        }
        for (String pair : TextUtils.isEmpty(filterQueryString) ? new String[0] : filterQueryString.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length < 2) {
                continue;
            }
            if ("bookmarked".equals(keyValue[0])) {
                bookmarked = Boolean.parseBoolean(keyValue[1]);
            } else if (oids.containsKey(keyValue[0]) && !keyValue[1].isEmpty()) {
                Collections.addAll(oids.get(keyValue[0]), keyValue[1].split(","));
            }
        }
    }

    public static String getCategoryName(Context context, String category) {
        switch (category) {
            case "bookmarked":
                return context.getString(R.string.schedule_filter_bookmarked);
            case "speaker_oid":
                return context.getString(R.string.schedule_filter_speakers);
            case "track_oid":
                return context.getString(R.string.schedule_filter_tracks);
            case "tag_oid":
                return context.getString(R.string.schedule_filter_tags);
            default:
                return category;
        }
    }

    public String getFilterQueryString() {
        StringBuilder query = new StringBuilder("bookmarked=").append(bookmarked);
        for (Map.Entry<String, TreeSet<String>> category : oids.entrySet()) {
            query.append('&').append(category.getKey()).append('=').append(TextUtils.join(",", category.getValue()));
        }
        return query.toString();
    }

    /** The names of the chosen rows per category, read from the event database (not on the main thread). */
    public FilterNames getFilterNames() {
        FilterNames names = new FilterNames();
        for (Map.Entry<String, TreeSet<String>> category : oids.entrySet()) {
            if (category.getValue().isEmpty()) {
                continue;
            }
            List<String> chosen = new ArrayList<>();
            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper()
                    .cursorForRawQuery(QUERY_MAP.get(category.getKey()), DBContext.DBContextType.EVENT);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (category.getValue().contains(cursor.getString(cursor.getColumnIndex("oid")))) {
                        chosen.add(displayName(cursor));
                    }
                }
                cursor.close();
            }
            names.names.put(category.getKey(), TextUtils.join(", ", chosen));
        }
        return names;
    }

    private static String displayName(Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        int first = cursor.getColumnIndex("firstName");
        if (TextUtils.isEmpty(name) && first >= 0) {
            String firstName = cursor.getString(first);
            String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
            name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        }
        return name;
    }

    /** Adds this filter's conditions on the "activity-tracks" list, values as arguments. */
    void appendCriteria(List<String> conditions, List<String> args) {
        if (bookmarked) {
            conditions.add("schedule_item_id IS NOT NULL");
        }
        for (Map.Entry<String, TreeSet<String>> category : oids.entrySet()) {
            if (!category.getValue().isEmpty()) {
                String key = category.getKey();
                conditions.add("activity_oid IN (SELECT activity_oid FROM activity_" + key.replace("_oid", "s")
                        + " WHERE " + key + " IN (" + TextUtils.join(",", Collections.nCopies(category.getValue().size(), "?")) + "))");
                args.addAll(category.getValue());
            }
        }
    }

    public void clearAllFilter() {
        bookmarked = false;
        for (TreeSet<String> chosen : oids.values()) {
            chosen.clear();
        }
    }

    public boolean hasFilter(String category) {
        return "bookmarked".equals(category) ? bookmarked : oids.containsKey(category) && !oids.get(category).isEmpty();
    }

    public void addBookmarkedFilter() {
        bookmarked = true;
    }

    public void removeBookmarkedFilter() {
        bookmarked = false;
    }

    public boolean hasOidInFilter(String category, String oid) {
        return oids.containsKey(category) && oids.get(category).contains(oid);
    }

    public void addFilter(String category, String oid) {
        oids.get(category).add(oid);
    }

    public void removeFilter(String category, String oid) {
        oids.get(category).remove(oid);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ScheduleFilter
                && getFilterQueryString().equals(((ScheduleFilter) other).getFilterQueryString());
    }

    @Override
    public int hashCode() {
        return getFilterQueryString().hashCode();
    }

    public static class FilterNames {
        private final Map<String, String> names = new HashMap<>();

        public String getDisplayNameByFilterKey(String category) {
            return names.get(category);
        }
    }
}
