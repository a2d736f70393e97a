/*
 * Shows a bitmap fitted to the view and shades all of it outside a centred square crop frame.
 * frame() works the frame out in bitmap pixels; onDraw maps it onto the screen, getCroppedBitmap
 * cuts it from the bitmap, and rotateImage swaps in a turned copy so both follow the new
 * orientation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows an image with a square crop frame at its centre (the rest shaded); the image can be turned,
 * and getCroppedBitmap gives the part inside the frame.
 */
public class CropImageView extends ImageView {

    public enum RotateDegrees {
        ROTATE_90D(90);

        final int degrees;

        RotateDegrees(int degrees) {
            this.degrees = degrees;
        }
    }

    private final Paint shade = new Paint();
    private Bitmap bitmap;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0x99000000);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Each call turns the current bitmap again, so two calls give 180 degrees; the copy goes
     * through setImageBitmap so the field follows it.
     */
    public void rotateImage(RotateDegrees rotation) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation.degrees);
            setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    /** The image inside the frame, null when there is no image. */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        RectF frame = frame();
        return Bitmap.createBitmap(bitmap, (int) frame.left, (int) frame.top, (int) frame.width(), (int) frame.height());
    }

    private RectF frame() {
        // Largest centred square: a 400x300 bitmap gives side 300, left 50, top 0, so the frame is
        // (50, 0, 350, 300).
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = (bitmap.getWidth() - side) / 2f;
        float top = (bitmap.getHeight() - side) / 2f;
        return new RectF(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF frame = frame();
        // The image matrix scales and moves the frame to where FIT_CENTER draws the image; the
        // padding offset is added because content is drawn inside it.
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        Path outside = new Path();
        outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        // The opposite winding makes the frame a hole in the outer rectangle, so only the area
        // outside the frame is shaded.
        outside.addRect(frame, Path.Direction.CCW);
        canvas.drawPath(outside, shade);
    }
}
