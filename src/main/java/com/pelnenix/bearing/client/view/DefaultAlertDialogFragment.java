/*
 * Builds an alert dialog from the string ids and Parcelables that the Builder puts in the
 * fragment's arguments. When a button is tapped, it runs that button's handler on the request.
 * onCreateDialog reads the arguments on each creation, and onButton reads the request and handler
 * back from them at tap time, so the fragment keeps no fields of its own.
 */
package com.pelnenix.bearing.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.requesthandler.RequestHandler;

/**
 * An alert with a title, a message and up to two buttons. A button records itself as the answer
 * of the main request and hands the request to its RequestHandler. All of it is kept in the
 * arguments, so it outlives the dialog's recreation.
 */
public class DefaultAlertDialogFragment extends DialogFragment {

    public static final String TAG = DefaultAlertDialogFragment.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // An id of 0, which is also what getInt returns for a missing key, leaves that part out.
        // With neither button id set, the dialog has no buttons.
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        }
        if (args.getInt("message") != 0) {
            builder.setMessage(args.getInt("message"));
        }
        if (args.getInt("positive") != 0) {
            builder.setPositiveButton(args.getInt("positive"), this::onButton);
        }
        if (args.getInt("negative") != 0) {
            builder.setNegativeButton(args.getInt("negative"), this::onButton);
        }
        return builder.create();
    }

    private void onButton(DialogInterface dialog, int which) {
        Bundle args = requireArguments();
        Request request = args.getParcelable("request");
        // Any button but the positive one uses the negative handler; only these two buttons are
        // ever set.
        RequestHandler handler = args.getParcelable(which == DialogInterface.BUTTON_POSITIVE ? "positiveHandler" : "negativeHandler");
        // Without a request or a handler, the tap only closes the dialog.
        if (request != null && handler != null) {
            // BUTTON_POSITIVE and BUTTON_NEGATIVE are non-zero, so the handler gets a request
            // whose hasDialogResponded is true.
            request.setDialogResponse(which);
            handler.executeRequest(request);
        }
    }

    public static class Builder {
        /**
         * One Bundle per builder. Each setter replaces its own key, and build hands this Bundle to
         * the fragment as its arguments.
         */
        private final Bundle args = new Bundle();

        public Builder setTitle(int title) {
            args.putInt("title", title);
            return this;
        }

        public Builder setMessage(int message) {
            args.putInt("message", message);
            return this;
        }

        public Builder setPositiveButtonText(int text) {
            args.putInt("positive", text);
            return this;
        }

        public Builder setNegativeButtonText(int text) {
            args.putInt("negative", text);
            return this;
        }

        public Builder setPositiveRequestHandler(RequestHandler handler) {
            args.putParcelable("positiveHandler", handler);
            return this;
        }

        public Builder setNegativeRequestHandler(RequestHandler handler) {
            args.putParcelable("negativeHandler", handler);
            return this;
        }

        public Builder setMainRequest(Request request) {
            args.putParcelable("request", request);
            return this;
        }

        public DefaultAlertDialogFragment build() {
            DefaultAlertDialogFragment fragment = new DefaultAlertDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
