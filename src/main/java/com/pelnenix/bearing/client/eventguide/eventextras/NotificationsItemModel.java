package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;

import org.json.JSONObject;

/**
 * The drawer's Notifications group, with the count of unread ones; it opens the notifications.
 */
public class NotificationsItemModel extends NavigationItemsModel {

    /**
     * Zero until the first reload, so the title has no count before then.
     */
    private int unread;

    public NotificationsItemModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public void reload() {
        unread = Notification.NotificationState.UNREAD.getCount();
    }

    @Override
    public String getTitle() {
        String title = resources.getString(R.string.side_nav_notifications);
        // With 3 unread the title becomes the label followed by " (3)"; a count of 0 leaves the
        // bare label.
        return unread > 0 ? title + " (" + unread + ")" : title;
    }

    public JSONObject getButtonItem() {
        // The title includes the count from the last reload, not a fresh one.
        return row(getTitle(), "nx://sNotifications", null, false, null);
    }
}
