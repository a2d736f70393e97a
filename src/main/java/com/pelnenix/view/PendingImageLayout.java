package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A frame around an image that is loaded later; its image view is its first ImageView child.
 */
public class PendingImageLayout extends FrameLayout {

    public PendingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageView getImageView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView) {
                return (ImageView) getChildAt(i);
            }
        }
        return null;
    }
}
