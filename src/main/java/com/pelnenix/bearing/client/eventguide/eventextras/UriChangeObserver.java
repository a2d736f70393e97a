/*
 * Keeps one ContentObserver for each observer and URI pair, so adding the same pair twice
 * registers it only once, and removing that pair unregisters it. Each registration also watches
 * descendant URIs. Every change, whatever its selfChange flag, reaches the observer with the URI
 * it was registered under, not the URI that changed.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells its observers, on the main thread, of changes under the content URIs they watch.
 */
public class UriChangeObserver {

    public interface ChangeObserver {
        void onChange(Uri uri);
    }

    private final Context context;
    /**
     * The outer key is the caller's observer and the inner key is the watched URI. The value is
     * the platform observer that removeUriObserver must hand back to the resolver.
     */
    private final Map<ChangeObserver, Map<Uri, ContentObserver>> registered = new HashMap<>();

    public UriChangeObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addUriObserver(final Uri uri, final ChangeObserver observer) {
        Map<Uri, ContentObserver> byUri = registered.computeIfAbsent(observer, o -> new HashMap<>());
        if (byUri.containsKey(uri)) {
            return;
        }
        ContentObserver contentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                observer.onChange(uri);
            }
        };
        byUri.put(uri, contentObserver);
        context.getContentResolver().registerContentObserver(uri, true, contentObserver);
    }

    public void removeUriObserver(Uri uri, ChangeObserver observer) {
        Map<Uri, ContentObserver> byUri = registered.get(observer);
        ContentObserver contentObserver = byUri == null ? null : byUri.remove(uri);
        if (contentObserver != null) {
            context.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }
}
