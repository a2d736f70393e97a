package com.pelnenix.bearing.net;

import androidx.fragment.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * The alert shown when an action needs the network and there is none.
 */
public class OfflineDialogBuilder {

    public static void defaultOfflineAlert(FragmentManager fm) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(R.string.universal_connection_failure, R.string.universal_network_connection_not_available,
                R.string.universal_ok);
        dialog.show(fm);
    }
}
