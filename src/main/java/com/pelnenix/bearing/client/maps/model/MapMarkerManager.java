/*
 * Connects a map screen to its marker data source. Footer taps, searches and reloads first clear
 * the shown markers through the delegate, then start a new load on the data source. The data
 * source reports back through the callback methods here, which pass each result on to the
 * delegate. The delegate may be null or be replaced at any time, so each forwarding step checks it
 * when it runs. onClick reads the footer that initViews stores, so initViews must run before a
 * footer button can be clicked.
 */
package com.pelnenix.bearing.client.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.model.Map;

import java.util.List;

/**
 * Finds the markers of one map: loads them from its data source for the filter picked in the
 * footer (all locations, bookmarks, reminders) or for a search, and hands them to its delegate on
 * the main thread.
 */
public class MapMarkerManager implements MapMarkerDataSource.MapMarkerDataSourceDelegate, CCMapConstants,
        View.OnClickListener {
    /**
     * BUTTONS[i] belongs to MODES[i]: onClick turns the clicked view's id into a filter by index,
     * so both arrays must keep the same length and order.
     */
    private static final int[] BUTTONS = {R.id.cc_event_map_footer_location, R.id.cc_event_map_footer_bookmarks,
            R.id.cc_event_map_footer_reminders};
    private static final MapFilterMode[] MODES = {MapFilterMode.ALL, MapFilterMode.BOOKMARKS, MapFilterMode.REMINDERS};

    public interface MapMarkerManagerDelegate {
        /** The search gives way to a filter; anchor is the footer button that was picked, or null. */
        void clearSearch(View anchor);

        void onMarkersCleared();

        void onMarkersAdded(BaseLocation... markers);

        void onMarkersLoaded(boolean hasQuery);

        void onNoResults();

        void onCalloutLocation(BaseLocation location);
    }

    /**
     * Created in the constructor with this manager as its delegate, so every load started here
     * reports back through onReceiveResults, onNoResults, onNoMoreResults and
     * setCurrentCalloutLocation.
     */
    private final MapMarkerDataSource dataSource;
    /**
     * Bound to the main looper; only onNoResults and setCurrentCalloutLocation post through it,
     * while the other callbacks reach the delegate on whatever thread the data source calls them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MapMarkerManagerDelegate delegate;
    private View footer;

    public MapMarkerManager(Map map, MapMarkerManagerDelegate delegate) {
        dataSource = new MapMarkerDataSource(map);
        dataSource.setDelegate(this);
        this.delegate = delegate;
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public void initViews(View footer) {
        this.footer = footer;
        for (int id : BUTTONS) {
            footer.findViewById(id).setOnClickListener(this);
        }
    }

    /** Shows all locations, with the footer's location button picked when there is a footer. */
    public void selectDefaultButton() {
        if (footer != null) {
            // Going through onClick has the same effect as a user tap: clearSearch with the
            // location button, the selection updated, markers cleared and the ALL filter loaded.
            onClick(footer.findViewById(BUTTONS[0]));
        } else {
            // With no footer there is no button to select, and clearSearch is not called.
            clearMarkers();
            dataSource.applyFilter(MapFilterMode.ALL).load();
        }
    }

    @Override
    public void onClick(View button) {
        if (delegate != null) {
            delegate.clearSearch(button);
        }
        // Stays ALL when the view's id matches none of BUTTONS.
        MapFilterMode mode = MODES[0];
        for (int i = 0; i < BUTTONS.length; i++) {
            // Selects only the clicked button and deselects the rest; clicking the bookmarks
            // button (index 1) also sets mode to MODES[1], BOOKMARKS.
            footer.findViewById(BUTTONS[i]).setSelected(BUTTONS[i] == button.getId());
            if (BUTTONS[i] == button.getId()) {
                mode = MODES[i];
            }
        }
        // Markers are cleared before the load starts, so results from the new filter arrive on an
        // empty map.
        clearMarkers();
        dataSource.applyFilter(mode).load();
    }

    public void searchForMarkers(String term) {
        searchForMarkers(new Object[]{term});
    }

    public void searchForMarkers(Object[] terms) {
        // A search applies no footer filter, so every button is shown unselected; the footer is
        // null until initViews runs.
        if (footer != null) {
            for (int id : BUTTONS) {
                footer.findViewById(id).setSelected(false);
            }
        }
        clearMarkers();
        dataSource.search(terms);
    }

    public void reload() {
        clearMarkers();
        dataSource.reload();
    }

    public void setPrimaryLocations(List<String> locationOids) {
        dataSource.setPrimaryLocations(locationOids);
    }

    public boolean isPrimaryLocation(BaseLocation location) {
        return dataSource.isPrimaryLocation(location);
    }

    private void clearMarkers() {
        if (delegate != null) {
            delegate.onMarkersCleared();
        }
    }

    @Override
    public void onReceiveResults(BaseLocation... mapLocations) {
        if (delegate != null) {
            delegate.onMarkersAdded(mapLocations);
        }
    }

    @Override
    public void onNoResults() {
        // Posted so the delegate runs on the main thread; the delegate is checked when the task
        // runs, so a delegate removed in between gets nothing.
        mainHandler.post(() -> {
            if (delegate != null) {
                delegate.onNoResults();
            }
        });
    }

    @Override
    public void onNoMoreResults(boolean hasQuery) {
        // hasQuery is passed through unchanged, so the delegate can tell whether the finished load
        // came from a search or a filter.
        if (delegate != null) {
            delegate.onMarkersLoaded(hasQuery);
        }
    }

    @Override
    public void setCurrentCalloutLocation(BaseLocation location) {
        mainHandler.post(() -> {
            if (delegate != null) {
                delegate.onCalloutLocation(location);
            }
        });
    }
}
