package com.pelnenix.bearing.client.eventguide.gallery;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows images over the whole screen: the assets added, one at a time; a tap closes the view.
 */
public class FullScreenImageLoader {

    private final Context context;
    private final List<Asset> assets = new ArrayList<>();
    private Dialog dialog;

    public FullScreenImageLoader(Context context) {
        this.context = context;
    }

    public void addAsset(Asset asset) {
        assets.add(asset);
    }

    /** Shows the given asset (one added before). */
    public void show(Asset asset) {
        if (!assets.contains(asset)) {
            return;
        }
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setOnClickListener(view -> dialog.dismiss());
        ImageLoader.loadImage(image, asset.getAssetUrl());
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(image);
        dialog.show();
    }
}
