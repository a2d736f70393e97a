package com.pelnenix.bearing.client.navigation.access;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.presentation.AttendeeVisibilityRequest;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.DynamicLinkHelper;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationAccessController.AuthenticationAction;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AccessHandler is a helper that is used to handle user navigation restrictions based on scheme.
 */
public class AccessHandler extends Fragment {
    private static final String TAG = AccessHandler.class.getSimpleName();
    private NavigationAccessController navigationAccessController;
    private ThemedProgressDialogFragment progressDialog;
    private AlertDialogFragment.DialogOnClickListener lastDialogListener;
    private String lastUrlAccessed;
    private LaunchItem lastLaunchItemAccessed;
    private boolean performLastAction;

    /**
     * True from a successful checkNavigationLock until clearNavigationLock. Every path in
     * handleAccessToView after the lock is taken must clear it, or all later navigation is
     * refused.
     */
    private AtomicBoolean queued = new AtomicBoolean();

    public void setPerformLastAction(boolean aPerformLastAction) {
        performLastAction = aPerformLastAction;
    }

    public boolean getPerformLastAction() {
        return performLastAction;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelnenix.networkActionStarted".equals(action)) {
                // network job has begun, show progress dialog
                progressDialog = new ThemedProgressDialogFragment();
                String title = intent.getStringExtra("title");
                if (!TextUtils.isEmpty(title)) {
                    progressDialog.setTitle(title);
                }
                progressDialog.show(getFragmentManager(),
                        "themed_progress_dialog_fragment");
            } else if ("com.pelnenix.networkActionFinished".equals(action)) {
                // Network job has completed, dismiss the progressDialog.
                if (progressDialog != null) {
                    // The finish broadcast can arrive after state is saved. A plain dismiss would
                    // throw then.
                    progressDialog.dismissAllowingStateLoss();
                    progressDialog = null;
                }
            } else if ("com.pelnenix.userUpdated".equals(action)) {
                onUserUpdated(true);
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(receiver);
        // On start it only checks for a block that happened while stopped. A pending action is
        // replayed only from the userUpdated broadcast.
        onUserUpdated(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This pairs with registerReceiver in onStart on the same application-context
        // LocalBroadcastManager, so broadcasts are handled only while started.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps lastDialogListener, navigationAccessController and the lock
        // across configuration changes. The listener cannot go in the Bundle, so onActivityCreated
        // re-attaches it to a surviving dialog.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            lastLaunchItemAccessed = savedInstanceState.getParcelable("lastLaunchItemAccessed");
            lastUrlAccessed = savedInstanceState.getString("lastUrlAccessed");
            performLastAction = savedInstanceState.getBoolean("performLastAction");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // After recreation the restored AlertDialogFragment has lost its delegate. The listener
        // kept on this retained fragment is attached again under the same "alertDialog" tag used
        // when showing.
        Fragment dialog = fragmentManager.findFragmentByTag("alertDialog");

        if (dialog instanceof AlertDialogFragment) {
            if (lastDialogListener != null) {
                ((AlertDialogFragment) dialog).setDelegate(lastDialogListener);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only these three values survive process death. onCreate reads them back under the same
        // keys.
        outState.putString("lastUrlAccessed", lastUrlAccessed);
        outState.putParcelable("lastLaunchItemAccessed", lastLaunchItemAccessed);
        outState.putBoolean("performLastAction", performLastAction);
    }

    /**
     * Returns null unless the context is a FragmentActivity holding this fragment under the
     * "access_handler" tag.
     */
    public static AccessHandler get(Context context) {
        AccessHandler accessHandler = null;
        if (context instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag("access_handler");
            if (fragment instanceof AccessHandler) {
                accessHandler = (AccessHandler) fragment;
            }
        }

        return accessHandler;
    }

    private void registerReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.networkActionStarted");
        filter.addAction("com.pelnenix.networkActionFinished");
        filter.addAction("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Handle access check for a syncable action, also checking whether the user is hidden from the attendee list
     *
     * @param action
     * @param actionHandler
     * @param launchedWithUrl
     * @return if access is granted then return AuthenticationAction.PROCEED_TO_CONTENT otherwise return the reason why the user cannot access
     */
    public AuthenticationAction handleAccessCheckforHiddenAttendee(SyncableAction action, AccessDialogBuilder.SyncableActionHandler actionHandler, String launchedWithUrl) {
        // Same as handleAccess, but also refuses hidden attendees with a dialog that makes them
        // visible.
        return handleAccess(action, actionHandler, launchedWithUrl, true);
    }

    /**
     * Handle access check for a syncable action
     *
     * @param action
     * @param actionHandler
     * @param launchedWithUrl
     * @return if access is granted then return AuthenticationAction.PROCEED_TO_CONTENT otherwise return the reason why the user cannot access
     */
    protected AuthenticationAction handleAccess(SyncableAction action, AccessDialogBuilder.SyncableActionHandler actionHandler, String launchedWithUrl, boolean checkIfUserIsHiddenFromList) {
        // Login and block state are read once. The dialog choice below uses this snapshot.
        final boolean userLoggedIn = AuthenticationHelper.isAuthenticated();
        final boolean userBlockedFromEvent = User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid());
        AuthenticationAction status = AuthenticationAction.PROCEED_TO_CONTENT;

        DialogFragment dialog = getDialogForSyncableAction(action, actionHandler, launchedWithUrl, userLoggedIn, userBlockedFromEvent, checkIfUserIsHiddenFromList);
        if (dialog != null) {
            dialog.show(getFragmentManager(), "alertDialog");
            // Every dialog from getDialogForSyncableAction must implement AccessDialog, or this
            // cast throws. A type not listed below still shows its dialog but returns
            // PROCEED_TO_CONTENT.
            switch (((AccessDialog) dialog).getType()) {
                case LOGIN:
                case LOGIN_TO_SYNC:
                    status = AuthenticationAction.MUST_LOGIN_TO_PROCEED;
                    break;
                case ACCESS_REQUIRE_VISIBLE_ATTENDEE:
                    status = AuthenticationAction.MUST_BE_VISIBLE_TO_PROCEED;
                    break;
                case ACCESS_REVOKED:
                case ACCESS_REVOKED_RESTRICTED_ACCESS:
                    status = AuthenticationAction.REMOVED_FROM_EVENT;
                    break;
            }
        }

        return status;
    }

    /**
     * Handle access check for a syncable action
     *
     * @param action
     * @param actionHandler
     * @param launchedWithUrl
     * @return if access is granted then return AuthenticationAction.PROCEED_TO_CONTENT otherwise return the reason why the user cannot access
     */
    public AuthenticationAction handleAccess(SyncableAction action, AccessDialogBuilder.SyncableActionHandler actionHandler, String launchedWithUrl) {
        return handleAccess(action, actionHandler, launchedWithUrl, false);
    }

    /**
     * Get dialog for the syncable action
     *
     * @param action
     * @param actionHandler
     * @param launchedWithUrl
     * @return if access is granted then return null otherwise return the dialog explaining why the user cannot access
     */
    protected DialogFragment getDialogForSyncableAction(final SyncableAction action, final AccessDialogBuilder.SyncableActionHandler actionHandler, String launchedWithUrl, boolean userLoggedIn, boolean userBlockedFromEvent, boolean checkIfUserIsHiddenFromList) {
        DialogFragment dialog = null;
        if (!userLoggedIn) {
            dialog = getLoginDialog(true, action.getSyncKey(), launchedWithUrl, actionHandler);
        } else if (userBlockedFromEvent) {
            // A blocked user is refused only for the actions listed here. Any other action gets no
            // dialog and returns PROCEED_TO_CONTENT.
            switch (action) {
                case SHARE_CONTACT:
                case EXPORT:
                case PHOTO:
                case CHECK_IN:
                case SEND_MESSAGE:
                case ACTIVITY_FEED:
                case FLAG:
                case LIKE:
                case SHARE_TO_COMPASS_ITEM:
                    dialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS, null);
                    break;
            }
        } else if (checkIfUserIsHiddenFromList && isUserHidden()) {
            dialog = getHiddenAttendeeDialog().build();
        }

        return dialog;
    }

    /**
     * Handle access check for a dialog url
     *
     * @param url
     * @param launchItem
     * @return if access is granted then return AuthenticationAction.PROCEED_TO_CONTENT otherwise return the reason why the user cannot access
     */
    public AuthenticationAction handleAccessToView(final String url, final LaunchItem launchItem) {
        if (!checkNavigationLock(url)) {
            // Returns null rather than an AuthenticationAction when a navigation is already
            // pending, so callers must handle a null result.
            return null;
        }

        if (navigationAccessController == null) {
            navigationAccessController = new NavigationAccessController();
        }

        // The flag is taken and cleared before the access check. It is restored only when
        // navigation goes ahead, so a dialog or a rejected call leaves it false.
        final boolean nextPageView = AnalyticsEngine.getNextPageViewFromMenu().getAndSet(false);
        AuthenticationAction authAction = navigationAccessController.getAuthenticationAction(url, getActivity(), launchItem);

        // The badge opens as a dialog for every result except login-required and removed, for
        // example also when visibility is required.
        if (url.startsWith("nx://myBadge") &&
                authAction != AuthenticationAction.MUST_LOGIN_TO_PROCEED &&
                authAction != AuthenticationAction.REMOVED_FROM_EVENT) {
            new MyBadgeDialogFragment().show(getFragmentManager(), "myBadgeDialog");
            clearNavigationLock();

        } else {
            // Click URLs need a signed-in user even when the controller allows the content.
            if (authAction == AuthenticationAction.PROCEED_TO_CONTENT && NavigationType.isClickUrl(url) && !AuthenticationHelper.isAuthenticated()) {
                authAction = AuthenticationAction.MUST_LOGIN_TO_PROCEED;
            }

            AccessDialogBuilder dialogBuilder = generateDialogBuilder(url, launchItem, authAction);

            // Reset first so a listener from an earlier dialog is never re-attached to this one. A
            // non-null builder then supplies the new listener.
            lastDialogListener = null;
            DialogFragment dialog = null;
            if (dialogBuilder != null) {
                dialog = dialogBuilder.build();
                lastDialogListener = dialogBuilder.getOnClickDelegate();
            }

            FragmentActivity currentActivity = getActivity();
            if (currentActivity != null) {
                if (dialog == null) {
                    // Navigate on the UI thread.
                    currentActivity.runOnUiThread( () -> {
                        // The lock is cleared inside the posted task, not before it. A second call
                        // that arrives before this task runs is still rejected by
                        // checkNavigationLock.
                        clearNavigationLock();
                        AnalyticsEngine.setNextPageViewFromMenu(nextPageView);
                        onAccessHandleSuccess(new IntentBuilder(), url, launchItem);
                    });
                } else {
                    // show dialog
                    dialog.show(currentActivity.getSupportFragmentManager(), "alertDialog");
                    clearNavigationLock();
                }
            } else {
                // Without an activity nothing is shown or started, and only the lock is released.
                clearNavigationLock();
            }
        }

        return authAction;
    }

    /**
     * Actually navigates to the destination selected
     *
     * @param intentBuilder
     * @param url
     * @param item
     */
    void onAccessHandleSuccess(IntentBuilder intentBuilder, String url, LaunchItem item) {
        // Destinations are tried in order: the item's app URL, then its decorated dynamic URL,
        // then the given url.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = null;

            String appUrl = null;
            if (null != item) {
                appUrl = item.getAppUrl();
            }

            if (TextUtils.isEmpty(appUrl) && null != item) {
                appUrl = item.getDynamicUrl();
                if (!TextUtils.isEmpty(appUrl)) {
                    appUrl = DynamicLinkHelper.decorateUrl(appUrl);
                    // A dynamic URL that cannot be decorated ends navigation with a toast. It does
                    // not fall back to the given url.
                    if (appUrl == null) {
                        showGenericErrorToast();
                        return;
                    }
                }
            }

            if (!TextUtils.isEmpty(appUrl)) {
                try {
                    intent = intentBuilder.buildIntentFromUrl(getActivity(), appUrl);
                    getActivity().startActivity(intent);
                    // Returns once the app URL's screen starts. A NullIntentException or an
                    // ActivityNotFoundException falls through to the plain url.
                    return;
                } catch (NullIntentException | ActivityNotFoundException e) {
                    // no screen for the app url, fall back to the url below
                    intent = null;
                }
            }

            if (!TextUtils.isEmpty(url)) {
                url = NavigatorUrl.interceptScheduleRelatedUrl(url);

                Bundle activeEventBundle = new Bundle();
                // Only ACTIVITY destinations carry the active event. For other types the bundle
                // stays empty.
                if (NavigationType.typeForUrl(url).equals(NavigationType.ACTIVITY)) {
                    activeEventBundle.putParcelable("com.pelnenix.activeEvent",
                            ActiveEventHelper.getActiveEvent(getActivity()));
                }

                if (url.startsWith("nx")) {
                    if (url.startsWith("nx://detail")) {
                        Uri detailUrl = Uri.parse(url);
                        String tableName = detailUrl.getQueryParameter("tableName");
                        // Schedule item details open through the appointment builder. Any other nx
                        // URL, or a failed build, uses the base activity intent.
                        if ("schedule_items".equals(tableName)) {
                            String oid = detailUrl.getQueryParameter("oid");
                            intent = new AppointmentDetailIntentBuilder(Event.getSelectedEvent(), oid, item != null ? item.getDisplayName() : null, null).build(getActivity());
                        }
                    }
                    if (intent == null) {
                        intent = intentBuilder.buildBaseActivityIntentFromNxUrl(getActivity(), url);
                    }
                } else {
                    try {
                        intent = intentBuilder.buildIntentFromUrl(getActivity(), url);
                    } catch (NullIntentException e) {
                        // no destination could be resolved for this url
                        showGenericErrorToast();
                        CCLogger.warn(TAG, "onAccessHandleSuccess", "Aborting navigation - no destination resolves the url.");
                    }
                }

                if (intent != null) {
                    // The extras are added to whichever intent was built, from either branch.
                    intent.putExtras(activeEventBundle);
                    if (item != null) {
                        intent.putExtra("launch_item_display_name", item.getDisplayName());
                    }

                    try {
                        getActivity().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        showGenericErrorToast();
                        CCLogger.warn(TAG, "onAccessHandleSuccess", "Aborting navigation - destination does not exist.");
                    }

                }
            } else {
                CCLogger.warn(TAG, "onAccessHandleSuccess", "Aborting navigation - no destination set.");

            }
        }
    }

    public static void showGenericErrorToast() {
        new ThreadSafeToast(ApplicationDelegate.getContext().getString(R.string.details_no_results_message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Guards against starting a second navigation while one is already in progress.
     *
     * @param url
     * @return false if we are already navigating
     */
    private boolean checkNavigationLock(String url) {
        if (queued.get()) {
            CCLogger.warn(TAG, "handleAccessToAccountSettings: ", String.format("called to navigate to %s but we are already navigating. ", url));
            return false;
        }
        queued.set(true);
        return true;
    }

    /**
     * checkNavigationLock must have been called to call this method.
     */
    private void clearNavigationLock() {
        queued.set(false);
    }

    /**
     * @param url
     * @param launchItem
     * @param authenticationAction
     * @return An AccessDialogBuilder or null.
     */
    protected AccessDialogBuilder generateDialogBuilder(final String url, final LaunchItem launchItem, final AuthenticationAction authenticationAction) {
        AccessDialogBuilder builder = null;

        switch (authenticationAction) {
            case MUST_LOGIN_TO_PROCEED:
                // With no launch item there is nothing to resume, so the redirect after login
                // falls back to the home URL.
                String redirectURLAfterLogin = launchItem == null ? "nx://home" : url;
                builder = getLoginDialog(redirectURLAfterLogin);
                break;
            case REMOVED_FROM_EVENT:
                builder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REVOKED_RESTRICTED_ACCESS);
                break;
            default:
                break;
        }
        return builder;
    }

    /**
     * Return an optional value determining if the user will eventually
     * have to re-direct to login web page or not
     *
     * @param canSyncOptionally
     * @param syncKey
     * @return
     */
    protected static boolean needsRedirect(boolean canSyncOptionally, String syncKey) {
        if (AuthenticationHelper.isAuthenticated()) {
            return false;
        }
        boolean syncEnabled = AppSetting.settingEnabledForKey(syncKey);
        // A redirect is needed only when not signed in and the sync cannot be skipped. For
        // example, optional sync with the setting on gives false, with the setting off gives true.
        return !canSyncOptionally || !syncEnabled;
    }

    /**
     * This synchronous method must be called on Main/UI thread only.
     * It checks if user needs to be redirected to login web page
     * using {@link #needsRedirect(boolean, String)}
     * If redirection is not needed, then the method returns false.
     * Otherwise a redirection dialog is shown to the user and boolean true is returned.
     *
     * @param canSyncOptionally
     * @param syncKey
     * @param launchedWithUrl   url with which the current activity was started.
     * @return true if a login dialog was shown, false otherwise.
     */
    public boolean redirectToLoginPage(boolean canSyncOptionally, String syncKey, String launchedWithUrl, AccessDialogBuilder.SyncableActionHandler actionHandler) {
        if (!needsRedirect(canSyncOptionally, syncKey)) {
            return false;
        }

        DialogFragment loginDialog = getLoginDialog(canSyncOptionally, syncKey, launchedWithUrl, actionHandler);
        if (loginDialog != null) {
            loginDialog.show(getFragmentManager(), "alertDialog");
            return true;
        }

        return false;
    }

    /**
     * Get a login dialog builder.
     *
     * @param launchedWithUrl url from which current page was launched.
     * @return dialog builder
     */
    public AccessDialogBuilder getLoginDialog(String launchedWithUrl) {
        AccessDialogBuilder newBuilder = new AccessDialogBuilder.Login();
        newBuilder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment activity) {
                try {
                    AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                    // Marks the saved URL and item for replay. The userUpdated broadcast after
                    // login calls completeLastAction.
                    setPerformLastAction(true);
                } catch (Exception e) {
                    CCLogger.error(TAG, "getOptionallyRegisterDialog", "Exception occurred while saving user as attendee", e);
                }
            }
        });

        // save the builder's on click delegate in lastDialogListener so that when returning from login
        // the AlertDialogFragment can be updated if it still exists.
        lastDialogListener = newBuilder.getOnClickDelegate();

        return newBuilder;
    }

