package com.pelnenix.bearing.client.socialsharing.models;

import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the user shares about an entity of the event (or the event itself): a note, a check-in, a
 * photo or a share of the entity, made now; SocialSharingHandler turns it into a CompassItem. An
 * item with an oid is an edit of one the hub has.
 */
public class SharedItem {

    /** The social networks the share is also posted to. */
    public static class SocialNetworkSelection {
        private final List<String> enabledSocialNetworks = new ArrayList<>();

        public List<String> getEnabledSocialNetworks() {
            return enabledSocialNetworks;
        }
    }

    private final SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();
    private final Date dateTaken = new Date();
    private String oid;
    private String entityOid;
    private String entityTableName;
    private String message;
    private CompassItem.ShareType shareType;
    private Uri imagePath;

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }
}
