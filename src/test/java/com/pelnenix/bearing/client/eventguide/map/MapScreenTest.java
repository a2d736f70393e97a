/*
 * Opens the event map screen through navigator URLs and checks the markers it places, the footer
 * filters, search, back handling and camera placement. setUp builds the event and its maps through
 * MapMarkersTest.eventWithMaps, and tearDown clears the selected event so no test sees the
 * previous one. open() resolves the intent as the platform would and keeps the activity and its
 * MarkerMapView in fields. markers() waits for a given marker count and renders the oids as one
 * sorted string, with a trailing * on the primary marker.
 */
package com.pelnenix.bearing.client.eventguide.map;

import static com.pelnenix.bearing.client.maps.MapMarkersTest.await;
import static com.pelnenix.bearing.client.model.ModelFixtures.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.maps.MapMarkersTest;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Replaced on every open(), so a test that opens twice reads the second screen.
     */
    private EventMapActivity activity;
    private MarkerMapView mapView;

    @Before
    public void setUp() throws Exception {
        MapMarkersTest.eventWithMaps();
    }

    @After
    public void tearDown() {
        Event.setSelectedEvent((Event) null);
    }

    /** Opens the navigator URL as the platform would: the activity whose intent filter takes it. */
    private void open(String url) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), url);
        // resolveActivity with no flags finds the activity whose intent filter accepts the URL;
        // the assertion fails if the manifest sends it anywhere else.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(EventMapActivity.class.getName(), info.activityInfo.name);
        activity = Robolectric.buildActivity(EventMapActivity.class, intent).setup().get();
        mapView = activity.findViewById(R.id.cc_event_map_view);
    }

    private String markers(int count) throws InterruptedException {
        // Markers are placed after open() returns, so their count is awaited before they are read.
        await(() -> mapView.getMarkers().size() == count);
        // A TreeSet sorts the labels and drops duplicates, so the result does not depend on marker
        // order; markers l3 then l1 give "[l1, l3]".
        TreeSet<String> oids = new TreeSet<>();
        for (BaseLocation marker : mapView.getMarkers()) {
            oids.add(marker.getLocationOid() + (mapView.isPrimary(marker) ? "*" : ""));
        }
        return oids.toString();
    }

    @Test
    public void theMapOpensWithItsMarkersFiltersAndLiveData() throws InterruptedException {
        Event event = Event.getSelectedEvent();
        // My-stuff is enabled on the saved opened event here. The search test, which does not
        // enable it, expects the footer to be GONE.
        event.put("is_my_stuff_enabled", true);
        new OpenedEvent(event).save();
        open("nx://map?oid=m1");
        assertEquals("Floor 1", activity.getTitle().toString());
        assertEquals("[l1, l2, l3, l5]", markers(4));
        // The location item of the footer starts selected.
        assertTrue(activity.findViewById(R.id.cc_event_map_footer_location).isSelected());

        // The bookmarks filter narrows the map to two markers.
        activity.findViewById(R.id.cc_event_map_footer_bookmarks).performClick();
        assertEquals("[l1, l3]", markers(2));
        // A new location row on map m1 is persisted while the filter is on. It shows up as a third
        // marker without reopening, so the screen follows database changes.
        row(new Location(), "l6", "name", "Lounge", "map_oid", "m1", "coordinates", "5,5", "is_persisted", true);
        assertEquals("[l1, l3, l6]", markers(3));
    }

    @Test
    public void aSearchShowsTheLocationsFoundUntilBack() throws InterruptedException {
        open("nx://map?oid=m1");
        assertEquals(View.GONE, activity.findViewById(R.id.cc_event_map_footer_container).getVisibility());
        assertEquals("[l1, l2, l3, l5]", markers(4));
        // Idling the main looper first lets the toolbar menu be built before the search item is
        // looked up.
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setIconified(false);
        assertTrue(activity.isSearchViewExpanded());
        // Submitting the query "work" leaves one marker and opens its callout, whose text holds
        // the location's name and a second line.
        searchView.setQuery("work", true);
        assertEquals("[l2]", markers(1));
        TextView callout = activity.findViewById(R.id.cc_event_map_callout);
        await(() -> callout.getVisibility() == View.VISIBLE);
        assertEquals("Hall B\nWorkshop", callout.getText().toString());

        // The first back press closes the search and restores all four markers without finishing
        // the activity; the second back press finishes it.
        activity.onBackPressed();
        assertEquals("[l1, l2, l3, l5]", markers(4));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGeoMapOpensOnTheCameraOfItsSettingsOrOnTheLocationAsked() throws InterruptedException {
        // On map m2 only l4 lands at the exact center of the view; for each marker, the check is
        // that it is centered if and only if it is l4.
        open("nx://map?oid=m2");
        assertEquals("[l4, l7]", markers(2));
        for (BaseLocation marker : mapView.getMarkers()) {
            PointF p = mapView.positionOf(marker);
            assertEquals(marker.getLocationOid().equals("l4"), p.x == mapView.getWidth() / 2f && p.y == mapView.getHeight() / 2f);
        }

        // The detail-map URL for l4, with no table name, opens the map titled City with l4 as its
        // only marker, marked primary.
        open(NavigatorUrl.detailMapUrlWithTableNameAndOid(null, "l4"));
        assertEquals("City", activity.getTitle().toString());
        assertEquals("[l4*]", markers(1));
    }

    @Test
    public void aMapFragmentWithoutArgumentsStartsWithoutAMap() throws InterruptedException {
        open("nx://map?oid=m1");
        // A fragment created with no arguments is added beside the running one; reaching the
        // resumed state shows it starts without failing when it has no map.
        EventMapFragment bare = new EventMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(bare, "bare").commitNow();
        assertTrue(bare.isResumed());
    }
}
