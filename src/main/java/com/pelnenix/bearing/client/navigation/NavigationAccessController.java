package com.pelnenix.bearing.client.navigation;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;

/**
 * Decides whether the user may open a screen of the selected event: a blocked user is removed from
 * the event; locked content and events that require login need a signed-in user.
 */
public class NavigationAccessController {

    public enum AuthenticationAction {
        PROCEED_TO_CONTENT, MUST_LOGIN_TO_PROCEED, MUST_BE_VISIBLE_TO_PROCEED, REMOVED_FROM_EVENT
    }

    public AuthenticationAction getAuthenticationAction(String url, FragmentActivity activity, LaunchItem launchItem) {
        Event event = Event.getSelectedEvent();
        boolean authenticated = AuthenticationHelper.isAuthenticated();
        if (event != null && authenticated && User.getInstance().isBlockedFromEvent(event.getOid())) {
            return AuthenticationAction.REMOVED_FROM_EVENT;
        }
        if (!authenticated && (isLocked(url, activity, launchItem) || (event != null && event.isLoginRequired()))) {
            return AuthenticationAction.MUST_LOGIN_TO_PROCEED;
        }
        return AuthenticationAction.PROCEED_TO_CONTENT;
    }

    /** Locked as the screen's locked-content registry has the URL; before it has scanned, as the item says. */
    private static boolean isLocked(String url, FragmentActivity activity, LaunchItem launchItem) {
        if (activity instanceof LockedContentService.LockedContentVerifier) {
            try {
                return ((LockedContentService.LockedContentVerifier) activity).isLocked(url);
            } catch (LockedContentService.InitializationError e) {
                // not scanned yet
            }
        }
        return launchItem != null && launchItem.isLocked();
    }
}
