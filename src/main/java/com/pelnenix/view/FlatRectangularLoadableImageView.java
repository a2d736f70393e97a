package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view (of an image loaded from a URL) drawn as a plain rectangle, without rounding.
 */
public class FlatRectangularLoadableImageView extends AppCompatImageView {

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
