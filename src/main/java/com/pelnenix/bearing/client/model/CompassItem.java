/*
 * Row for compass_items. The enums give the only values the setters write to share_type,
 * attachment_type and attachment_status, each stored as its name(). NoteFactory finds the NOTE row
 * for an entity by querying those stored names. TableNameProvider maps a plural type name to a
 * constant. social_networks is a list column read back with getAsList, and created_at is written
 * through putEventTimeZone.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Something the user shared or noted about an entity of the event (a note, check-in, photo or
 * share), kept until the hub has it.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject {

    public enum ShareType {NOTE, CHECKIN, PHOTO, ENTITY}

    public enum AttachmentType {PHOTO}

    public enum AttachmentStatus {WAITING_TO_UPLOAD}

    /** The tables that social feed targets name by their plural type. */
    public enum TableNameProvider {
        /**
         * providerFor matches these plural forms ignoring case; a type not listed here has no
         * provider.
         */
        ACTIVITIES("activities"),
        ATTENDEES("attendees"),
        LOCATIONS("locations"),
        ORGANIZATIONS("organizations"),
        PEOPLE("people");

        private final String pluralForm;

        TableNameProvider(String pluralForm) {
            this.pluralForm = pluralForm;
        }

        public String getPluralForm() {
            return pluralForm;
        }

        /** The provider for a plural type, ignoring case; null for an unknown one. */
        public static TableNameProvider providerFor(String typePlural) {
            // A linear scan over the constants: "People" gives PEOPLE, and any other text gives
            // null.
            for (TableNameProvider provider : values()) {
                if (provider.pluralForm.equalsIgnoreCase(typePlural)) {
                    return provider;
                }
            }
            return null;
        }
    }

    public static class NoteFactory {
        /** The note about an entity, or null. */
        public static CompassItem findWithEntityTableNameAndEntityOid(String tableName, String entityOid) {
            // The three placeholders take tableName, entityOid and "NOTE" in that order; "NOTE"
            // matches because setShareType stores name(). Only one row is returned even if more
            // notes match.
            return findFirstByCriteria(CompassItem.class,
                    "entity_table_name = ? AND entity_record_oid = ? AND share_type = ?",
                    tableName, entityOid, ShareType.NOTE.name());
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("share_type", String.class);
        map.put("message", String.class);
        // Declared as List, so the value goes through put as a list and comes back through
        // getAsList in getSocialNetworks.
        map.put("social_networks", List.class);
        map.put("attachment_path", String.class);
        map.put("attachment_type", String.class);
        map.put("attachment_status", String.class);
        return map;
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /** The name of the ShareType. */
    public String getShareType() {
        // Compare the result with ShareType.X.name(); it is null when no share type was set.
        return getAsString("share_type");
    }

    public void setShareType(ShareType shareType) {
        // Stores name() so the value matches NoteFactory's query; a null shareType throws here.
        put("share_type", shareType.name());
    }

    public void setCreatedAt(Date createdAt) {
        putEventTimeZone("created_at", createdAt);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public List<String> getSocialNetworks() {
        return getAsList("social_networks");
    }

    public void setSocialNetworks(List<String> socialNetworks) {
        put("social_networks", socialNetworks);
    }

    public void setAttachmentPath(String attachmentPath) {
        put("attachment_path", attachmentPath);
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        // Stored as the constant's name, PHOTO being the only one; a null argument throws.
        put("attachment_type", attachmentType.name());
    }

    public void setAttachmentStatus(AttachmentStatus attachmentStatus) {
        // Stored as the constant's name, WAITING_TO_UPLOAD being the only one; a null argument
        // throws.
        put("attachment_status", attachmentStatus.name());
    }

    public CompassItem() {
    }

    public CompassItem(Parcel parcel) {
        super(parcel);
    }

    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };
}
