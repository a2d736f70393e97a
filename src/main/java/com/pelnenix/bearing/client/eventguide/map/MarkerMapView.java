/*
 * Markers are held in an ordered list, and primary ones are also held in a set that colours them
 * red instead of blue. positionOf maps each marker to view pixels for both onDraw and the tap hit
 * test, so a marker is tapped where it is drawn. Image markers go through the image matrix. Other
 * markers use the camera when one is set, else a fit over all markers.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.GeoLocation;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.ImageLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The map of the map screen with its markers. An image map draws its picture (the image drawable)
 * and each marker at its point of the picture. For a GEO map this view stands in for the map SDK's
 * tile renderer, which is not rebuilt: it draws no tiles and places each marker by its Web Mercator
 * position around a camera (centre and zoom), or fits the markers into the view without one.
 */
public class MarkerMapView extends AppCompatImageView {

    public interface OnMarkerClickListener {
        void onMarkerClick(BaseLocation marker);
    }

    private final List<BaseLocation> markers = new ArrayList<>();
    private final Set<BaseLocation> primary = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius is 8 dp in pixels, e.g. 24 at density 3. It also sets the fit padding and how far
     * a tap may land from a marker.
     */
    private final float radius;
    /**
     * Null means the markers are fitted to the view; setCamera sets it from the projected centre
     * and fitToMarkers clears it.
     */
    private PointF camera;
    private float zoom;
    private OnMarkerClickListener listener;

    public MarkerMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        radius = 8 * getResources().getDisplayMetrics().density;
    }

    public void setCamera(LatLng center, float zoom) {
        camera = GeoLocation.project(center);
        this.zoom = zoom;
        invalidate();
    }

    public void fitToMarkers() {
        camera = null;
        invalidate();
    }

    public void clearMarkers() {
        markers.clear();
        primary.clear();
        invalidate();
    }

    public void addMarker(BaseLocation marker, boolean isPrimary) {
        markers.add(marker);
        if (isPrimary) {
            primary.add(marker);
        }
        invalidate();
    }

    public List<BaseLocation> getMarkers() {
        return markers;
    }

    public boolean isPrimary(BaseLocation marker) {
        return primary.contains(marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.listener = listener;
    }

    /** Where the marker is drawn in this view. */
    public PointF positionOf(BaseLocation marker) {
        PointF p = marker.getPosition();
        if (marker instanceof ImageLocation && getDrawable() != null) {
            float[] xy = {p.x, p.y};
            // Under FIT_CENTER the image matrix maps picture coordinates to where the drawable is
            // shown. Padding is added because the matrix does not include it.
            getImageMatrix().mapPoints(xy);
            return new PointF(xy[0] + getPaddingLeft(), xy[1] + getPaddingTop());
        }
        if (camera != null) {
            // Each zoom level doubles the scale; e.g. at zoom 15 a projected offset of 0.001 lands
            // about 32.8 pixels from the view centre.
            float scale = (float) Math.pow(2, zoom);
            return new PointF((p.x - camera.x) * scale + getWidth() / 2f, (p.y - camera.y) * scale + getHeight() / 2f);
        }
        RectF bounds = new RectF(p.x, p.y, p.x, p.y);
        for (BaseLocation other : markers) {
            PointF q = other.getPosition();
            bounds.union(q.x, q.y);
        }
        float pad = 2 * radius, width = getWidth() - 2 * pad, height = getHeight() - 2 * pad;
        // The smaller scale of the two axes keeps every marker inside the padded box. The 1e-6
        // floor avoids dividing by zero when all markers share an x or a y, so the other axis
        // decides the scale.
        float scale = Math.min(width / Math.max(bounds.width(), 1e-6f), height / Math.max(bounds.height(), 1e-6f));
        // Leftover space on the looser axis is split evenly, which centres the markers; e.g. a
        // single marker lands in the middle of the view.
        return new PointF(pad + (p.x - bounds.left) * scale + (width - bounds.width() * scale) / 2,
                pad + (p.y - bounds.top) * scale + (height - bounds.height() * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (BaseLocation marker : markers) {
            PointF p = positionOf(marker);
            paint.setColor(primary.contains(marker) ? Color.RED : Color.BLUE);
            canvas.drawCircle(p.x, p.y, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            BaseLocation nearest = null;
            // A tap picks the nearest marker within three radii of the finger. On a tie the
            // earlier marker is kept, since only a strictly smaller distance replaces it.
            float best = 3 * radius;
            for (BaseLocation marker : markers) {
                PointF p = positionOf(marker);
                float distance = (float) Math.hypot(p.x - event.getX(), p.y - event.getY());
                if (distance < best) {
                    best = distance;
                    nearest = marker;
                }
            }
            if (nearest != null && listener != null) {
                listener.onMarkerClick(nearest);
            }
            performClick();
        }
        // Returning true for every event keeps the whole gesture coming to this view, including
        // the ACTION_UP it acts on.
        return true;
    }
}
