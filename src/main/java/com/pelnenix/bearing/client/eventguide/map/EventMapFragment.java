/*
 * Without a map the base layout is used and view setup stops early. With a map it sets the title,
 * hooks up the marker view and callout, and starts the marker manager. The manager reports back
 * through the onMarkers callbacks, which clear or add markers on the view and refit it after a
 * query. Marker taps and cleared markers both end in onCalloutLocation.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Map;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The map screen's map: the map's picture or GEO view with its markers, a callout for the marker
 * picked, and the search and filters of BaseMapFragment. A GEO map opens on the camera its
 * settings give ("latitude", "longitude", "zoom"), else fitted to its markers.
 */
public class EventMapFragment extends BaseMapFragment implements MarkerMapView.OnMarkerClickListener {
    /**
     * Both views stay null when there is no map, so each callback checks them before use.
     */
    private MarkerMapView mapView;
    private TextView callout;

    @Override
    protected int getLayoutId() {
        return getTheMap() != null ? R.layout.view_event_map : super.getLayoutId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getTheMap() == null) {
            return;
        }
        getActivity().setTitle(getTheMap().getName());
        mapView = view.findViewById(R.id.cc_event_map_view);
        callout = view.findViewById(R.id.cc_event_map_callout);
        mapView.setOnMarkerClickListener(this);
        HashMap<String, String> settings = getMapSettings();
        // IMAGE maps load their picture into the marker view. Other types use the settings camera
        // only when both latitude and longitude are present, with zoom defaulting to 15; without
        // them the view fits itself to its markers.
        if (getTheMap().getType() == Map.MapType.IMAGE) {
            if (!TextUtils.isEmpty(getTheMap().getImageUrl())) {
                Glide.with(this).load(getTheMap().getImageUrl()).into(mapView);
            }
        } else if (settings.containsKey("latitude") && settings.containsKey("longitude")) {
            mapView.setCamera(new LatLng(Double.parseDouble(settings.get("latitude")),
                    Double.parseDouble(settings.get("longitude"))), Float.parseFloat(settings.getOrDefault("zoom", "15")));
        }

        // Primary locations are set before any search, so the markers that search adds are flagged
        // and drawn as primary.
        getMapMarkerManager().setPrimaryLocations(getPrimaryLocationOids());
        // The opening search is chosen in this order: a submitted text search, then the primary
        // locations as a locationOids search, then the default button, which is chosen only when
        // no footer is showing.
        if (!TextUtils.isEmpty(submittedSearchString)) {
            getMapMarkerManager().searchForMarkers(submittedSearchString);
        } else if (hasPrimaryLocation()) {
            Bundle locations = new Bundle();
            locations.putStringArrayList("locationOids", new ArrayList<>(getPrimaryLocationOids()));
            doSearch(locations);
        } else if (!isFooterShown()) {
            getMapMarkerManager().selectDefaultButton();
        }
    }

    private boolean isFooterShown() {
        // Returns false while the view does not exist or the layout has no footer container.
        View footer = getView() != null ? getView().findViewById(R.id.cc_event_map_footer_container) : null;
        return footer != null && footer.getVisibility() == View.VISIBLE;
    }

    /** A submitted text search is the one Back and the footer clear. */
    @Override
    protected boolean doSearch(Bundle extras) {
        // The text is stored only when the base class handled the search and the extras hold
        // "search"; a search by location only keeps the stored text.
        boolean handled = super.doSearch(extras);
        if (handled && extras.containsKey("search")) {
            submittedSearchString = extras.getString("search");
        }
        return handled;
    }

    /** Without a footer to click, clearing the search shows all locations again. */
    @Override
    public void clearSearch(View anchor) {
        super.clearSearch(anchor);
        // The default button is selected again only when there is no anchor view, a map and marker
        // view are present, and no footer is showing.
        if (anchor == null && getTheMap() != null && mapView != null && !isFooterShown()) {
            getMapMarkerManager().selectDefaultButton();
        }
    }

    @Override
    public void onMarkersCleared() {
        if (mapView == null) {
            return;
        }
        mapView.clearMarkers();
        // Clearing the markers also hides the callout.
        onCalloutLocation(null);
    }

    @Override
    public void onMarkersAdded(BaseLocation... markers) {
        if (mapView == null) {
            return;
        }
        for (BaseLocation marker : markers) {
            mapView.addMarker(marker, getMapMarkerManager().isPrimaryLocation(marker));
        }
    }

    @Override
    public void onMarkersLoaded(boolean hasQuery) {
        // Only query results refit the view, and only when it has at least one marker; an empty
        // result keeps the current framing.
        if (hasQuery && mapView != null && !mapView.getMarkers().isEmpty()) {
            mapView.fitToMarkers();
        }
    }

    @Override
    public void onNoResults() {
        Toast.makeText(getContext(), R.string.map_search_no_results, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCalloutLocation(BaseLocation location) {
        if (callout == null) {
            return;
        }
        callout.setVisibility(location == null ? View.GONE : View.VISIBLE);
        if (location != null) {
            // The callout shows the title, then one line for each entry whose table is not
            // "locations"; e.g. a location with two such entries shows three lines.
            StringBuilder text = new StringBuilder(location.getTitle());
            for (VMapLocation row : location.getLocations()) {
                if (!"locations".equals(row.getEntityTableName())) {
                    text.append('\n').append(row.getEntityName());
                }
            }
            callout.setText(text);
        }
    }

    @Override
    public void onMarkerClick(BaseLocation marker) {
        onCalloutLocation(marker);
    }
}
