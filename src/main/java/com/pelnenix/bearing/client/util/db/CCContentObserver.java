package com.pelnenix.bearing.client.util.db;

import android.database.ContentObserver;
import android.net.Uri;

/**
 * Registers the content observer of its owner (a service or other component that supplies its
 * own observer and context) for URIs, and unregisters it from all of them at once.
 */
public class CCContentObserver {

    public interface ContentObserverWrapper {
        ContentObserver getContentObserver();

        android.content.Context getContext();
    }

    private final ContentObserverWrapper wrapper;

    public CCContentObserver(ContentObserverWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void registerSelf(Uri uri, boolean notifyForDescendants) {
        wrapper.getContext().getContentResolver()
                .registerContentObserver(uri, notifyForDescendants, wrapper.getContentObserver());
    }

    public void unregisterSelf() {
        ContentObserver observer = wrapper.getContentObserver();
        if (observer != null) {
            wrapper.getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }
}
