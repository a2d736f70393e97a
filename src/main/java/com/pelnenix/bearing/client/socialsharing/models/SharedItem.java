/*
 * Holds the parts of one share: the entity and the message as strings in a ContentValues, the
 * share type and image Uri as plain fields, plus a date fixed at creation and a list of chosen
 * networks. Setters only store and check nothing, so a getter returns null for anything never set.
 */
package com.pelnenix.bearing.client.socialsharing.models;

import android.content.ContentValues;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the user shares (a note, check-in, photo or share of an entity), before SocialSharingHandler
 * turns it into a CompassItem.
 */
public class SharedItem {

    /**
     * Keyed by "oid", "entity_record_oid", "entity_table_name" and "message"; a getter whose key
     * was never put returns null.
     */
    private final ContentValues values = new ContentValues();
    private final SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();
    private CompassItem.ShareType shareType;
    private Uri imagePath;
    /**
     * Set once when the item is built and never changed here; the getter hands out this same
     * mutable Date.
     */
    private final Date dateTaken = new Date();

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public String getOid() {
        return values.getAsString("oid");
    }

    /** An item with an oid is an edit of one the hub has. */
    public void setOid(String oid) {
        values.put("oid", oid);
    }

    public String getEntityOid() {
        return values.getAsString("entity_record_oid");
    }

    public void setEntityOid(String entityOid) {
        values.put("entity_record_oid", entityOid);
    }

    public String getEntityTableName() {
        return values.getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        values.put("entity_table_name", entityTableName);
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public String getMessage() {
        return values.getAsString("message");
    }

    public void setMessage(String message) {
        values.put("message", message);
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    /** The social networks the share also goes to. */
    public static class SocialNetworkSelection {
        /**
         * Starts empty and is returned live, so callers add network names straight to this list.
         */
        private final List<String> enabledSocialNetworks = new ArrayList<>();

        public List<String> getEnabledSocialNetworks() {
            return enabledSocialNetworks;
        }
    }
}
