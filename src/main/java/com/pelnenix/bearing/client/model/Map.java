package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * A map of the event: a picture with locations placed at points (IMAGE), or a geographic map with
 * locations at latitude and longitude (GEO).
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject {

    public enum MapType {
        IMAGE, GEO
    }

    public Map() {
    }

    public Map(Parcel parcel) {
        super(parcel);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("type", String.class);
        map.put("image_url", String.class);
        return map;
    }

    public String getName() {
        return getAsString("name");
    }

    /** IMAGE unless the map says GEO. */
    public MapType getType() {
        return "GEO".equalsIgnoreCase(getAsString("type")) ? MapType.GEO : MapType.IMAGE;
    }

    public String getImageUrl() {
        return getAsString("image_url");
    }

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        public Map[] newArray(int size) {
            return new Map[size];
        }
    };
}
