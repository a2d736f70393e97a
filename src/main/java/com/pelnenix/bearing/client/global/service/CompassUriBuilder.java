/*
 * Wraps Uri.Builder in fluent methods that return this, so path segments and query parameters
 * chain and toString builds the URL. The UrlType constructor starts from the host that
 * HostProviderManager gives for the current data centre and appends the type's fixed path.
 * refreshEventSpecificUrlMapping stores an event's data centre in PreferencesHelper.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Builds app URLs: hub URLs (from a UrlType, on the host of the current data centre), URLs given whole, and the
 * app's own navigator URLs (encodedPath("nx://detail") and query parameters).
 */
public class CompassUriBuilder {

    /**
     * Each constant's path is appended already encoded, so the slashes in a value such as
     * "api/v3/events" stay path separators.
     */
    public enum UrlType {
        V3_EVENT_FETCH_URL("api/v3/events"),
        V3_EVENT_DIRECTORY_URL("api/v3/event_directory"),
        V3_APP_VERSION_URL("api/v3/app_version"),
        V3_METRICS_URL("api/v3/metrics"),
        V3_PUSH_REGISTRATION_URL("api/v3/push_registrations"),
        V3_POLLING_URL("polling"),
        V3_SOCIAL_FEED_COMMENT_POST("api/v3/shares"),
        V3_CLICK("click"),
        V3_DOCUMENT_VIEWER_URL("documents/viewer"),
        AUTHORIZE_URL("oauth/authorize"),
        TOKEN_URL("oauth/token"),
        SIGN_UP_URL("users/sign_up"),
        CONFIRMATION_URL("users/confirmation");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private final Uri.Builder builder;

    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    public CompassUriBuilder(String url) {
        builder = Uri.parse(url).buildUpon();
    }

    public CompassUriBuilder(UrlType urlType) {
        String host = HostProviderManager.getHost();
        builder = Uri.parse(host.contains("://") ? host : "https://" + host).buildUpon().appendEncodedPath(urlType.path);
    }

    /**
     * Replaces the whole path, unlike appendPath, which adds to it.
     */
    public CompassUriBuilder encodedPath(String path) {
        builder.encodedPath(path);
        return this;
    }

    /**
     * The segment is encoded, so a '/' inside it stays part of one segment.
     */
    public CompassUriBuilder appendPath(String segment) {
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String name, String value) {
        builder.appendQueryParameter(name, value);
        return this;
    }

    public Uri build() {
        return builder.build();
    }

    @Override
    public String toString() {
        // Builds anew on each call, so later appends show up in later strings.
        return build().toString();
    }

    /** Maps the event to the data centre its stored record names (PreferencesHelper.getEventDataCenter). */
    public static void refreshEventSpecificUrlMapping(String eventOid) {
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        String dataCenter = event == null ? null : event.getAsString("data_center");
        // Only a non-empty data centre is stored. A missing event or an empty value leaves any
        // earlier mapping in place.
        if (!TextUtils.isEmpty(dataCenter)) {
            PreferencesHelper.setEventDataCenter(eventOid, dataCenter);
        }
    }
}
