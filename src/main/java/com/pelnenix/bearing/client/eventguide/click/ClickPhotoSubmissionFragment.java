/*
 * Shows one challenge's name, points and the photo picked for it, and hands that photo's path to
 * the host activity when the submit button is tapped. All data comes from the arguments bundle
 * under "challenge_name", "challenge_points" and "selected_image_path". The photo is decoded off
 * the main thread by BitmapWorkerTask and placed in the ImageView only if that view can still be
 * reached. The host activity must implement OnPhotoSubmissionCallback to receive the path.
 */
package com.pelnenix.bearing.client.eventguide.click;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.util.StringUtility;

import java.lang.ref.WeakReference;

public class ClickPhotoSubmissionFragment extends Fragment {
    
    /**
     * Listener notified when the button to submit the challenge photo 
     * has been clicked.
     */
    public interface OnPhotoSubmissionCallback {
        
        public void onClickSubmitPhoto(String imagePath);
        
    }
    
    private OnPhotoSubmissionCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.click_challenge_submission, container, false);
        TextView challengeName = v.findViewById(R.id.challenge_name);
        TextView challengePoints = v.findViewById(R.id.challenge_points);
        
        if (getArguments() != null) {
            challengeName.setText(getArguments().getString("challenge_name"));
            // The points string gets a plus sign: "25" shows as "+25", and a missing key shows as
            // "+0".
            challengePoints.setText(String.format("+%s", getArguments().getString("challenge_points", "0")));
        }
        
        View submitButton = v.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPhoto();
            }
        });
        
        ImageView imageView = v.findViewById(R.id.imageView);
        // A null or empty path skips decoding, so the image view keeps whatever the layout gives
        // it.
        String filePath = getArguments() == null ? null : getArguments().getString("selected_image_path");
        if (!StringUtility.isNullOrEmpty(filePath)) {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            task.execute(filePath);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnPhotoSubmissionCallback) {
            // If the activity does not implement the interface, mCallback stays null and submit
            // taps are ignored.
            mCallback = (OnPhotoSubmissionCallback) activity;
        }
    }
    
    private void submitPhoto() {
        if (mCallback != null) {
            // The path is read again from the arguments, so it is the same key that chose the
            // shown image; it is null when there are no arguments.
            mCallback.onClickSubmitPhoto(getArguments() == null ? null : getArguments().getString("selected_image_path"));
        }
    }
    
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held weakly so a pending decode does not keep the view alive after the fragment's view
         * goes away.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Only the first parameter is used; the bitmap is scaled to the device width.
            return BitmapTransformer.getBitmapWithFixedDeviceWidth(params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, such as from a failed decode, leaves the view unchanged.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }
            }
        }
    }

}
