/*
 * Loads the survey background bitmap on a worker thread at a given pixel size, then attaches it to
 * an ImageView on the UI thread using the survey style's background image mode. doInBackground
 * asks the SurveyController singleton for the bitmap, and onPostExecute wraps it in a
 * BitmapDrawable and picks scaling or tiling. A null bitmap or a missing style leaves the view
 * unchanged.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.SurveyStyle;

public class LoadBackgroundImageTask extends AsyncTask<Void, Bitmap, Bitmap> {

    private int mHeight;
    private int mWidth;
    private ImageView mImageView;

    /**
     * Width and height are in pixels; BaseSurveyFragment passes the full display size.
     */
    public LoadBackgroundImageTask(ImageView imageView, int width, int height) {
        mHeight = height;
        mWidth = width;
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Runs off the UI thread, so the controller is asked for the image here and not in
        // onPostExecute.
        return SurveyController.INSTANCE.getBackgroundImage(mWidth, mHeight);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        // No image: the view keeps whatever background colour or drawable it already had.
        if (image == null) {
            return;
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(mImageView.getResources(), image);
        SurveyStyle surveyStyle = SurveyController.INSTANCE.getSurveyStyle();
        SurveyStyle.backgroundImageStyleEnum backgroundImageStyleEnum =
                surveyStyle != null ? surveyStyle.getBackgroundImageStyleEnum() : null;
        if (surveyStyle != null) {

            // FILL crops to cover the view while keeping the aspect ratio, FIT scales the whole
            // image inside the view, and TILE repeats the bitmap at its own size as the view's
            // background instead of its content.
            switch (backgroundImageStyleEnum) {
                case FILL:
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mImageView.setImageDrawable(bitmapDrawable);
                    break;
                case FIT:
                    mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    mImageView.setImageDrawable(bitmapDrawable);
                    break;
                case TILE:
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
                    mImageView.setBackgroundDrawable(bitmapDrawable);
                    break;
                default:
                    break;
            }

            // Forces a redraw so the newly set drawable or background appears.
            mImageView.invalidate();
        }
    }
}
