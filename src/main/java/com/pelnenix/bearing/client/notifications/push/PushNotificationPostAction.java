/*
 * An immutable pair of event oid and URL, made Parcelable so it can travel in an intent or saved
 * state; openURLContent switches the selected event when needed and starts the activity that
 * IntentBuilder resolves for the URL. writeToParcel and CREATOR must keep the same field order.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

/**
 * What a tapped push notification opens once the user has signed in: the URL of the content in its event.
 */
public class PushNotificationPostAction implements Parcelable {

    private static final String TAG = PushNotificationPostAction.class.getSimpleName();

    private final String eventOid;
    private final String url;

    public PushNotificationPostAction(String eventOid, String url) {
        this.eventOid = eventOid;
        this.url = url;
    }

    /** Selects the notification's event and opens its URL. */
    public void openURLContent(Activity activity) {
        // A null eventOid leaves the selection alone, and an equal one skips a needless switch.
        if (eventOid != null && !eventOid.equals(Event.getSelectedEventOid())) {
            Event.setSelectedEvent(eventOid);
        }
        try {
            // An empty URL, or one that nothing resolves, throws NullIntentException and is only
            // logged; the event switch above still stands.
            activity.startActivity(new IntentBuilder().buildIntentFromUrl(activity, url));
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "openURLContent", e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventOid);
        dest.writeString(url);
    }

    public static final Creator<PushNotificationPostAction> CREATOR = new Creator<PushNotificationPostAction>() {
        public PushNotificationPostAction createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote, event oid then URL, since Java evaluates the
            // arguments left to right.
            return new PushNotificationPostAction(in.readString(), in.readString());
        }

        public PushNotificationPostAction[] newArray(int size) {
            return new PushNotificationPostAction[size];
        }
    };
}
