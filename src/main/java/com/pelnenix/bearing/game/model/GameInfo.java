package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.android.volley.Request;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.service.GameService;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * An event's game (the row of game_info): its name and when it ends.
 */
public class GameInfo extends GameRow {

    GameInfo(ContentValues values) {
        super("game_info", values);
    }

    /**
     * The event's stored game, fetched from the game and stored first when there is none (null
     * when the event has no game or it can't be reached). Not on the main thread.
     */
    public static GameInfo load(ContentResolver contentResolver, String eventOid) {
        List<ContentValues> rows = rows(contentResolver, "game_info", "event_oid = ?", eventOid);
        if (!rows.isEmpty()) {
            return new GameInfo(rows.get(0));
        }
        JSONObject answer = GameService.send(Request.Method.GET, eventOid, null, null);
        if (answer == null || answer.optJSONObject("game") == null) {
            return null;
        }
        GameInfo gameInfo = new GameInfo(fromJson(answer.optJSONObject("game"), eventOid, "oid", "name", "end_date"));
        gameInfo.save(contentResolver);
        return gameInfo;
    }

    private Date getEndDate() {
        return DateUtility.parse(values.getAsString("end_date"), Event.getSelectedEventTimeZone());
    }

    public boolean hasEnded() {
        Date end = getEndDate();
        return end != null && end.getTime() <= System.currentTimeMillis();
    }

    /** The end in the event's time zone, e.g. "Mar 4, 2026, 5:00 PM"; "" when the game has no end. */
    public String getFormattedEndDate() {
        Date end = getEndDate();
        if (end == null) {
            return "";
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        format.setTimeZone(Event.getSelectedEventTimeZone());
        return format.format(end);
    }
}
