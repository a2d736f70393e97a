package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.RatingBar;

import com.pelnenix.bearing.R;

/**
 * An alert whose view holds a rating bar (R.id.view_session_detail_main_ratingbar_dialog), starting at
 * the stars of the "rating" argument.
 */
public class RatingBarAlertDialogFragment extends AlertDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle saved) {
        Dialog dialog = super.onCreateDialog(saved);
        RatingBar ratingBar = rootView == null ? null : rootView.findViewById(R.id.view_session_detail_main_ratingbar_dialog);
        if (ratingBar != null && saved == null && getArguments() != null) {
            ratingBar.setRating(getArguments().getInt("rating"));
        }
        return dialog;
    }
}
