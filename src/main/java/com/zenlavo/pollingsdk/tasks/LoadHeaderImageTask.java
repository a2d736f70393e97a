/*
 * Fetches a question's header image on a worker thread and, when one comes back, inflates an
 * ImageView into the header view's stub and shows the bitmap there.
 */
package com.zenlavo.pollingsdk.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.zenlavo.pollingsdk.R;
import com.zenlavo.pollingsdk.controller.SurveyController;
import com.zenlavo.pollingsdk.model.Question;

/**
 * This Task will load the header image of the question if there is one.
 */
public class LoadHeaderImageTask extends AsyncTask<Void, Bitmap, Bitmap> {

    private Question mQuestion;
    private View mView;

    public LoadHeaderImageTask(Question question, View view) {
        mView = view;
        mQuestion = question;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // The controller gets the whole question; a null result leaves the header without an
        // image.
        return SurveyController.INSTANCE.getHeaderImage(mQuestion);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        if (image != null) {
            ViewStub headerViewStub = mView.findViewById(R.id.question_header_media_stub);
            // The layout has to be set before inflate, and once inflated the stub leaves the
            // hierarchy, so a second run on the same header view would not find it.
            headerViewStub.setLayoutResource(R.layout.survey_header_image);

            ImageView headerImageView = (ImageView) headerViewStub.inflate();
            headerImageView.setImageBitmap(image);
        }
    }
}
