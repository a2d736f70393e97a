package com.pelnenix.bearing.client.util.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import greendroid.image.ImageCache;

/**
 * Headless retained fragment that holds the memory and disk bitmap caches across activity
 * recreation. The manager lookup is by TAG, so there is only one per fragment manager.
 */
public class BitmapsCacheRetainFragment extends Fragment {
    private static final String TAG = BitmapsCacheRetainFragment.class.getSimpleName();

    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, i.e. 10 MB of disk cache.
     */
    final int DISK_CACHE_SIZE = 1024 * 1024 * 10;
    /**
     * Default used when no arguments are given or the given subdirectory is null or empty.
     */
    private String diskCacheDir = "icons";
    private ImageCache memoryCache;
    private DiskLruImageCache diskLruCache;
    private final Object diskCacheLock = new Object();
    /**
     * Starts out true, set to false when we're done being initialized.
     * Basically, disk cache init can be slow so we wait for it to finish before using it.
     */
    private boolean diskCacheStarting = true;

    /**
     * Call this method with the Activity's current fragment manager to get an instance of this class.
     * You shouldn't construct it directly.
     * @param fm the fragment manager to look up or add the fragment in
     * @param diskCacheSubDir the sub directory name in the device's cache directory where this fragment will store the disk
     *                   cache. This should be a short, human readable name, and also unique relative to other image caches.
     *                   Good examples are: venue_icons, map_icons
     * @param activity current activity
     * @return the existing or newly added fragment, or null if none exists and the activity is finishing
     */
    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fm, String diskCacheSubDir,
                                                                        Activity activity) {
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fm.findFragmentByTag(TAG);
        // An existing fragment is returned as is, so a different diskCacheSubDir passed later is
        // ignored. If none exists and the activity is finishing, this returns null.
        if (fragment == null && !activity.isFinishing()) {
            fragment = new BitmapsCacheRetainFragment();
            Bundle args = new Bundle();
            args.putString("diskCacheSubDir", diskCacheSubDir);
            fragment.setArguments(args);
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so onCreate and the disk init run once rather than on every configuration
        // change.
        setRetainInstance(true);
        initMemoryCache();
        final Bundle args = getArguments();
        if (args != null) {
            // Must come before InitDiskCacheTask starts, because the task reads diskCacheDir.
            setDiskCacheSubdirectory(args.getString("diskCacheSubDir", "icons"));
        }
        // Disk init runs off the main thread, and getBitmapFromDiskCache waits on diskCacheLock
        // until it finishes.
        new InitDiskCacheTask().execute();
    }

    private void initMemoryCache() {
        memoryCache = ImageCache.from(ApplicationDelegate.getContext());
    }

    /**
     * Adds the given bitmap to the mem cache, and refreshes it in the disk cache if already there.
     * @param key the unique string for this bitmap
     * @param bitmap the bitmap to cache. if null, this call is a no-op
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (bitmap == null || key == null) return;
        // For example, "a/b.png" becomes "a_b.png". Keys that differ only by / versus _ therefore
        // share one entry.
        key = flattenCacheKey(key);

        if (memoryCache != null) {
            memoryCache.put(key, bitmap);
        }

        synchronized(diskCacheLock) {
            // the bitmap is not written to the disk cache if it was not already cached there.
            // we'll only cache things that we were already caching
            if (diskLruCache != null && diskLruCache.containsKey(key)) {
                diskLruCache.put(key, bitmap);
            }
        }
    }

    /**
     * Makes a cache key (relative to disk cache and mem cache) safe for cache consumption.
     * For now, just replaces / with _.
     * @param key the key to flatten
     * @return the flattened key
     */
    String flattenCacheKey(String key) {
        return key.replace("/", "_");
    }

    public void setDiskCacheSubdirectory(String diskCacheSubdir) {
        if (StringUtility.isNullOrEmpty(diskCacheSubdir)) return;
        this.diskCacheDir = diskCacheSubdir;
    }

    /**
     * Looks up the given key in the memory cache.
     * @param key The unique key for the bitmap. If null, the return result is always null.
     * @return bitmap or null if not found
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (key == null || memoryCache == null) return null;

        key = flattenCacheKey(key);
        return memoryCache.get(key);
    }

    /**
     * May block the calling thread until disk init or clearAllCaches finishes. Returns null once
     * the caches are cleared.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        key = flattenCacheKey(key);

        synchronized (diskCacheLock) {
            // The loop re-checks the flag after each wake-up. An interrupt is logged and waiting
            // continues.
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    CCLogger.error(TAG, "getBitmapFromDiskCache", String.format("Error while waiting for disk cache [key=%s]. Error message = %s", key, e.getLocalizedMessage()), e);
                }
            }
            if (diskLruCache != null) {
                return diskLruCache.getBitmap(key);
            }
        }
        return null;
    }

    public void clearMemoryCache() {
        if (memoryCache != null) {
            memoryCache.flush();
        }
    }

    public synchronized void clearAllCaches() {
        synchronized (diskCacheLock) {
            if (diskLruCache != null) diskLruCache.clearCache();
            // With the cache null, later adds and reads skip the disk.
            diskLruCache = null;
            // Clearing the flag lets any reader blocked in getBitmapFromDiskCache return null
            // instead of waiting forever.
            diskCacheStarting = false; // done dealing with disk cache
            diskCacheLock.notifyAll(); // Wake any waiting thread
        }

        clearMemoryCache();
        memoryCache = null;
    }

    @Override
    public void onDestroy() {
        clearAllCaches();
        super.onDestroy();
    }

    class InitDiskCacheTask extends NamedAsyncTask<Void, Void, Void> {

        @Override
        protected Void doNamedInBackground() {
            synchronized (diskCacheLock) {
                diskLruCache = new DiskLruImageCache(ApplicationDelegate.getContext(), diskCacheDir, DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
                // Only cleared while holding the lock, so waiting readers see the new cache once
                // they wake.
                diskCacheStarting = false; // done initializing
                diskCacheLock.notifyAll(); // Wake any waiting thread
            }
            return null;
        }
    }
}
