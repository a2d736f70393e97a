package com.pelnenix.bearing.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.banner.BannerFragment;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.eventextras.NavigationItemFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserGroup;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.OfflineDialogBuilder;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;

public abstract class GuideActivity extends BaseDrawerOrBottomNavActivity implements ActiveEventHelper.IActiveEventContext,
        DrawerNavigationHelper.NavigationDrawerCallbacks, ManagedPermissionActivity, MenuItemSelectionHandler.MenuItemSelectionActions {
    private static final String TAG = GuideActivity.class.getSimpleName();
    private static final String TIMEOUT_ALERT_DIALOG_TAG = TAG + "TimeoutAlertDialog";

    /**
     * Updated by setActiveEvent. restoreSelectedEvent uses it to reselect the event when Event no
     * longer holds a selection.
     */
    protected String eventOid;
    protected Event event;

    /**
     * A new receiver is created in every onStart and unregistered in onStop.
     */
    BroadcastReceiver receiver;
    protected BannerFragment bannerFragment;

    /**
     * Compile-time switch for the timing log in navigateToLaunchItem.
     */
    private final boolean DEBUG = false;
    /**
     * A headless fragment tagged "access_handler". After recreation it is looked up again rather
     * than added a second time.
     */
    private AccessHandler accessHandler;

    private PermissionManager permissionManager;

    protected AccessHandler getAccessHandler() {
        return accessHandler;
    }

    @Override
    protected int specifyContentViewId() {
        int layoutId;
        // NAX events use bottom navigation, with the dynamic layout only for EventGuideController
        // subclasses; all other events use the expandable layout.
        if (Event.isNAXEventSelected()) {
            if (this instanceof EventGuideController) {
                layoutId = R.layout.view_bottom_nav_dynamic_guide;
            } else {
                layoutId = R.layout.view_bottom_nav_event_guide;
            }
        } else {
            layoutId = R.layout.view_expandable_event_guide;
        }

        return layoutId;
    }

    @SuppressWarnings("squid:S2095")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // map from the intent bundle (if available)
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // Runs before super.onCreate, so both Event's selection and this.event are set before the
        // base class initialises.
        restoreSelectedEvent();

        super.onCreate(savedInstanceState);

        /* for tablet we have a two panel view, so the left panel just contains the banner bar
         * and the frame layout for this view does not exist in the xml (only exists for tablet)
         */
        if (!Event.isNAXEventSelected() && ApplicationDelegate.isTablet() && (findViewById(R.id.sm_layout_banner) != null)) {
            initBannerFragment(savedInstanceState);
        }

        // Must come after super.onCreate, because on recreation that call restores fragments into
        // the manager before the lookup by tag.
        restoreAccessHandlerReference(savedInstanceState);

        // Runs in the background. It fills user group oids from the User singleton only for an
        // authenticated user whose database has none.
        new UpdateGroupOids().execute();

        if (Event.isNAXEventSelected()) {
            Event selectedEvent = Event.getSelectedEvent();
            // Lite events hide the Me tab from the bottom navigation.
            if (selectedEvent.isLite()) {
                hideBottomNavigationItem(R.id.nav_me);
            }
        }

        // A timeout dialog restored by the fragment manager gets a fresh listener, because the
        // listener captures a specific GuideActivity instance.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TIMEOUT_ALERT_DIALOG_TAG);
        if (fragment != null && fragment instanceof AlertDialogFragment) {
            ((AlertDialogFragment) fragment).setDelegate(getTimeoutDialogClickListener());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update the badge count in case of resume.
        updateBottomTabBadgeView(R.id.nav_me);

        // Registration here and unregistration in onStop limit broadcast handling to the period
        // when the activity is started.
        initBroadcastReceiver();
    }

    /**
     * Fragments can push relevant information to the banner bar, based on user interaction.
     */
    protected void initBannerFragment(Bundle bundle) {
        if (bundle == null) {  // we are starting from scratch
            bannerFragment = new BannerFragment();
            exchangeFragmentByTag(bannerFragment, BannerFragment.BANNER_TAG, R.id.sm_layout_banner);
        } else {
            // On restore, the manager already holds the banner, so it is looked up rather than
            // added again. The result is null if no fragment has that tag.
            bannerFragment = (BannerFragment) getSupportFragmentManager().findFragmentByTag(BannerFragment.BANNER_TAG);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created lazily, once per activity instance.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressWarnings("squid:S2696")
    @Override
    protected void onStop() {
        super.onStop();

        // Null only if onStart never registered a receiver.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDestroy() {
        bannerFragment = null;
        // getResources returns event-scoped resources. If that object is Closeable it is closed
        // before destruction, and a close failure is ignored.
        if (getResources() instanceof Closeable) {
            try {
                ((Closeable) getResources()).close();
            }
            catch (IOException ioe) {
                //ignore
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the user's current state
        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    public Resources getResources() {
        // Resources are resolved in the context of the active event.
        return getResources(DBContext.DBContextType.EVENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The selected event may have been lost while the application was in the background.
        restoreSelectedEvent();

        // Besides the normal dispatch in super, the result is also forwarded manually to the
        // fragment tagged "centerFragment".
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("centerFragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public Event getActiveEvent() {
        // Lazily repopulates the event from the global selection, which may still yield null.
        if (this.event == null) {
            restoreSelectedEvent();
        }

        return this.event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;

        // A null event leaves eventOid unchanged, so the last known oid stays available to
        // restoreSelectedEvent.
        if (this.event != null)
            this.eventOid = this.event.getOid();
    }

    /**
     * Full text search URLs with an unlocked item open the activity directly, bypassing the access
     * check and the progress dialog; if no intent can be built, nothing happens. Every other case
     * runs the access check on a background task.
     */
    public void navigateToLaunchItem(final String url, final LaunchItem item) {
        // We don't support locked item for full text search.
        if (!TextUtils.isEmpty(url) && url.startsWith("nx://fullTextSearch")
                && item != null && !item.isLocked()) {
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, url);
            if (intent != null) {
                startActivity(intent);
            }
            return;
        }

        // The logged duration covers only submitting the task, because executeOnExecutor returns
        // without waiting.
        long startAction = System.nanoTime();

        new AsyncTask<Void, Void, Void>() {
            private ThemedProgressDialogFragment dialog;

            @Override
            protected void onPreExecute() {
                // Rotation stays locked while the progress dialog is up and is re-enabled in
                // onPostExecute.
                disableScreenRotation();

                // No dialog is shown while finishing, which is why onPostExecute checks for null.
                if (!isFinishing()) {
                    dialog = new ThemedProgressDialogFragment();
                    dialog.show(getSupportFragmentManager(), "themed_progress_dialog_fragment");
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The access decision is made off the main thread. A null action leaves the
                // handler's saved state untouched.
                NavigationAccessController.AuthenticationAction action = getAccessHandler().handleAccessToView(url, item);
                if (action == null) {
                    return null;
                }

                // An authenticated user cleared to proceed to content clears the handler's saved
                // item. Any other action saves this url and item in the handler.
                if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
                    getAccessHandler().clear();
                } else {
                    getAccessHandler().saveLastItem(url, item);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (dialog != null) {
                    // Allows state loss, because the task may finish after the activity has saved
                    // its state.
                    dialog.dismissAllowingStateLoss();
                    dialog = null;
                }

                enableScreenRotation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (DEBUG) CCLogger.debug(TAG, "handle access to view in " + (System.nanoTime() - startAction) / 1000000L);
    }

    private void restoreSelectedEvent() {
        // Reselects by oid only when the global selection has been lost and an oid is known.
        // Afterwards, this.event mirrors Event.getSelectedEvent.
        if (Event.getSelectedEvent() == null && !TextUtils.isEmpty(this.eventOid)) {
            CCLogger.warn(TAG, "Restoring event from OID");
            Event.setSelectedEvent(this.eventOid);
        }

        this.event = Event.getSelectedEvent();
    }

    private void initBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Intents without an action are ignored.
                if (action == null) {
                    return;
                }

                switch (action) {
                    case "com.pelnenix.didMigrateDb":
                        Bundle extras = intent.getExtras();
                        String oid = extras != null ? extras.getString("oid") : null;
                        // The map unpack starts only when the migrated database belongs to the
                        // currently selected event.
                        if (oid != null && oid.equals(Event.getSelectedEventOid())) {
                            MapInflateManager.getInstance(GuideActivity.this).startMapUnpack();
                        }

                        break;
                    case "com.pelnenix.userUnauthorized":
                        showSessionTimeoutDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.didMigrateDb");
        filter.addAction("com.pelnenix.userUnauthorized");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void showSessionTimeoutDialog() {
        // Returns early because a dialog fragment cannot be shown on a finishing or destroyed
        // activity.
        if(isFinishing() || isDestroyed()) {
            return;
        }

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TIMEOUT_ALERT_DIALOG_TAG);
        // An existing fragment with this tag means a timeout dialog is already up, so repeated
        // unauthorized broadcasts do not stack dialogs.
        if (fragment != null) {
            return;
        }

        // The positive button leads to the login page and the negative one logs out, as set in
        // getTimeoutDialogClickListener.
        AlertDialogFragment alertDialog = AlertDialogFragment.buildDialog(
                R.string.session_timeout_login_prompt_title,
                R.string.session_timeout_login_prompt_message,
                R.string.universal_login_action,
                R.string.universal_cancel,
                getTimeoutDialogClickListener(),
                false);
        alertDialog.show(getSupportFragmentManager(), TIMEOUT_ALERT_DIALOG_TAG);
    }

    /**
     * Builds a new listener on each call, bound to this activity. It is used both when the dialog
     * is created and when it is reattached in onCreate.
     */
    private AlertDialogFragment.DialogOnClickListener getTimeoutDialogClickListener() {
        return new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                AuthenticationHelper.redirectActivityToLoginPage(GuideActivity.this, false, true);
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                logOut();
            }
        };
    }

    private void restoreAccessHandlerReference(Bundle savedInstance) {
        // On recreation, the handler comes back through the fragment manager. On a fresh start, a
        // new headless fragment is added with the active event restored earlier in onCreate as its
        // argument.
        if (savedInstance != null) {
            accessHandler = (AccessHandler) getSupportFragmentManager().findFragmentByTag("access_handler");
        } else {
            accessHandler = new AccessHandler();
            Bundle args = new Bundle();
            args.putParcelable("com.pelnenix.activeEvent", getActiveEvent());
            accessHandler.setArguments(args);
            // The commit is asynchronous, but the field holds the reference immediately, so
            // getAccessHandler does not depend on the transaction having run.
            getSupportFragmentManager().beginTransaction().add(accessHandler, "access_handler").commit();
        }
    }

    public void returnToEventDirectory() {
        backToAllEvents();
    }

    @Override
    public void backToAllEvents() {
        // Handles the back-to-all-events action.
        startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
        // Finishing keeps this guide off the back stack behind the event directory.
        this.finish();
    }

    @Override
    public void logOut() {
        AuthenticationHelper.logOut(this, new CleanupLogoutTaskDelegate() {
            @Override
            public void cleanupFinished() {
                // After logout cleanup, preview or login-required events return to the event
                // directory and other events reopen their guide. Nothing happens when no event is
                // selected.
                Event selectedEvent = Event.getSelectedEvent();

                if (selectedEvent != null) {
                    if (selectedEvent.isPreview() || selectedEvent.isLoginRequired()) {
                        returnToEventDirectory();
                    } else {
                        openEventGuide(selectedEvent.getOid());
                    }
                }
            }
        });
    }

    protected void openEventGuide(String eventOid) {
        // Sets the global selection before the intent is built. The extra carries whatever
        // getActiveEvent returns for this activity.
        Event.setSelectedEvent(eventOid);
        Fragment fragment;
        String drawerFragmentTag;
        if (ApplicationDelegate.isTablet()) {
            drawerFragmentTag = "drawerFragmentTablet";
        } else {
            drawerFragmentTag = "drawerFragmentPhone";
        }

        // Only EventGuideController resets its drawer fragment to the default view. The tag used
        // for the lookup depends on whether the device is a tablet.
        if (this instanceof EventGuideController) {
            fragment = getSupportFragmentManager().findFragmentByTag(drawerFragmentTag);
            if (fragment instanceof NavigationItemFragment) {
                ((NavigationItemFragment) fragment).returnDefaultView();
            }
        }

        // The drawer is closed before leaving only on phones.
        if (!ApplicationDelegate.isTablet() && isDrawerOpen()) {
            closeDrawer();
        }

        Intent intent = new IntentBuilder().buildEventGuideReturnIntent(this);
        intent.putExtra("com.pelnenix.activeEvent", getActiveEvent());
        startActivity(intent);
    }

    @Override
    public void showProfileSettings() {
        new IntentBuilder().showProfileSettings(null, null, this);
    }

    @Override
    public void showMyBadge() {
        CompassUriBuilder myBadgeUri = new CompassUriBuilder();
        myBadgeUri.encodedPath("nx://myBadge");
        // The list name is the localized title, resolved through the event-scoped getResources
        // override.
        myBadgeUri.appendQueryParameter("listName", getResources().getString(R.string.settings_menu_my_badge));
        DrawerNavigationHelper.open(myBadgeUri.toString(), this, null);
    }

    @Override
    public void logIn() {
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // Already authenticated is a no-op. Without a network, the offline alert is shown
            // instead of the login redirect.
            if (AuthenticationHelper.isAuthenticated()) {
                return;
            }
            AuthenticationHelper.redirectActivityToLoginPage(this, false, false);
        } else {
            showConnectivityError();
        }
    }

    @Override
    public void showDiagnosticTool() {
        CompassUriBuilder debugUri = new CompassUriBuilder();
        debugUri.encodedPath("nx://debug");
        DrawerNavigationHelper.open(debugUri.toString(), this, null);
        closeDrawer();
    }

    @Override
    public void showSettings() {
        startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, "nx://settings"));
    }

    private void showConnectivityError() {
        OfflineDialogBuilder.defaultOfflineAlert(getSupportFragmentManager());
    }

    @Override
    protected void onDrawerOpen() {
        AnalyticsEngine.logEventDrawerOpened();
        if (getSupportFragmentManager() != null) {
            // Only the phone drawer tag is checked, so the diagnostic tool is hidden only in the
            // phone drawer fragment.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("drawerFragmentPhone");
            if (fragment instanceof NavigationItemFragment) {
                ((NavigationItemFragment) fragment).hideDiagnosticTool();
            }
        }
    }

    @Override
    protected void onDrawerClose() {
        // Closing the drawer also dismisses any open soft keyboard.
        AndroidUtility.dismissKeyboard(GuideActivity.this);
    }

    /**
     * Static, so the background task holds no reference to the activity.
     */
    private static class UpdateGroupOids extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Copies the User singleton's group oids into the database only when the stored count
            // is zero.
            if (AuthenticationHelper.isAuthenticated() && UserGroup.getGroupOidsCountFromDb() == 0) {
                UserGroup.updateUserGroupOids(User.getInstance().getUserGroupOids());
            }
            return null;
        }
    }
}
