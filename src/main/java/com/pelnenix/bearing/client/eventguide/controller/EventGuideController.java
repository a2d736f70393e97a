package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * The event guide's home screen, where opening an event ends: the launch area of the selected
 * event in the centre and, where the layout has one, the side drawer.
 */
public class EventGuideController extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActiveEvent() == null) {
            backToAllEvents();
            return;
        }
        if (savedInstanceState == null) {
            exchangeFragmentByTag(new LaunchAreaFragment(), "centerFragment", R.id.content_frame);
            if (findViewById(R.id.drawer_container) != null) {
                exchangeFragmentByTag(new NavigationItemFragment(),
                        ApplicationDelegate.isTablet() ? "drawerFragmentTablet" : "drawerFragmentPhone", R.id.drawer_container);
            }
        }
    }
}
