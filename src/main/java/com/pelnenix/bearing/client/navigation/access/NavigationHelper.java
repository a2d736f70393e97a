package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;

/**
 * Opens screens of the event's entities.
 */
public class NavigationHelper {
    private static final String TAG = NavigationHelper.class.getSimpleName();

    /** Opens the detail of the attendee with this ident, when the event lists one and the app has the screen. */
    public static void navigateToAttendee(String ident, Context context) {
        Attendee attendee = SyncObject.findFirstByField(Attendee.class, "ident", ident);
        if (attendee == null) {
            CCLogger.warn(TAG, "navigateToAttendee", "no attendee " + ident);
            return;
        }
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context,
                NavigatorUrl.detailUrlWithTableNameAndOid("attendees", attendee.getOid()));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
