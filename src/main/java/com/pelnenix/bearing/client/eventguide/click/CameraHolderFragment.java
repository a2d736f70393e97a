package com.pelnenix.bearing.client.eventguide.click;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelnenix.util.CameraHandler;

/**
 * Simple helper {@link Fragment} to start the camera intent and wait for 
 * a return value.
 */
public class CameraHolderFragment extends Fragment {

    /**
     * Callback listener for when a photo is chosen
     */
    public interface OnPhotoChosenCallback {
        
        /**
         * Callback method for when a photo has successfully been chosen
         * @param imagePath location of the photo file on the device
         */
        public void onPhotoChose(String imagePath);
        
        /**
         * Callback method for when the picture choosing has been cancelled
         */
        public void onCancelPhotoChosen();
        
    }
    
    /**
     * Keep some state to prevent multiple intents from being launched.
     */
    private boolean hasOpenedIntent = false;
    
    /**
     * Callback
     */
    private OnPhotoChosenCallback mCallback;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the flag keeps a recreated fragment from launching a second camera intent
            // in onStart while the first is still open.
            this.hasOpenedIntent = savedInstanceState.getBoolean("hasOpenedIntent", false);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnPhotoChosenCallback) {
            mCallback = (OnPhotoChosenCallback) activity;
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the fragment becomes visible, including on return from the
        // camera, so the flag limits the launch to one per pick.
        if (!hasOpenedIntent) {
            hasOpenedIntent = true;
            CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                @Override
                public void onIntentResolved(Intent intent) {
                    if (intent != null) {
                        // Request code 100 must match the check in onActivityResult.
                        startActivityForResult(intent, 100);
                    } else if (mCallback != null) {
                        mCallback.onCancelPhotoChosen();
                    }
                }
            });
        }
    } 
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = CameraHandler.getImage(getActivity(), resultCode, data);
                if (mCallback != null) {
                    mCallback.onPhotoChose(fileUri.getPath());
                }
            } else {
                if (mCallback != null) {
                    mCallback.onCancelPhotoChosen();
                }
            }
        }
        // Cleared for every result so a later onStart can launch the camera again.
        hasOpenedIntent = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasOpenedIntent", hasOpenedIntent);
    }

}
