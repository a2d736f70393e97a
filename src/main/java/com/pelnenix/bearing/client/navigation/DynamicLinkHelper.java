package com.pelnenix.bearing.client.navigation;

import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;

/**
 * Dynamic links of launch items: web links that carry the selected event, so the page they open
 * knows where it was opened from.
 */
public class DynamicLinkHelper {

    /** The link with the selected event's oid added; null for a link that is not a web URL. */
    public static String decorateUrl(String url) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || uri.isOpaque() || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return null;
        }
        String eventOid = Event.getSelectedEventOid();
        return eventOid == null ? url : uri.buildUpon().appendQueryParameter("eventOid", eventOid).build().toString();
    }
}
