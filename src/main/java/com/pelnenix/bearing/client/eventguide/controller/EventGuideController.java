package com.pelnenix.bearing.client.eventguide.controller;

import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * The event's home screen. Only what sign-in's login prompt needs, until the event guide (GuideActivity) lands.
 */
public class EventGuideController extends BaseGameActivity {

    public void returnToEventDirectory() {
        startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        finish();
    }
}
