/*
 * Holds a feed post comment in a ContentValues map, filled from the hub's JSON or copied from
 * another map, and parcels it by writing that map. Getters read the keys back, and the creation
 * time is parsed on each call in the selected event's time zone. getID and getOid return the same
 * value.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Flaggable;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.Date;

/**
 * A comment on a feed post (a share), as the hub serves it ({"id", "type": "share_comments",
 * "attributes": {...}, "links": {...}}), kept in ContentValues.
 */
public class ShareComment implements Parcelable, Flaggable {

    /**
     * Keys: oid, body, author, created_at, flag_includes_you and flag_url.
     */
    private final ContentValues values;

    public ShareComment(JSONObject data) {
        values = new ContentValues();
        // The null fallback stores null rather than an empty string when "id" is missing.
        values.put("oid", data.optString("id", null));
        JSONObject attributes = data.optJSONObject("attributes");
        // Without attributes only oid and the flag link are set; body, author and created_at read
        // null and getFlagIncludesYou reads false.
        if (attributes != null) {
            values.put("body", attributes.optString("body", null));
            values.put("author", attributes.optString("author", null));
            values.put("created_at", attributes.optString("created_at", null));
            // False when the key is missing.
            values.put("flag_includes_you", attributes.optBoolean("flag_includes_you"));
        }
        // Links are applied last; a later setLinks call can add or replace flag_url.
        setLinks(data.optJSONObject("links"));
    }

    public ShareComment(ContentValues values) {
        // Copies the given map, so later changes to it do not reach this comment.
        this.values = new ContentValues(values);
    }

    public void setLinks(JSONObject links) {
        // Without a "flag" link an existing flag_url is kept, not cleared.
        if (links != null && links.has("flag")) {
            values.put("flag_url", links.optString("flag"));
        }
    }

    public String getID() {
        return values.getAsString("oid");
    }

    public String getOid() {
        return values.getAsString("oid");
    }

    public String getBody() {
        return values.getAsString("body");
    }

    public String getAuthor() {
        return values.getAsString("author");
    }

    public Date getCreatedAt() {
        // Not cached: the result follows the time zone of the event selected at call time.
        return DateUtility.parse(values.getAsString("created_at"), Event.getSelectedEventTimeZone());
    }

    public String getFlagUrl() {
        return values.getAsString("flag_url");
    }

    @Override
    public boolean getFlagIncludesYou() {
        // Boolean.TRUE.equals turns a missing or null value into false instead of failing on
        // unboxing.
        return Boolean.TRUE.equals(values.getAsBoolean("flag_includes_you"));
    }

    public void setFlagIncludesYou(boolean flagIncludesYou) {
        values.put("flag_includes_you", flagIncludesYou);
    }

    /**
     * The live map, so a caller's put changes this comment.
     */
    public ContentValues getContentValues() {
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written; CREATOR reads it back with ContentValues.CREATOR, so the two
        // must stay in step.
        values.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<ShareComment> CREATOR = new Parcelable.Creator<ShareComment>() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(ContentValues.CREATOR.createFromParcel(in));
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };
}
