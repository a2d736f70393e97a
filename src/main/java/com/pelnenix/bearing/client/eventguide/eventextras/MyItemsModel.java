package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Event;

/**
 * The drawer's group of the user's own screens: the launch items whose URL starts "nx://my".
 */
public class MyItemsModel extends EventGuideItemsModel {

    public MyItemsModel(Resources resources, Event event, UriChangeObserver observer, LocalBroadcastManager broadcastManager) {
        super(resources, event, observer, broadcastManager);
    }

    @Override
    protected boolean mine() {
        return true;
    }
}
