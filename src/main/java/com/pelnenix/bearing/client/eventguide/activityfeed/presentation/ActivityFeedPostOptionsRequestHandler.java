/*
 * Turns a post-option request into a one-entry list dialog, shown through the application
 * delegate. The request travels in the fragment's arguments as a Parcelable, so the dialog can
 * rebuild itself after recreation. Choosing the entry passes the same request to
 * ActivityFeedFlagRequestHandler, and the label depends on whether the current user's flag is
 * already on the item.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * The options menu of a feed post or comment: a list dialog whose entry flags the item as
 * inappropriate (or takes your flag back) through ActivityFeedFlagRequestHandler.
 */
public class ActivityFeedPostOptionsRequestHandler extends RequestHandler {

    /**
     * Tag the dialog is shown under.
     */
    public static final String TAG = "post_options_dialog";

    public ActivityFeedPostOptionsRequestHandler() {
    }

    @Override
    public void executeRequest(Request request) {
        // Other request types, and an application context that is not an ApplicationDelegate, are
        // ignored without any message.
        if (request instanceof ActivityFeedPostOptionRequest && ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
            OptionsDialogFragment dialog = new OptionsDialogFragment();
            Bundle args = new Bundle();
            // Kept in the arguments rather than a field, so onCreateDialog can read it again after
            // the fragment is recreated.
            args.putParcelable("request", request);
            dialog.setArguments(args);
            ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialog, TAG);
        }
    }

    public static class OptionsDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ActivityFeedPostOptionRequest request = requireArguments().getParcelable("request");
            // A null flaggable item, such as a post request with no FeedItem, shows the flag
            // label.
            String flag = getString(request.getFlaggableItem() != null && request.getFlaggableItem().getFlagIncludesYou()
                    ? R.string.activity_feed_post_option_unflag : R.string.activity_feed_post_option_flag);
            // The list has one entry; the click handler ignores which and always runs the flag
            // request.
            return new AlertDialog.Builder(requireContext())
                    .setItems(new CharSequence[]{flag}, (dialog, which) ->
                            new ActivityFeedFlagRequestHandler().executeRequest(request))
                    .create();
        }
    }

    /**
     * The handler holds no state, so a new instance is made without reading anything from the
     * parcel.
     */
    public static final Parcelable.Creator<ActivityFeedPostOptionsRequestHandler> CREATOR = new Parcelable.Creator<ActivityFeedPostOptionsRequestHandler>() {
        public ActivityFeedPostOptionsRequestHandler createFromParcel(Parcel in) {
            return new ActivityFeedPostOptionsRequestHandler();
        }

        public ActivityFeedPostOptionsRequestHandler[] newArray(int size) {
            return new ActivityFeedPostOptionsRequestHandler[size];
        }
    };
}
