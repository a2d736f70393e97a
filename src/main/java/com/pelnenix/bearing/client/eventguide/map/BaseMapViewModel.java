/*
 * Holds a MapMarkerManager for the ViewModel's lifetime, so a recreated map screen can take back
 * the manager set before instead of building a new one.
 */
package com.pelnenix.bearing.client.eventguide.map;

import androidx.lifecycle.ViewModel;

import com.pelnenix.bearing.client.maps.model.MapMarkerManager;

/**
 * Keeps a map screen's marker manager across configuration changes.
 */
public class BaseMapViewModel extends ViewModel {
    private MapMarkerManager markerManager;

    public MapMarkerManager getMarkerManager() {
        return markerManager;
    }

    public void setMarkerManager(MapMarkerManager markerManager) {
        this.markerManager = markerManager;
    }
}
