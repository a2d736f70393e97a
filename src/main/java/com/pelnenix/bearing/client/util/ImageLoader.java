package com.pelnenix.bearing.client.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads images from URLs into image views (with Glide, which caches them).
 */
public class ImageLoader {

    public static void loadImage(ImageView imageView, String url) {
        Glide.with(imageView).load(url).into(imageView);
    }
}
