/*
 * Builds an ImageView in code, with no layout, that shows the bitmap decoded from the file path in
 * the "imagebmp" argument. The image is scaled to fit inside the view while keeping its
 * proportions.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Shows the image the cropper cut out (argument "imagebmp", the path of its file).
 */
public class DebugImageCropperResultFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // requireArguments throws when the fragment was created without arguments.
        imageView.setImageBitmap(BitmapFactory.decodeFile(requireArguments().getString("imagebmp")));
        return imageView;
    }
}
