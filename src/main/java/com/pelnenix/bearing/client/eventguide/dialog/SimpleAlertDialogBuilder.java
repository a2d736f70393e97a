package com.pelnenix.bearing.client.eventguide.dialog;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;

/**
 * Ready-made alerts.
 */
public class SimpleAlertDialogBuilder {

    /** Commenting needs the network: an alert with OK only. */
    public static void showCheckConnectivityDialogForCommenting(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        AlertDialogFragment.buildDialog(R.string.no_connection_title, R.string.no_connection_comment_message,
                R.string.universal_ok, null).show(activity.getSupportFragmentManager());
    }

    /** Signing in needs the network: an alert with OK only. */
    public static void showCheckConnectivityForAuthDialog(FragmentActivity activity) {
        if (activity == null) {
            return;
        }
        AlertDialogFragment.buildDialog(R.string.no_connection_title, R.string.no_connection_auth_message,
                R.string.universal_ok, null).show(activity.getSupportFragmentManager());
    }
}
