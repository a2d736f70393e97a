/*
 * Banner row with six columns read by name. getViewableBanners loads every banner in display order
 * and drops the ones GroupRestriction hides from the user. Identity depends only on oid: equals
 * and hashCode ignore all other columns.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A sponsor banner of the event: an image that opens a URL, or the detail of an entity, when tapped.
 */
@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject {

    public Banner() {
    }

    public Banner(Parcel parcel) {
        super(parcel);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("image_url", String.class);
        map.put("url", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("position", Integer.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }

    public String getBannerAssetUrl() {
        return getAsString("image_url");
    }

    public String getUrl() {
        return getAsString("url");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /** The banners the user may see, in their order. */
    public static List<Banner> getViewableBanners() {
        // Null criteria and arguments select every row; "position, name" is the ordering, so
        // banners with the same position are ordered by name.
        List<Banner> banners = findByCriteria(Banner.class, null, null, "position, name");
        // removeIf changes the list in place, so it needs the modifiable list that findByCriteria
        // returns here; the check runs once per banner, using table "banners" and that banner's
        // oid.
        banners.removeIf(b -> !GroupRestriction.isUserAllowedToViewEntity("banners", b.getOid()));
        return banners;
    }

    @Override
    public boolean equals(Object o) {
        // Equality needs a non-null oid on this banner; two rows with the same oid are equal even
        // if their names or URLs differ.
        return o instanceof Banner && getOid() != null && getOid().equals(((Banner) o).getOid());
    }

    @Override
    public int hashCode() {
        // A null oid hashes to 0; since such a banner equals no other, this stays consistent with
        // equals.
        return getOid() == null ? 0 : getOid().hashCode();
    }

    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
}
