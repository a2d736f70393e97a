package com.pelnenix.bearing.client.maps.model.location;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.client.model.Map.MapType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the map rows shown at one position into a marker, placed as its map's type says.
 */
public class LocationWrapperFactory {

    public static BaseLocation initWithLocation(VMapLocation location, MapType type) {
        return type == MapType.GEO ? new GeoLocation(location) : new ImageLocation(location);
    }

    /** A marker: the first row at its position and the rows merged into it. */
    public abstract static class BaseLocation {
        private final List<VMapLocation> locations = new ArrayList<>();

        BaseLocation(VMapLocation location) {
            locations.add(location);
        }

        public void addMergedLocation(VMapLocation location) {
            locations.add(location);
        }

        public List<VMapLocation> getLocations() {
            return locations;
        }

        public String getLocationOid() {
            return locations.get(0).getLocationOid();
        }

        public String getTitle() {
            return locations.get(0).getLocationName();
        }

        /** The position in map units: pixels of the picture, or world pixels of a GEO map at zoom 0. */
        public abstract PointF getPosition();
    }

    public static class ImageLocation extends BaseLocation {
        ImageLocation(VMapLocation location) {
            super(location);
        }

        @Override
        public PointF getPosition() {
            Point point = getLocations().get(0).getPoint();
            return new PointF(point.x, point.y);
        }
    }

    public static class GeoLocation extends BaseLocation {
        GeoLocation(VMapLocation location) {
            super(location);
        }

        public LatLng getLatLng() {
            return new LatLng(getLocations().get(0).getLatitude(), getLocations().get(0).getLongitude());
        }

        @Override
        public PointF getPosition() {
            return project(getLatLng());
        }

        /** Web Mercator: a 256-pixel world at zoom 0. */
        public static PointF project(LatLng latLng) {
            double sin = Math.sin(Math.toRadians(latLng.latitude));
            return new PointF((float) ((latLng.longitude + 180) / 360 * 256),
                    (float) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256));
        }
    }
}
