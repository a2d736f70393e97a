/*
 * One awarded achievement, held as a row of the achievements table. GameService creates it from
 * the game's JSON, loadAll reads it back per player, and it is Parcelable so it can travel in the
 * award broadcast. Points and display time fall back to defaults when their stored values are
 * missing.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An achievement the game awarded a player (a row of achievements): what it is for and its points.
 */
public class Achievement extends GameRow implements Parcelable {
    /**
     * Fallback popup time in ms.
     */
    private static final long DEFAULT_DISPLAY_TIME = 5000;

    Achievement(ContentValues values) {
        super("achievements", values);
    }

    /** An award as the game sent it. */
    public static Achievement fromJson(JSONObject json, String eventOid, String playerUuid) {
        // fromJson adds event_oid; player_uuid is not in the game's object, so it is added here
        // and loadAll can select by it.
        ContentValues values = fromJson(json, eventOid, "oid", "title", "tip", "points", "display_time");
        values.put("player_uuid", playerUuid);
        return new Achievement(values);
    }

    /** The player's achievements in the order they were awarded. */
    public static List<Achievement> loadAll(ContentResolver contentResolver, Player player) {
        List<Achievement> achievements = new ArrayList<>();
        // The rows are sorted by _id, so the list keeps the order of insertion.
        for (ContentValues row : rows(contentResolver, "achievements", "event_oid = ? AND player_uuid = ?",
                player.getEventOid(), player.getUUID())) {
            achievements.add(new Achievement(row));
        }
        return achievements;
    }

    public int getPoints() {
        Integer points = values.getAsInteger("points");
        // Missing points count as 0, so a total over all rows never meets a null.
        return points == null ? 0 : points;
    }

    public CharSequence getDisplayPoints() {
        // 25 gives "+25"; a missing value gives "+0".
        return "+" + getPoints();
    }

    public String getTitle() {
        return values.getAsString("title");
    }

    public String getTip() {
        return values.getAsString("tip");
    }

    /** How long the popup shows, in ms. */
    public long getDisplayTime() {
        Long time = values.getAsLong("display_time");
        // A null, 0 or -1 gives 5000; a value of 3000 stays 3000.
        return time == null || time <= 0 ? DEFAULT_DISPLAY_TIME : time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the ContentValues, which CREATOR reads back the same way, so the
        // two must stay matched.
        values.writeToParcel(dest, flags);
    }

    public static final Creator<Achievement> CREATOR = new Creator<Achievement>() {
        @Override
        public Achievement createFromParcel(Parcel source) {
            // The table name comes from the constructor, not from the parcel.
            return new Achievement(ContentValues.CREATOR.createFromParcel(source));
        }

        @Override
        public Achievement[] newArray(int size) {
            return new Achievement[size];
        }
    };
}
