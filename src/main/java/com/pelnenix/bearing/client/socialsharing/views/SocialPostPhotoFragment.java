/*
 * Lets the user attach a camera photo to a social post or clear it, and keeps the photo's URI in a
 * view model that data binding displays. On first creation the URI comes from the launching
 * intent's "photo_uri" extra, and after recreation it comes from the saved bundle under the same
 * key. Each change goes through setPhoto, which updates the view model and then passes it to the
 * host activity through StateListener.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CameraHandler;

/**
 * Fragment that handles adding and removing a photo associated with a social post.
 */
public class SocialPostPhotoFragment extends Fragment {

    /**
     * Request code for the camera launch, so onActivityResult can tell the capture result apart
     * from other results.
     */
    private static final int REQUEST_CAMERA_IMAGE_CAPTURE = 100;

    private SocialPostPhotoFragmentViewModel viewModel;

    public SocialPostPhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SocialPostPhotoFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.social_post_photo_fragment, container, false);

        // The view model is rebuilt with each new view, from the saved bundle when one exists and
        // otherwise from the intent.
        viewModel = getViewModel(getActivity().getIntent(), savedInstanceState);
        binding.setViewModel(viewModel);
        binding.setHandlers(this);
        // Pushes the starting photo state to the host before the user has done anything.
        onStateChanged();

        return binding.getRoot();
    }

    private SocialPostPhotoFragmentViewModel getViewModel(final Intent intent, Bundle savedInstanceState) {
        SocialPostPhotoFragmentViewModel viewModel;

        if (savedInstanceState == null) {
            // Anonymous subclass with an instance initializer, so the URI is set during
            // construction; a missing extra leaves it null, which means no photo.
            viewModel = new SocialPostPhotoFragmentViewModel() {{
                setUri(intent.getParcelableExtra("photo_uri"));
            }};
        } else {
            viewModel = new SocialPostPhotoFragmentViewModel() {{
                setUri(savedInstanceState.getParcelable("photo_uri"));
            }};
        }

        return viewModel;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key getViewModel reads, so a null URI comes back as no photo.
        outState.putParcelable("photo_uri", viewModel.getUri());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checked at attach time so that the StateListener cast in onStateChanged holds.
        if (!(context instanceof ManagedPermissionActivity) || !(context instanceof StateListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement ManagedPermissionActivity and StateListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Example: request code 100 with RESULT_OK passes the captured image URI to setPhoto;
            // a cancelled capture falls through and leaves the photo as it was.
            setPhoto(CameraHandler.getImage(getActivity(), resultCode, data));
        }
    }

    @SuppressWarnings("unused") // used in data binding
    public void onAddPhotoClicked() {
        AndroidUtility.dismissKeyboard(getActivity());
        addPhoto();
    }

    @SuppressWarnings("unused") // used in data binding
    public void onRemovePhotoClicked() {
        setPhoto(null);
    }

    private void addPhoto() {
        CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                FragmentActivity activity = getActivity();

                // The callback may arrive after the fragment has detached, so the activity is
                // checked again; a null intent means the camera is not launched.
                if (intent != null && activity != null) {
                    startActivityForResult(intent, REQUEST_CAMERA_IMAGE_CAPTURE);
                }
            }
        });
    }

    private void onStateChanged() {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            ((StateListener) activity).onStateChanged(viewModel);
        }
    }

    /**
     * Null clears the photo; the host is told only after the view model holds the new value.
     */
    private void setPhoto(Uri uri) {
        viewModel.setUri(uri);
        onStateChanged();
    }

    public interface StateListener {
        void onStateChanged(SocialPostPhotoFragmentViewModel viewModel);
    }
}
