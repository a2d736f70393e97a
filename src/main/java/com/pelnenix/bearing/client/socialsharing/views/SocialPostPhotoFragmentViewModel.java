package com.pelnenix.bearing.client.socialsharing.views;

import android.net.Uri;

import androidx.databinding.BaseObservable;

/**
 * The photo of a social post (the Uri of the taken picture, null for none); its binding shows it.
 */
public class SocialPostPhotoFragmentViewModel extends BaseObservable {
    private Uri uri;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        notifyChange();
    }
}
