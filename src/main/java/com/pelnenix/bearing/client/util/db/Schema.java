/*
 * Describes both databases as data: table rows become CREATE TABLE statements with five shared
 * leading columns, views are kept as raw SQL, and list names map to views for the event provider.
 * statements feeds DatabaseHelper's rebuild, createEventTable creates a single event table, and
 * listView resolves list URIs.
 */
package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;

import java.util.ArrayList;
import java.util.List;

/**
 * The one schema of the local databases: the app database and one database per event.
 * To add a table, add a row {table, column, ...} to APP_TABLES or EVENT_TABLES (columns are TEXT
 * unless a type follows the name; _id, oid, created_at, updated_at and updated_by come with every
 * table); to add a view, add its CREATE VIEW to EVENT_VIEWS; to serve a view as a list URI, add
 * {list, view} to EVENT_LISTS. Then raise VERSION: databases of an older version are rebuilt.
 */
public final class Schema {
    /**
     * DatabaseHelper compares this to each file's user_version, and any difference drops and
     * recreates everything in that file. Raising it also raises APP_DB_VERSION, which is 1167 at
     * VERSION 5.
     */
    public static final int VERSION = 5;
    /** The app database's version as the preferences keep it (ApplicationDelegate.isAppUpgraded): VERSION 1 is 1163. */
    public static final int APP_DB_VERSION = 1162 + VERSION;

    /**
     * Each row is a table name followed by its columns. An entry that contains a space, such as
     * "is_downloaded INTEGER", carries its own type and is copied as written; every other entry
     * gets TEXT.
     */
    static final String[][] APP_TABLES = {
            {"app_settings", "name", "value"},
            {"events", "name", "event_thumb_url", "time_zone", "features", "feeds", "appointment_mode",
                    "is_downloaded INTEGER", "is_login_required INTEGER", "is_login_enabled INTEGER",
                    "is_my_stuff_enabled INTEGER", "is_lite INTEGER", "is_preview INTEGER", "is_nax INTEGER",
                    "is_rating_enabled INTEGER", "cc_branding INTEGER", "location", "start_date", "end_date", "data_center"},
            {"survey_respondent_access_tokens", "event_oid", "token"},
            {"user_profiles", "event_oid", "access_token", "user_group_oids", "is_blocked INTEGER",
                    "is_visible_on_attendee_list INTEGER"},
            {"users", "ident", "first_name", "last_name", "email", "icon_url"},
            {"game_info", "event_oid", "name", "end_date"},
            {"player_progress", "event_oid", "name", "access_token", "is_visible INTEGER", "is_opted_out INTEGER"},
            {"player_actions", "event_oid", "player_uuid", "trigger_name", "performed_at"},
            {"achievements", "event_oid", "player_uuid", "title", "tip", "points INTEGER", "display_time INTEGER"},
            {"categories", "event_oid", "name"},
            {"rule_actions", "event_oid", "trigger_name", "points INTEGER"},
    };

    /**
     * Uses the same row format as APP_TABLES and is built in every event database;
     * createEventTable finds a table here by the row's first entry.
     */
    static final String[][] EVENT_TABLES = {
            {"activities", "name", "start_datetime", "end_datetime", "location_oid", "location_name", "capacity_type",
                    "parent_oid", "code", "image_url", "webcast_url", "webcast_code", "webcast_title"},
            {"activity_speakers", "activity_oid", "speaker_oid"},
            {"activity_tags", "activity_oid", "tag_oid"},
            {"activity_tracks", "activity_oid", "track_oid"},
            {"attendee_attachments", "attendee_oid", "name", "url", "content_type"},
            {"attendees", "ident", "first_name", "last_name", "suffix", "messaging_id", "contact_id", "sort_index", "profile_visibility"},
            {"contacts", "first_name", "last_name", "suffix", "email", "status", "shared_or_received"},
            {"compass_items", "entity_table_name", "entity_record_oid", "share_type", "message", "social_networks",
                    "attachment_path", "attachment_type", "attachment_status"},
            {"event_settings", "name", "value"},
            {"bookmarks", "entity_table_name", "entity_record_oid"},
            {"locations", "name", "map_oid", "coordinates", "latitude REAL", "longitude REAL", "is_persisted"},
            {"map_settings", "map_oid", "name", "value"},
            {"maps", "name", "type", "image_url"},
            {"reminders", "entity_table_name", "entity_record_oid"},
            {"schedule_item_invitees", "schedule_item_oid", "ident", "state", "is_organizer INTEGER"},
            {"schedule_items", "name", "entity_table_name", "entity_record_oid", "start_datetime", "end_datetime",
                    "latitude", "location", "longitude", "note", "is_user_updated INTEGER", "is_all_day INTEGER",
                    "status", "available_actions", "appointment_type", "registration_status",
                    "registration_status_url"},
            {"speakers", "name", "first_name", "last_name", "asset_url"},
            {"tags", "name"},
            {"tracks", "name", "icon", "color"},
            {"ratings", "entity_table_name", "entity_record_oid", "rating INTEGER"},
            {"user_groups"},
            {"launch_items", "name", "url", "app_url", "dynamic_url", "image_url", "position INTEGER", "is_locked INTEGER"},
            {"banners", "name", "image_url", "url", "entity_table_name", "entity_record_oid", "position INTEGER"},
            {"notifications", "title", "body", "url", "state"},
            {"group_restrictions", "entity_table_name", "entity_record_oid", "user_group_oid"},
            {"feed_items", "published", "actor", "object", "target", "is_removed INTEGER"},
            {"assets", "asset_url", "asset_type", "asset_path", "entity_table_name", "entity_record_oid"},
            {"organizations", "name"},
            {"people", "first_name", "last_name"},
    };

