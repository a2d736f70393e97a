package com.pelnenix.bearing.client.socialsharing.models;

import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the user shares about an entity of the event (a note, check-in, photo or share), as
 * SocialSharingHandler turns it into a CompassItem. A new item has no oid.
 */
public class SharedItem {
    private String oid;
    private String entityTableName;
    private String entityOid;
    private CompassItem.ShareType shareType;
    private String message;
    private Uri imagePath;
    private final Date dateTaken = new Date();
    private final SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();

    /** The social networks the share goes to besides the event's feed. */
    public static class SocialNetworkSelection {
        private final List<String> enabledSocialNetworks = new ArrayList<>();

        public List<String> getEnabledSocialNetworks() {
            return enabledSocialNetworks;
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String entityTableName) {
        this.entityTableName = entityTableName;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String entityOid) {
        this.entityOid = entityOid;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }
}