    private AccessDialogBuilder getHiddenAttendeeDialog() {
        AccessDialogBuilder newBuilder = new AccessDialogBuilder.Simple(AccessDialogBuilder.Type.ACCESS_REQUIRE_VISIBLE_ATTENDEE);

        newBuilder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment activity) {
                AttendeeVisibilityRequest.makeAttendeeVisibleInList(Event.getSelectedEventOid(), new AttendeeVisibilityRequest.IAttendeeVisibilityCallback() {
                    @Override
                    public void onRequestStart() {
                        // These broadcasts drive the progress dialog in this fragment's receiver,
                        // but only while it is started.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionStarted"));
                    }

                    @Override
                    public void onRequestSucceeded() {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
                    }

                    @Override
                    public void onRequestFailed() {
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.pelnenix.networkActionFinished"));
                    }
                });
            }
        });

        return newBuilder;
    }

    /**
     * Gets a login to sync dialog if optionalSync is true and syncKey is not empty
     * otherwise returns regular login dialog.
     *
     * @param optionalSync
     * @param syncKey
     * @param launchedWithUrl
     * @param actionHandler
     * @return a DialogFragment for login. It may or may not be login to sync dialog
     * depending on whether optionalSync and syncKey are not empty and optionalSync is true.
     */
    protected DialogFragment getLoginDialog(final boolean optionalSync, final String syncKey, String launchedWithUrl, final AccessDialogBuilder.SyncableActionHandler actionHandler) {
        DialogFragment dialog;

        // Login-to-sync is offered only when the key is non-empty and sync is optional. For
        // example, an empty key with optionalSync true still gets the plain login dialog.
        if (!TextUtils.isEmpty(syncKey) && optionalSync) {
            lastDialogListener = new AlertDialogFragment.DialogOnClickListener() {

                @Override
                public void doPositiveClick(AlertDialogFragment activity) {
                    try {
                        // clicking positive button in the dialog should trigger the sync action.
                        boolean syncActionCompleted = actionHandler != null && actionHandler.onPositiveButtonClick();
                        // The login page is the fallback when there is no handler or the handler
                        // reports that the sync did not complete.
                        if (!syncActionCompleted) {
                            AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                        }
                    } catch (Exception e) {
                        CCLogger.error(TAG, "showOptionallyLoginDialog", "Exception occurred while saving user as attendee", e);
                    }
                }
            };

            dialog = new AccessDialogBuilder.LoginToSync(syncKey, launchedWithUrl, lastDialogListener).build();
        } else {
            lastDialogListener = new AlertDialogFragment.DialogOnClickListener() {

                @Override
                public void doPositiveClick(AlertDialogFragment activity) {
                    try {
                        AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                        // A plain login clears any pending replay, unlike the builder-based login
                        // dialog.
                        setPerformLastAction(false);
                    } catch (Exception e) {
                        CCLogger.error(TAG, "getLoginDialog", "Exception occurred while saving user as attendee", e);
                    }
                }
            };

            dialog = AccessDialogBuilder.buildDialog(AccessDialogBuilder.Type.LOGIN, lastDialogListener);
        }

        return dialog;
    }

    /**
     * Calls handleAccessToView with the last saved item if a last action is pending.
     * After being called the pending last action is reset.
     */
    public void completeLastAction() {
        // Skipped without resetting the flag, so the userUpdated broadcast after the update can
        // run the pending action.
        if (User.getInstance().isUpdating()) {
            CCLogger.verbose(TAG, "completeLastAction: ", "skipping complete last action call during user update.");
            return;
        }

        if (getPerformLastAction()) {
            LaunchItem item = lastLaunchItemAccessed;
            // Both the item and the URL are needed for a replay. If either is missing the action
            // is dropped.
            if (item != null) {
                String url = lastUrlAccessed;
                if (url != null) {
                    handleAccessToView(url, item);
                }
            }

            // The flag is reset even when nothing was replayed, so a pending action fires at most
            // once.
            setPerformLastAction(false);
        }
    }

    /**
     * Save the last LaunchItem uses to access a url. To resume action call {@link #completeLastAction()}
     *
     * @param url
     * @param launchItem
     */
    public void saveLastItem(String url, LaunchItem launchItem) {
        lastUrlAccessed = url;
        lastLaunchItemAccessed = launchItem;
    }

    /**
     * Clear any reference to LaunchItem objects,
     */
    public void clear() {
        lastUrlAccessed = null;
        lastLaunchItemAccessed = null;
    }

    public boolean onUserUpdated(boolean complete) {
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null) {
            return false;
        }

        if (User.getInstance().isBlockedFromEvent(selectedEvent.getOid())) {
            // The lookup by tag stops repeated userUpdated broadcasts from stacking several
            // revoked dialogs.
            Fragment dialog = getFragmentManager().findFragmentByTag(AccessRevokedDialog.FRAGMENT_TAG);
            if (dialog == null) {
                dialog = new AccessRevokedDialog();
                ((AccessRevokedDialog) dialog).show(getFragmentManager(), AccessRevokedDialog.FRAGMENT_TAG);
            }
            // A blocked user never reaches completeLastAction, so the pending action is not
            // replayed.
            return true;
        }

        if (complete) {
            completeLastAction();
        }

        return false;
    }

    protected boolean isUserHidden() {
        return !User.getInstance().isVisibleOnAttendeeList(Event.getSelectedEventOid());
    }
}
