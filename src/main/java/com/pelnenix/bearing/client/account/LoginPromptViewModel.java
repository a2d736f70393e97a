/*
 * Backs the login prompt dialog for one event. The constructor resolves the event once and caches
 * its title and login-required flag. The click handlers either start AuthenticationController with
 * the chosen action or just close the dialog, and onDestroy runs when the prompt goes away. The
 * authenticationStarted flag, set before the dialog is dismissed, lets onDestroy tell a sign-in in
 * progress from a prompt left without one. Only in the latter case, for a login-required event
 * whose user is not authenticated there, is the host controller sent back to the event directory.
 */
package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;

/**
 * The login prompt (LoginPromptFragment, shown under its TAG) for an event (argument "event_oid", else the
 * selected one): log in, sign up or not now. Leaving a login-required event's prompt without signing in
 * leaves the event.
 */
public class LoginPromptViewModel {

    /**
     * Taken from the arguments when given, else the oid of the event selected at construction; it
     * is passed on to authentication and checked again in onDestroy.
     */
    private final String eventOid;
    private final String title;
    private final boolean loginRequired;
    private boolean authenticationStarted;

    public LoginPromptViewModel(Bundle args) {
        eventOid = args.getString("event_oid", Event.getSelectedEventOid());
        // When no stored event has this oid, the title is null and login counts as not required,
        // so leaving the prompt then never leaves the event.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        title = event != null ? event.getName() : null;
        loginRequired = event != null && event.isLoginRequired();
    }

    public String getTitle() {
        return title;
    }

    public void onLogInClicked(View view) {
        authenticate(view, "login");
    }

    public void onSignUpClicked(View view) {
        authenticate(view, "signup");
    }

    public void onNotNowClicked(View view) {
        dismiss(activity(view));
    }

    private void authenticate(View view, String action) {
        FragmentActivity activity = activity(view);
        // Set before dismissing, because dismissing destroys the prompt and onDestroy must already
        // see that authentication began; otherwise a login-required event would be left while the
        // user is signing in.
        authenticationStarted = true;
        activity.startActivity(new Intent(activity, AuthenticationController.class).putExtra("auth_action", action)
                .putExtra("event_oid", eventOid).putExtra("login_required", loginRequired));
        dismiss(activity);
    }

    public EventGuideController getEventGuideController(FragmentActivity activity) {
        // Null when the activity is not an EventGuideController, which makes onDestroy skip
        // returning to the directory.
        return activity instanceof EventGuideController ? (EventGuideController) activity : null;
    }

    /** The prompt is gone for good: it is not shown as on a first start again. */
    public void onDestroy(EventGuideController controller) {
        PreferencesHelper.setIsFirstLoad(false);
        if (controller != null && loginRequired && !authenticationStarted && !User.getInstance().isAuthenticatedInEvent(eventOid)) {
            controller.returnToEventDirectory();
        }
    }

    private static void dismiss(FragmentActivity activity) {
        // Looks the dialog up by its tag in the activity's fragment manager; when nothing is
        // found, or it is not a DialogFragment, nothing is dismissed.
        Fragment prompt = activity.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
        if (prompt instanceof DialogFragment) {
            ((DialogFragment) prompt).dismiss();
        }
    }

    private static FragmentActivity activity(View view) {
        Context context = view.getContext();
        // The view's context may be a wrapper around the activity, such as a themed context, so
        // base contexts are unwrapped until a FragmentActivity is reached.
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (FragmentActivity) context;
    }
}
