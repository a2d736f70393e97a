/*
 * Parses the answer once, in the constructor, into a status and three strings and keeps the raw
 * text. It travels between components as a Parcelable that carries only that text and is parsed
 * again on the other side.
 */
package com.pelnenix.bearing.client.startup;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The hub's answer to the app-version check: {"status": "supported" | "notice" | "unsupported",
 * "title", "message", "download_url"}. Kept as the JSON text it came as.
 */
public class AppVersionCheckerResponse implements Parcelable {

    public enum Status {SUPPORTED, NOTICE, UNSUPPORTED}

    private final String json;
    private final Status status;
    private final String title;
    private final String message;
    private final String downloadUrl;

    public AppVersionCheckerResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        this.json = json;
        Status parsed;
        try {
            // A missing status gives "" and an unknown one such as "retired" fails valueOf; both
            // fall back to SUPPORTED. Locale.US keeps the upper-casing independent of the device
            // language.
            parsed = Status.valueOf(object.optString("status").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            parsed = Status.SUPPORTED;
        }
        status = parsed;
        // optString gives "" for a missing key, so these fields are never null.
        title = object.optString("title");
        message = object.optString("message");
        downloadUrl = object.optString("download_url");
    }

    public String toJson() {
        return json;
    }

    public Status getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw JSON goes into the parcel; createFromParcel rebuilds every field by parsing
        // it again.
        dest.writeString(json);
    }

    public static final Creator<AppVersionCheckerResponse> CREATOR = new Creator<AppVersionCheckerResponse>() {
        @Override
        public AppVersionCheckerResponse createFromParcel(Parcel source) {
            try {
                return new AppVersionCheckerResponse(source.readString());
            } catch (JSONException e) {
                // Text that no longer parses gives a null response rather than an exception.
                return null;
            }
        }

        @Override
        public AppVersionCheckerResponse[] newArray(int size) {
            return new AppVersionCheckerResponse[size];
        }
    };
}
