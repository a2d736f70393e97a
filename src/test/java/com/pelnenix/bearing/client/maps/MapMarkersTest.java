/*
 * Drives a MapMarkerManager against an event downloaded from a local hub, recording its delegate
 * callbacks. Marker add and clear callbacks keep the markers list in step with the manager. Other
 * callbacks are logged as strings in events, or kept in callout. load runs one manager action,
 * waits on the main looper for a "loaded" callback, then reduces the markers to a sorted string.
 * The steps of the single test build on each other: reload repeats the search made just before it,
 * and primary locations stay set for the last search.
 */
package com.pelnenix.bearing.client.maps;

import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.EventAggregateSync;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.StorageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import hub.HubServer;
import hub.HubStore;

@RunWith(RobolectricTestRunner.class)
public class MapMarkersTest {

    /** The event of the map tests, downloaded from the stand-in hub (picture map m1, GEO map m2); s1 bookmarked. */
    public static void eventWithMaps() throws Exception {
        // The download runs inside the try block, so the hub is still serving while data is
        // fetched, and it is closed afterwards.
        try (HubServer hub = HubServer.start(HubStore.fromResource("/hub/maps.json"))) {
            // The current data center's host is pointed at the local hub, so the sync URLs reach
            // it.
            HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
            // The progress callback is ignored.
            EventAggregateSync.download("e1", EventAggregateSync.fetchUrl("e1"), "event", percent -> { });
        }
        StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT).getDatabase().execSQL(
                "INSERT INTO bookmarks (entity_table_name, entity_record_oid) VALUES (?, ?)", new Object[]{"activities", "s1"});
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms and idles the main looper each time, so posted callbacks can run and
        // change the condition.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // rather than returning quietly.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Replaced only through onMarkersCleared and onMarkersAdded, so it mirrors what the manager
     * currently shows.
     */
    private final List<BaseLocation> markers = new ArrayList<>();
    /**
     * Callback log in arrival order, for example "clearSearch" then "loaded false".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last location passed to onCalloutLocation.
     */
    private BaseLocation callout;

    @After
    public void tearDown() {
        // The selected event is static state, so it is reset after each test.
        Event.setSelectedEvent((Event) null);
    }

    private String load(Runnable action) throws InterruptedException {
        // Cleared first so the wait below sees only a "loaded" entry caused by this action.
        events.clear();
        action.run();
        await(() -> events.stream().anyMatch(e -> e.startsWith("loaded")));
        // A TreeSet sorts and merges the entries, so the result does not depend on marker order. A
        // marker l1 holding two locations gives "l1:2".
        TreeSet<String> oids = new TreeSet<>();
        for (BaseLocation marker : markers) {
            oids.add(marker.getLocationOid() + ":" + marker.getLocations().size());
        }
        return oids.toString();
    }

    @Test
    public void markersFollowTheFilterTheSearchTheDataAndThePrimaryLocations() throws Exception {
        eventWithMaps();
        MapMarkerManager manager = new MapMarkerManager(SyncObject.findFirstByOid(Map.class, "m1"),
                new MapMarkerManager.MapMarkerManagerDelegate() {
                    public void clearSearch(View anchor) {
                        events.add("clearSearch");
                    }

                    public void onMarkersCleared() {
                        markers.clear();
                    }

                    public void onMarkersAdded(BaseLocation... added) {
                        markers.addAll(Arrays.asList(added));
                    }

                    public void onMarkersLoaded(boolean hasQuery) {
                        events.add("loaded " + hasQuery);
                    }

                    public void onNoResults() {
                        events.add("none");
                    }

                    public void onCalloutLocation(BaseLocation location) {
                        callout = location;
                    }
                });
        // The inflated map layout gives initViews the footer views, among them the reminders
        // filter clicked below.
        View footer = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.view_event_map, null);
        manager.initViews(footer);
        View reminders = footer.findViewById(R.id.cc_event_map_footer_reminders);
        // no reminders: only the persisted location; picking a filter clears the search first
        assertEquals("[l3:1]", load(reminders::performClick));
        // The search is cleared before the load reports, and false means no query is active.
        assertEquals("[clearSearch, loaded false]", events.toString());

        // a search runs over all locations, by name or by oid; one result becomes the callout
        assertEquals("[l2:1]", load(() -> manager.searchForMarkers("work")));
        // With exactly one result, that location is handed to onCalloutLocation.
        assertEquals("l2", callout.getLocationOid());
        assertTrue(!reminders.isSelected() && events.contains("loaded true"));
        // An array of oids selects those locations directly; l1 comes back holding two locations.
        assertEquals("[l1:2, l3:1]", load(() -> manager.searchForMarkers(new Object[]{"l1", "l3"})));
        assertEquals("[]", load(() -> manager.searchForMarkers("nothing")));
        // An empty result also sends onNoResults.
        assertTrue(events.contains("none"));

        // reload repeats the last search on fresh data
        load(() -> manager.searchForMarkers("work"));
        // Adds l6 on map m1, whose name also contains "Work", so reload must find it without a new
        // search call.
        row(new Location(), "l6", "name", "Workshop Room", "map_oid", "m1", "coordinates", "5,5");
        assertEquals("[l2:1, l6:1]", load(manager::reload));

        // a picture map shows its primary locations beside the search
        manager.setPrimaryLocations(Collections.singletonList("l2"));
        // Beside the matches for "Hall A", the expected set holds the primary l2.
        assertEquals("[l1:2, l2:2]", load(() -> manager.searchForMarkers("Hall A")));
        // Only the marker for l2 is reported as primary.
        for (BaseLocation marker : markers) {
            assertEquals(marker.getLocationOid().equals("l2"), manager.isPrimaryLocation(marker));
        }
    }
}
