/*
 * Binds the photo part of a social post layout: the image and its remove button appear only when
 * the view model holds a photo URI, and both buttons call back into the fragment set as handlers.
 * Each setter and each change reported by the observed view model marks the binding dirty and asks
 * for a rebind. executeBindings then clears the flag and reads both variables again in full, so
 * every rebind reapplies all the views. The dirty flag is the only shared state, and it is read
 * and written only under the binding's lock.
 */
package com.pelnenix.bearing.databinding;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragment;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;
import com.pelnenix.bearing.client.util.ImageLoader;

/**
 * The binding of layout social_post_photo_fragment to its variables viewModel (observed) and
 * handlers (written by hand in place of the generated one).
 */
public class SocialPostPhotoFragmentBinding extends ViewDataBinding {

    public final ImageView socialPostPhoto;
    public final Button socialPostAddPhoto;
    public final Button socialPostRemovePhoto;
    private SocialPostPhotoFragmentViewModel viewModel;
    private SocialPostPhotoFragment handlers;
    private boolean dirty;

    public SocialPostPhotoFragmentBinding(DataBindingComponent component, View root) {
        // The 1 is the count of observed fields; slot 0 is the view model registered in
        // setViewModel.
        super(component, root, 1);
        socialPostPhoto = root.findViewById(R.id.social_post_photo);
        socialPostAddPhoto = root.findViewById(R.id.social_post_add_photo);
        socialPostRemovePhoto = root.findViewById(R.id.social_post_remove_photo);
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(SocialPostPhotoFragmentViewModel viewModel) {
        // Registering slot 0 makes later property changes of this view model arrive through
        // onFieldChange, in place of the one observed before.
        updateRegistration(0, viewModel);
        this.viewModel = viewModel;
        invalidateAll();
    }

    public void setHandlers(SocialPostPhotoFragment handlers) {
        this.handlers = handlers;
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, so values given through the generic setter are not bound;
        // only setViewModel and setHandlers bind.
        return false;
    }

    /** The view model changed: bind again. */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            dirty = true;
        }
        // Returning true tells ViewDataBinding that the change matters, so it schedules a rebind.
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirty;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag before reading lets a change that arrives during the bind mark it
            // dirty again.
            dirty = false;
        }
        // With no view model or a null URI, the image and remove button are GONE and the loader
        // gets null; with a URI, both are VISIBLE and the loader gets its string form.
        Uri uri = viewModel == null ? null : viewModel.getUri();
        // The lambdas capture this local, so they call the handlers set at this bind; a later
        // setHandlers rebinds them.
        SocialPostPhotoFragment fragment = handlers;
        ImageLoader.loadImage(socialPostPhoto, uri == null ? null : uri.toString());
        socialPostPhoto.setVisibility(uri == null ? View.GONE : View.VISIBLE);
        socialPostRemovePhoto.setVisibility(uri == null ? View.GONE : View.VISIBLE);
        // With no handlers, both buttons lose their click listeners.
        socialPostAddPhoto.setOnClickListener(fragment == null ? null : view -> fragment.onAddPhotoClicked());
        socialPostRemovePhoto.setOnClickListener(fragment == null ? null : view -> fragment.onRemovePhotoClicked());
    }
}
