/*
 * On first creation turns the intent's parameters into fragment arguments and fills in a map oid
 * when none is given. It then adds one EventMapFragment under a fixed tag. Back is offered to that
 * fragment first.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.ArrayList;

/**
 * The map screen, opened by "nx://map" with the parameters of BaseMapFragment: "oid" (the map),
 * "search" and "locationOids". Without a map oid it shows the map of the first location given, else
 * the event's first map.
 */
public class EventMapActivity extends BaseToolbarActivity {
    static final String FRAGMENT_TAG = "centerFragment";

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_map_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second map on top of it.
        if (savedInstanceState != null) {
            return;
        }
        Bundle args = NavigatorUrl.arguments(getIntent());
        if (args.getString("oid") == null) {
            ArrayList<String> oids = args.getStringArrayList("locationOids");
            // locationOids may come as a string list or as a single string; the first list entry
            // is used, else the single value.
            String locationOid = oids != null && !oids.isEmpty() ? oids.get(0) : args.getString("locationOids");
            Location location = SyncObject.findFirstByOid(Location.class, locationOid);
            // A location with a map_oid picks that map. Otherwise, including when there is no
            // location, the first map row is used. With neither, "oid" is stored as null.
            Map map = location != null && location.getAsString("map_oid") != null
                    ? SyncObject.findFirstByOid(Map.class, location.getAsString("map_oid"))
                    : SyncObject.findFirstByCriteria(Map.class, null);
            args.putString("oid", map != null ? map.getOid() : null);
        }
        Fragment fragment = new EventMapFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, FRAGMENT_TAG).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // The activity handles Back itself only when the fragment is not a listener or its
        // onBackPressed returns false.
        if (!(fragment instanceof OnBackPressedListener) || !((OnBackPressedListener) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
