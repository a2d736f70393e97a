/*
 * Queries the entity's gallery assets each time the view is created and shows them as cropped
 * cells in a three-column grid. A tap copies the arguments, adds the tapped position and replaces
 * the container with a GalleryDetailFragment on the back stack, so Back returns to the grid.
 * photos is shared with the detail screen, so both read the same order.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.ImageLoader;

import java.util.List;

/**
 * The photos of an entity's gallery (arguments "tableName" and "oid"), newest first, in a grid; a
 * tap shows the photo alone (GalleryDetailFragment).
 */
public class GalleryGridFragment extends Fragment {

    /** The gallery photos (assets of type IMAGE_GALLERY) of the entity the arguments name. */
    static List<Asset> photos(Bundle args) {
        // The bind values fill the placeholders in order. The detail screen's positions index into
        // this descending created_at order.
        return SyncObject.findByCriteria(Asset.class, "asset_type = ? AND entity_table_name = ? AND entity_record_oid = ?",
                new String[]{"IMAGE_GALLERY", args.getString("tableName"), args.getString("oid")}, "created_at DESC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Asset> photos = photos(requireArguments());
        GridView grid = new GridView(inflater.getContext());
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Asset getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled cell is reused when it is already an ImageView, else a new one is
                // made; its scale type and size are set again either way.
                ImageView image = view instanceof ImageView ? (ImageView) view : new ImageView(parent.getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each cell is a third of the grid's width tall, to match the three columns; e.g.
                // a grid 1080 pixels wide gives cells 360 pixels tall.
                image.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / 3));
                ImageLoader.loadImage(image, getItem(position).getAssetUrl());
                return image;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // Copying the bundle carries "tableName" and "oid" to the detail screen and leaves
            // this fragment's own arguments unchanged.
            Bundle args = new Bundle(requireArguments());
            args.putInt("position", position);
            Fragment detail = new GalleryDetailFragment();
            detail.setArguments(args);
            requireFragmentManager().beginTransaction().replace(R.id.container, detail, "centerFragment")
                    .addToBackStack(null).commit();
        });
        return grid;
    }
}
