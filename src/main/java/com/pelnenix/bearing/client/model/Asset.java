/*
 * Asset row: propertyNamesAndTypes adds five columns to those of SyncObject, and the accessors
 * read and write them by column name through getAsString and put.
 */
package com.pelnenix.bearing.client.model;

import java.util.Date;
import java.util.LinkedHashMap;

/**
 * A remote (or local) file the app shows, e.g. an image: where it is fetched from, its kind and the
 * entity it belongs to.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starting from the superclass's map keeps its columns first in the LinkedHashMap's
        // insertion order, ahead of the asset columns.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("asset_url", String.class);
        map.put("asset_type", String.class);
        map.put("asset_path", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        return map;
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public void setAssetType(String assetType) {
        put("asset_type", assetType);
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /**
     * Written with putEventTimeZone rather than put, the same call CompassItem uses for its
     * created_at.
     */
    public void setCreatedAt(Date createdAt) {
        putEventTimeZone("created_at", createdAt);
    }
}
