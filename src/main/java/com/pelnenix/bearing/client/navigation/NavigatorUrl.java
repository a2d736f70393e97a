package com.pelnenix.bearing.client.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Hashtable;
import java.util.Map;

/**
 * Helpers for the app's navigator URLs ("nx://screen?key=value").
 */
public class NavigatorUrl {

    /** The query parameters of a URL; empty for a null or opaque URL. */
    public static Hashtable<String, String> parseQueryParameters(String url) {
        Hashtable<String, String> params = new Hashtable<>();
        if (TextUtils.isEmpty(url)) {
            return params;
        }
        Uri uri = Uri.parse(url);
        if (uri.isOpaque()) {
            return params;
        }
        for (String name : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(name);
            params.put(name, value == null ? "" : value);
        }
        return params;
    }

    /** The arguments of a screen's intent: its extras and the query parameters of its navigator URL. */
    public static Bundle arguments(Intent intent) {
        Bundle args = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        for (Map.Entry<String, String> param : parseQueryParameters(intent.getDataString()).entrySet()) {
            args.putString(param.getKey(), param.getValue());
        }
        return args;
    }

    /** The map screen showing a location (or an item, found on the map by its oid). */
    public static String detailMapUrlWithTableNameAndOid(String tableName, String oid) {
        return Uri.parse("nx://map").buildUpon().appendQueryParameter("locationOids", oid).build().toString();
    }

    /** The detail screen of an entity: nx://detail?tableName=...&oid=... */
    public static String detailUrlWithTableNameAndOid(String tableName, String oid) {
        return new Uri.Builder().scheme("nx").authority("detail").appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid).build().toString();
    }

    /**
     * The URL a schedule link opens: the detail of a schedule item that stands for an entity (a
     * session the user added) opens that entity's detail; any other URL stays as it is.
     */
    public static String interceptScheduleRelatedUrl(String url) {
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || uri.isOpaque() || !"detail".equals(uri.getHost())
                || !"schedule_items".equals(uri.getQueryParameter("tableName"))) {
            return url;
        }
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, uri.getQueryParameter("oid"));
        return item == null || TextUtils.isEmpty(item.getEntityTableName()) || TextUtils.isEmpty(item.getEntityRecordOid())
                ? url : detailUrlWithTableNameAndOid(item.getEntityTableName(), item.getEntityRecordOid());
    }
}
