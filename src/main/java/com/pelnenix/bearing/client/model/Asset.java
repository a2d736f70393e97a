package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

/**
 * A remote file the app shows (e.g. an image): where it is fetched from.
 */
public class Asset {
    private final ContentValues values = new ContentValues();

    public String getAssetUrl() {
        return values.getAsString("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        values.put("asset_url", assetUrl);
    }
}
