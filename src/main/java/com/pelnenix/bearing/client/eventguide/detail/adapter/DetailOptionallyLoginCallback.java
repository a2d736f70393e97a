package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * A detail screen that goes on when the user turns down the optional login (Continue).
 */
public interface DetailOptionallyLoginCallback {
    void onOptionalLoginIgnored(AlertDialogFragment dialog);
}
