package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * One row of the view v_map_locations: an item (or the location itself) at a location placed on a
 * map, at a point of its picture ("x,y" coordinates) or at a latitude and longitude. Rows are equal
 * when all their values are.
 */
@DatabaseTable(tableName = "v_map_locations")
public class VMapLocation extends SyncObject {

    public VMapLocation() {
    }

    public VMapLocation(ContentValues values) {
        super(values);
    }

    public VMapLocation(Parcel parcel) {
        super(parcel);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getEntityName() {
        return getAsString("entity_name");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public double getLatitude() {
        return values.getAsDouble("latitude");
    }

    public double getLongitude() {
        return values.getAsDouble("longitude");
    }

    /** The point of the map's picture, from "x,y"; null when the row has none. */
    public Point getPoint() {
        String coordinates = getAsString("coordinates");
        if (coordinates == null) {
            return null;
        }
        String[] xy = coordinates.split(",");
        return new Point(Math.round(Float.parseFloat(xy[0].trim())), Math.round(Float.parseFloat(xy[1].trim())));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VMapLocation && values.equals(((VMapLocation) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public static final Parcelable.Creator<VMapLocation> CREATOR = new Parcelable.Creator<VMapLocation>() {
        public VMapLocation createFromParcel(Parcel in) {
            return new VMapLocation(in);
        }

        public VMapLocation[] newArray(int size) {
            return new VMapLocation[size];
        }
    };
}
