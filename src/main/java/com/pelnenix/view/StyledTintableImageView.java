/*
 * The setters only store the tint, source and options; nothing changes on screen until loadImage
 * resolves the source, which prefers a drawable bundled in the app over a URL load.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.util.ImageSource;

/**
 * An image view that loads its ImageSource: the app's icon of that name, drawn in the tint colour, else the
 * image at the asset URL.
 */
public class StyledTintableImageView extends AppCompatImageView {
    private int tintColorRes;
    private ImageSource imageSource;
    private ImageLoader.Options imageOptions;

    public StyledTintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintColorRes(int colorRes) {
        tintColorRes = colorRes;
    }

    public void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public void setImageOptions(ImageLoader.Options imageOptions) {
        this.imageOptions = imageOptions;
    }

    public void loadImage() {
        // With no source, the current image is left as it is.
        if (imageSource == null) {
            return;
        }
        String icon = imageSource.getIconName();
        // A null or empty name, or one with no drawable in the app's package, gives 0, and the
        // image then comes from the URL.
        int iconId = TextUtils.isEmpty(icon) ? 0
                : getResources().getIdentifier(icon, "drawable", getContext().getPackageName());
        if (iconId != 0) {
            setImageResource(iconId);
            if (tintColorRes != 0) {
                setColorFilter(ContextCompat.getColor(getContext(), tintColorRes), PorterDuff.Mode.SRC_IN);
            }
        } else {
            // Clears any tint left from an earlier icon so the loaded image keeps its own colours.
            clearColorFilter();
            ImageLoader.loadImageWithDefaultHeaders(this, imageSource.getAssetUrl(), imageOptions);
        }
    }
}
