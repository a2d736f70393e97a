/*
 * Builds a plain full-screen ImageView and loads into it the photo at the "position" argument. The
 * photo comes from the same newest-first list that GalleryGridFragment shows, so a grid position
 * names the same photo here.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.List;

/**
 * One photo of an entity's gallery (arguments "tableName", "oid" and "position", the first when
 * none), filling the screen.
 */
public class GalleryDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(inflater.getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        List<Asset> photos = GalleryGridFragment.photos(requireArguments());
        int position = requireArguments().getInt("position", 0);
        // A position at or past the end of the list leaves the image empty, where get would
        // otherwise throw.
        if (position < photos.size()) {
            ImageLoader.loadImage(image, photos.get(position).getAssetUrl());
        }
        return image;
    }
}
