package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * A dialog that tells the user why something can't be opened or done.
 */
public interface AccessDialog {
    AccessDialogBuilder.Type getType();
}