    /**
     * Empty, so the app database gets tables only.
     */
    static final String[] APP_VIEWS = {};

    /**
     * Each statement runs as written. v_map_locations stacks locations, with NULL times and their
     * stored is_persisted, over activities joined to their location, with '0' as is_persisted; the
     * inner JOIN leaves out activities whose location_oid matches no location. a_v_activity_tracks
     * lists each activity once per matching schedule item, with NULL schedule columns when none
     * matches.
     */
    static final String[] EVENT_VIEWS = {
            "CREATE VIEW a_v_my_schedule_activity_tracks AS SELECT oid AS schedule_item_oid, name, entity_table_name,"
                    + " entity_record_oid, start_datetime, end_datetime, location, appointment_type, status"
                    + " FROM schedule_items",
            "CREATE VIEW v_map_locations AS SELECT 'locations' AS entity_table_name, oid AS entity_record_oid,"
                    + " name AS entity_name, oid AS location_oid, name AS location_name, NULL AS start_datetime,"
                    + " NULL AS end_datetime, map_oid, coordinates, latitude, longitude, is_persisted FROM locations"
                    + " UNION ALL SELECT 'activities', a.oid, a.name, l.oid, l.name, a.start_datetime, a.end_datetime,"
                    + " l.map_oid, l.coordinates, l.latitude, l.longitude, '0' FROM activities a"
                    + " JOIN locations l ON l.oid = a.location_oid",
            "CREATE VIEW a_v_activity_tracks AS SELECT a.oid AS activity_oid, a.name, a.start_datetime, a.end_datetime,"
                    + " s._id AS schedule_item_id, s.oid AS schedule_item_oid, s.registration_status"
                    + " FROM activities a LEFT JOIN schedule_items s"
                    + " ON s.entity_table_name = 'activities' AND s.entity_record_oid = a.oid",
            "CREATE VIEW v_event_compass AS SELECT * FROM feed_items",
    };

    /**
     * Pairs a list name, used unchanged as the last URI segment, with the view that list reads.
     * The event provider notifies every list here on each change to an event table.
     */
    static final String[][] EVENT_LISTS = {
            {"my-schedule", "a_v_my_schedule_activity_tracks"},
            {"activity-tracks", "a_v_activity_tracks"},
            {"event-compass", "v_event_compass"},
    };

    /**
     * The class holds only static data and builders.
     */
    private Schema() {
    }

    /** The CREATE statements of one database, tables first. */
    static List<String> statements(DBContextType type) {
        List<String> sql = new ArrayList<>();
        for (String[] table : type == DBContextType.APP ? APP_TABLES : EVENT_TABLES) {
            sql.add(createTable(table));
        }
        // Views are appended after every table, so each view is created once the tables it selects
        // from exist.
        for (String view : type == DBContextType.APP ? APP_VIEWS : EVENT_VIEWS) {
            sql.add(view);
        }
        return sql;
    }

    /** The CREATE TABLE IF NOT EXISTS of an event table, or null for an unknown table. */
    static String createEventTable(String name) {
        // Returns the statement for a table in EVENT_TABLES only. Because of IF NOT EXISTS, it
        // does nothing to a table that is already there.
        for (String[] table : EVENT_TABLES) {
            if (table[0].equals(name)) {
                return createTable(table);
            }
        }
        return null;
    }

    private static String createTable(String[] table) {
        // Every table starts with an AUTOINCREMENT _id and a UNIQUE oid; the UNIQUE oid is what
        // lets the providers' CONFLICT_REPLACE insert replace a row by oid.
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0])
                .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT,"
                        + " updated_by TEXT");
        for (int i = 1; i < table.length; i++) {
            // For {"tags", "name"} this yields CREATE TABLE IF NOT EXISTS tags (_id INTEGER
            // PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, created_at TEXT, updated_at TEXT,
            // updated_by TEXT, name TEXT); {"user_groups"} gets only the five shared columns.
            create.append(", ").append(table[i]).append(table[i].indexOf(' ') < 0 ? " TEXT" : "");
        }
        return create.append(')').toString();
    }

    /** The view behind a list name, or null. */
    static String listView(String list) {
        // Matches the exact list name: "my-schedule" gives a_v_my_schedule_activity_tracks, while
        // "my_schedule" matches nothing and yields null.
        for (String[] entry : EVENT_LISTS) {
            if (entry[0].equals(list)) {
                return entry[1];
            }
        }
        return null;
    }
}
