package com.pelnenix.bearing.client.navigation;

import android.app.Activity;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Opens what a drawer or menu row names: inside the event guide through its access check, else
 * straight from the navigator URL.
 */
public class DrawerNavigationHelper {

    /** A screen with a side drawer. */
    public interface NavigationDrawerCallbacks {
        void setDrawerClosedAction(Runnable action);

        void closeDrawer();
    }

    public static void open(String nxUrl, Activity activity, LaunchItem launchItem) {
        if (activity instanceof GuideActivity) {
            ((GuideActivity) activity).navigateToLaunchItem(nxUrl, launchItem);
        } else if (activity != null && nxUrl != null) {
            activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, nxUrl));
        }
    }
}
