package com.pelnenix.bearing.client.maps;

import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.ModelFixtures;
import com.pelnenix.bearing.client.model.SyncObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapMarkersTest {

    /** The event of every map test: map m1 (a picture) with four locations, two sessions, one bookmark. */
    public static void eventWithMaps() {
        ModelFixtures.selectEvent("e1");
        row(new Map(), "m1", "name", "Floor 1", "type", "IMAGE");
        row(new Map(), "m2", "name", "City", "type", "GEO");
        row(new Location(), "l1", "name", "Hall A", "map_oid", "m1", "coordinates", "10,20");
        row(new Location(), "l2", "name", "Hall B", "map_oid", "m1", "coordinates", "100,200");
        row(new Location(), "l3", "name", "Info Desk", "map_oid", "m1", "coordinates", "50,50", "is_persisted", true);
        row(new Location(), "l4", "name", "Hotel", "map_oid", "m2", "latitude", 40.75, "longitude", -73.99);
        row(new Location(), "l5", "name", "Annex", "map_oid", "m1", "coordinates", "70,70");
        row(new com.pelnenix.bearing.client.model.Session(), "s1", "name", "Keynote", "location_oid", "l1");
        row(new com.pelnenix.bearing.client.model.Session(), "s2", "name", "Workshop", "location_oid", "l2");
        row(new Bookmark(), "b1", "entity_table_name", "activities", "entity_record_oid", "s1");
    }

    @com.pelnenix.bearing.client.model.DatabaseTable(tableName = "bookmarks")
    public static class Bookmark extends SyncObject {
        @Override
        public java.util.LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
            java.util.LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
            map.put("entity_table_name", String.class);
            map.put("entity_record_oid", String.class);
            return map;
        }
    }

    /** Runs the main looper until the condition holds (5 s at most). */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private final List<BaseLocation> markers = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private BaseLocation callout;
    private MapMarkerManager manager;

    @Before
    public void setUp() {
        eventWithMaps();
        manager = new MapMarkerManager(SyncObject.findFirstByOid(Map.class, "m1"), new MapMarkerManager.MapMarkerManagerDelegate() {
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
    }

    @After
    public void tearDown() {
        Event.setSelectedEvent((Event) null);
    }

    private TreeSet<String> load(Runnable action) throws InterruptedException {
        events.clear();
        action.run();
        await(() -> events.stream().anyMatch(e -> e.startsWith("loaded")));
        TreeSet<String> oids = new TreeSet<>();
        for (BaseLocation marker : markers) {
            oids.add(marker.getLocationOid() + ":" + marker.getLocations().size());
        }
        return oids;
    }

    @Test
    public void markersFollowTheFilterTheSearchAndTheData() throws InterruptedException {
        View footer = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.view_event_map, null);
        manager.initViews(footer);
        assertEquals("[l1:2, l2:2, l3:1, l5:1]", load(manager::selectDefaultButton).toString());
        assertTrue(footer.findViewById(R.id.cc_event_map_footer_location).isSelected());

        // bookmarks: the bookmarked session at its location, and the persisted location
        assertEquals("[l1:1, l3:1]", load(() -> footer.findViewById(R.id.cc_event_map_footer_bookmarks).performClick()).toString());
        assertEquals("[clearSearch, loaded false]", events.toString());
        assertEquals("[l3:1]", load(() -> footer.findViewById(R.id.cc_event_map_footer_reminders).performClick()).toString());

        // a search runs over all locations, by name or by oid; one result becomes the callout
        assertEquals("[l2:1]", load(() -> manager.searchForMarkers("work")).toString());
        assertEquals("l2", callout.getLocationOid());
        assertFalse(footer.findViewById(R.id.cc_event_map_footer_reminders).isSelected());
        assertEquals("[l1:2, l3:1]", load(() -> manager.searchForMarkers(new Object[]{"l1", "l3"})).toString());
        assertEquals("[]", load(() -> manager.searchForMarkers("nothing")).toString());
        assertTrue(events.contains("none"));

        // reload repeats the last search on fresh data
        row(new Location(), "l6", "name", "Workshop Room", "map_oid", "m1", "coordinates", "5,5");
        load(() -> manager.searchForMarkers("work"));
        assertEquals("[l2:1, l6:1]", load(manager::reload).toString());
    }

    @Test
    public void primaryLocationsShowOnAPictureMapWhateverTheFilter() throws InterruptedException {
        manager.setPrimaryLocations(Collections.singletonList("l2"));
        TreeSet<String> shown = load(() -> manager.searchForMarkers("Hall A"));
        assertEquals("[l1:2, l2:2]", shown.toString());
        for (BaseLocation marker : markers) {
            assertEquals(marker.getLocationOid().equals("l2"), manager.isPrimaryLocation(marker));
        }
    }
}
