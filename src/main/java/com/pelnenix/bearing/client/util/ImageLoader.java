/*
 * Wraps Glide requests that are bound to the target view: a plain load, a load shaped by an
 * Options object, and a load that adds the hub's release header to the image request. Each call
 * ends by loading into the given view; only the header variant returns anything, and that is
 * whether it had a URL.
 */
package com.pelnenix.bearing.client.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Loads images from URLs into image views (with Glide, which caches them).
 */
public class ImageLoader {

    /** How a load goes; the listener hears of its outcome. */
    public static class Options {
        public RequestListener<Drawable> listener;
        public boolean skipMemoryCache;
        /**
         * Defaults: Glide's automatic disk caching, the memory cache used, no crop, no placeholder
         * (0), no cross-fade, no listener.
         */
        public DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
        public boolean centerCrop;
        public int placeHolderId;
        public boolean crossFade;
        public boolean dontTransform;
    }

    public static void loadImage(ImageView imageView, String url, Options options) {
        // Needs a non-null options object, which is read right away.
        RequestBuilder<Drawable> request = Glide.with(imageView).load(url).skipMemoryCache(options.skipMemoryCache)
                .diskCacheStrategy(options.diskCacheStrategy).listener(options.listener);
        if (options.centerCrop) {
            request = request.centerCrop();
        }
        // 0 stands for no placeholder, since it is the int field's default.
        if (options.placeHolderId != 0) {
            request = request.placeholder(options.placeHolderId);
        }
        if (options.crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        request.into(imageView);
    }

    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView).load(url).into(imageView);
    }

    /** Loads with the hub's request headers; false when there is no URL to load. */
    public static boolean loadImageWithDefaultHeaders(ImageView imageView, String url, Options options) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Wrapping the URL in GlideUrl lets Glide send the header with the image request.
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE).build());
        // Only the listener, dontTransform and crossFade are read from options here; the cache,
        // crop and placeholder settings are ignored, and options may be null.
        RequestBuilder<Drawable> request = Glide.with(imageView).load(glideUrl).listener(options == null ? null : options.listener);
        if (options != null && options.dontTransform) {
            request = request.dontTransform();
        }
        if (options != null && options.crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        request.into(imageView);
        return true;
    }
}
