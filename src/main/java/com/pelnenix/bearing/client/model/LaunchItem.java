package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A button of the event guide's home screen and side drawer: a name, an icon and the navigator URL
 * it opens (or an app URL / dynamic link to open instead). Group restrictions may hide it.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject {

    public LaunchItem() {
    }

    public LaunchItem(Parcel parcel) {
        super(parcel);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("url", String.class);
        map.put("app_url", String.class);
        map.put("dynamic_url", String.class);
        map.put("image_url", String.class);
        map.put("position", Integer.class);
        map.put("is_locked", Boolean.class);
        return map;
    }

    public String getDisplayName() {
        return getAsString("name");
    }

    public String getUrl() {
        return getAsString("url");
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    public String getDynamicUrl() {
        return getAsString("dynamic_url");
    }

    public String getImageUrl() {
        return getAsString("image_url");
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(getAsBoolean("is_locked"));
    }

    /** The items the user may see, in their order. */
    public static List<LaunchItem> getViewableItems() {
        List<LaunchItem> viewable = new ArrayList<>();
        for (LaunchItem item : findByCriteria(LaunchItem.class, null, null, "position, name")) {
            if (GroupRestriction.isUserAllowedToViewEntity("launch_items", item.getOid())) {
                viewable.add(item);
            }
        }
        return viewable;
    }

    /** Whether the user may see an item that opens this navigator URL. */
    public static boolean hasViewableItem(String nxUrl) {
        for (LaunchItem item : findByCriteria(LaunchItem.class, "url LIKE ?", new String[]{nxUrl + "%"})) {
            if (GroupRestriction.isUserAllowedToViewEntity("launch_items", item.getOid())) {
                return true;
            }
        }
        return false;
    }

    public static final Parcelable.Creator<LaunchItem> CREATOR = new Parcelable.Creator<LaunchItem>() {
        public LaunchItem createFromParcel(Parcel in) {
            return new LaunchItem(in);
        }

        public LaunchItem[] newArray(int size) {
            return new LaunchItem[size];
        }
    };
}
