package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Brings the pictures of the selected event's maps onto the device (into the image cache), so its
 * image maps open without a connection. Run when the event's database was built anew.
 */
public class MapInflateManager {
    private static final String TAG = MapInflateManager.class.getSimpleName();
    private static MapInflateManager instance;

    private final Context context;

    private MapInflateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MapInflateManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapInflateManager(context);
        }
        return instance;
    }

    public void startMapUnpack() {
        for (Map map : SyncObject.findByCriteria(Map.class, "image_url IS NOT NULL AND image_url <> ''")) {
            CCLogger.log(TAG, "unpacking map " + map.getOid());
            Glide.with(context).downloadOnly().load(map.getImageUrl()).submit();
        }
    }
}
