/*
 * Opens the media store image picker as soon as the view is created and shows the chosen image in
 * a crop view that rotates in 90-degree steps. When the user crops, the cropped bitmap is written
 * as a PNG to the cache directory. The fragment is then replaced with
 * DebugImageCropperResultFragment, whose arguments carry the file path. The picked image comes
 * back through onActivityResult, which matches the request code.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.view.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fragment to hold an image cropping prototype.
 */
public class DebugImageCropperPrototype extends Fragment {

    /**
     * Request code that pairs the picker launch in getNewImage with the check in onActivityResult.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * The last bitmap produced by the crop button; it stays null until a crop succeeds.
     */
    public Bitmap cropped = null;

    private CropImageView cropView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        getActivity().setTitle(getString(R.string.image_cropper_title));

        View rootView = inflater.inflate(R.layout.debug_image_cropper_prototype, container, false);
        findViews(rootView);
        // The picker opens each time the view is created, including when this fragment's view is
        // created again.
        getNewImage();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a different request code leaves the current image in place.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // The content Uri is turned into a file path through the DATA column, and the whole
            // file is then decoded at full size.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(
                    selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            cropView.setImageBitmap(BitmapFactory.decodeFile(picturePath));
        }
    }

    public void getNewImage(){
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
    }

    private final View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_change_image:
                    getNewImage();
                    break;
                case R.id.button_rotate_image:
                    cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
                    break;
                case R.id.button_crop:
                    cropped = cropView.getCroppedBitmap();
                    // When the crop view returns no bitmap, the click does nothing.
                    if(cropped == null) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    // The bitmap goes to a file in the cache whose path travels in the fragment
                    // arguments under the key "imagebmp": the arguments are kept with the saved
                    // state, which has no room for a photo's pixels.
                    File file = new File(getActivity().getCacheDir(), "debug_cropped.png");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
                        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        Toast.makeText(getActivity(), "Unable to keep the cropped image", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    bundle.putString("imagebmp", file.getPath());
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment = new DebugImageCropperResultFragment();
                    fragment.setArguments(bundle);
                    // The result fragment goes into the container whose id is this fragment's id,
                    // under the debug_fragment_tag tag.
                    transaction.replace(getId(), fragment, "debug_fragment_tag");
                    transaction.commit();

                    break;
            }
        }
    };

    private void findViews(View parentView) {
        cropView = parentView.findViewById(R.id.crop_image_view);
        parentView.findViewById(R.id.button_change_image).setOnClickListener(btnListener);
        parentView.findViewById(R.id.button_rotate_image).setOnClickListener(btnListener);
        parentView.findViewById(R.id.button_crop).setOnClickListener(btnListener);
    }
}
