/*
 * Opens one DiskLruCache with one value per entry in the constructor. If that fails the field
 * stays null and every method quietly misses: containsKey is false, put writes nothing and
 * getBitmap is null. Keys become MD5 hex names, bitmaps are compressed with the given format and
 * quality on put and decoded on get, and all public methods are synchronized on the instance.
 */
package com.pelnenix.bearing.client.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept compressed in a sub directory of the app's cache directory, the least recently
 * used dropped past the size limit (on DiskLruCache; its entries are named by the key's MD5).
 */
public class DiskLruImageCache {
    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    private final Bitmap.CompressFormat format;
    private final int quality;
    private DiskLruCache cache;

    public DiskLruImageCache(Context context, String subDir, int maxBytes, Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
        try {
            // App version 1 and one value per entry; maxBytes caps the total, and past it the
            // least recently used entries go.
            cache = DiskLruCache.open(new File(context.getCacheDir(), subDir), 1, 1, maxBytes);
        } catch (IOException e) {
            CCLogger.error(TAG, "DiskLruImageCache", "no disk cache in " + subDir, e);
        }
    }

    public synchronized boolean containsKey(String key) {
        // try-with-resources allows a null snapshot and simply does not close it; a real snapshot
        // is closed at once to free its file streams.
        try (DiskLruCache.Snapshot snapshot = cache == null ? null : cache.get(entry(key))) {
            return snapshot != null;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void put(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null when the entry is already being edited, and then nothing is
            // written.
            editor = cache == null ? null : cache.edit(entry(key));
            if (editor == null) {
                return;
            }
            boolean written;
            try (OutputStream out = editor.newOutputStream(0)) {
                written = bitmap.compress(format, quality, out);
            }
            // Only a fully compressed entry is committed; a failed compress aborts, so no partial
            // file stays readable.
            if (written) {
                editor.commit();
                cache.flush();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "put", "bitmap not cached: " + key, e);
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
                // the entry stays unwritten
            }
        }
    }

    /** The bitmap, or null when not cached. */
    public synchronized Bitmap getBitmap(String key) {
        try (DiskLruCache.Snapshot snapshot = cache == null ? null : cache.get(entry(key))) {
            // decodeStream returns null for bytes that are no image, so a damaged entry reads as
            // not cached.
            return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes the cached files; the cache holds nothing after. */
    public synchronized void clearCache() {
        try {
            if (cache != null) {
                cache.delete();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "clearCache", "cache not cleared", e);
        }
        // Set to null even when delete failed, so afterwards put does nothing and lookups miss
        // until a new instance is made.
        cache = null;
    }

    private static String entry(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros, so every name is exactly 32 lowercase hex digits even
            // when the digest starts with a zero byte.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
