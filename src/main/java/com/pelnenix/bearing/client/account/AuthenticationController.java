/*
 * Runs a login or sign-up flow in a web view fragment and then hands control back to the app.
 * onCreate and onNewIntent fill the fields from the intent, from saved state or from an
 * email-confirmation deep link. getUrlFromBundle then builds a confirmation, authorization or
 * sign-up URL, which AuthWebViewFragment shows. handleHubCallback takes the response URI, removes
 * the fragment and either authenticates on a background thread or calls returnToApp directly.
 * returnToApp sets the activity result, may open or download the target event, and finishes.
 * onSaveInstanceState writes the fields under the same keys that initializeParameters reads back.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.CompassWebChromeClient;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.push.PushNotificationPostAction;
import com.pelnenix.bearing.client.util.IntentExtras;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.CCToolbar;
import com.pelnenix.view.util.MenuStyleHelper;
import com.pelnenix.view.util.WindowUtilKt;

public class AuthenticationController extends BaseGameActivity implements IScreenLockable,
        CompassWebChromeClient.CompassWebChooserCallback, ManagedPermissionActivity {

    private static final String TAG = AuthenticationController.class.getSimpleName();

    /**
     * Compared against "login" and "signup"; any other value, including null, makes
     * getUrlFromBundle build the sign-up URL. returnToApp resets it to null.
     */
    private String authenticationAction;
    /**
     * Only used when building the login authorization URL.
     */
    private String authenticationChoice;
    /**
     * Oid of the event being logged into; when empty, showAuthWebView passes the selected event's
     * oid to the fragment instead.
     */
    private String eventOidIntendingToLogin;
    /**
     * True when login followed an inactivity timeout; back navigation then also starts a logout of
     * the selected event.
     */
    private boolean inactivityTimeout = false;
    /**
     * Held from setFilePathCallback until onActivityResult hands it to CameraHandler, and cleared
     * once CameraHandler reports the result handled.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ProgressBar progressBar;
    private PermissionManager permissionManager;

    /**
     * Stays true once an event launch starts and survives recreation through saved state, so
     * onStart can call prepareEventToLaunch again.
     */
    boolean isPreparingLaunchEvent = false;
    /**
     * True outside onStart/onStop, so prepareEventToLaunch does not show a dialog while the
     * activity is stopped.
     */
    private boolean activityStopped = true;
    /**
     * When true, returning without being authenticated in the target event opens the event
     * directory.
     */
    private boolean eventRequiresLogin = false;
    /**
     * Data center of the target event, applied to HostProviderManager before the login URL is
     * built.
     */
    private String eventDataCenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the login screen's contents out of screenshots.
        WindowUtilKt.preventScreenShots(getWindow());
        updateLockState();
        // Must run before the URL is built below, since getUrlFromBundle reads the fields set
        // here.
        initializeParameters(savedInstanceState);
        setContentView(R.layout.view_external_web_view);
        progressBar = findViewById(R.id.progress_bar);

        CCToolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            int titleColor = getResources().getColor(getActionBarTitleColor());
            toolbar.updateTheme(this, titleColor, getResources().getColor(getActionBarBackgroundColor()));
            MenuStyleHelper.tintDrawerUpButton(toolbar, titleColor);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.login_title);

        // Without a network only a dialog is shown and no web view fragment is added.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
            return;
        }
        // The web view is only shown on first creation, not when state is restored.
        if (savedInstanceState == null) {
            showAuthWebView(getUrlFromBundle());
        }

    }

    /**
     * Picks event or app colors with the same selected-event test that getResources uses.
     */
    public int getActionBarBackgroundColor() {
        return (Event.getSelectedEvent() != null) ? R.color.nav_bar_background : R.color.app_navigation_bar_color;
    }

    public int getActionBarTitleColor() {
        return (Event.getSelectedEvent() != null) ? R.color.nav_bar_text : R.color.app_navigation_bar_text_color;
    }

    /**
     * replace() swaps out any fragment already in the container, so a second call from onNewIntent
     * shows the new page instead of stacking a second one.
     */
    private void showAuthWebView(String url) {
        AuthWebViewFragment fragment = new AuthWebViewFragment();

        Bundle bundle = new Bundle();
        bundle.putString("currentWebViewUrl", url);
        String fragmentEventOid = TextUtils.isEmpty(eventOidIntendingToLogin) ? Event.getSelectedEventOid() : eventOidIntendingToLogin;
        bundle.putString("eventOid", fragmentEventOid);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.external_webview_container, fragment);
        fragmentTransaction.commit();

    }

    /**
     * Sets eventOidIntendingToLogin, eventDataCenter, authenticationAction, authenticationChoice,
     * inactivityTimeout, eventRequiresLogin, isPreparingLaunchEvent flags so that they
     * reflect the current state of the event. The state is built upon the following possibilities:
     * <p>
     * - Current intent has the necessary information to log into the event
     * <p>
     * - Saved instance states have state information on a currently unfinished login process
     *
     * @param savedInstanceState state saved from a previous instance, if one exists.
     */
    private void initializeParameters(Bundle savedInstanceState) {
        // Cleared first so a new intent does not inherit the flag; saved state restores it below
        // when present.
        isPreparingLaunchEvent = false;

        // Without the login update feature, an intent carrying data goes straight back to the app.
        if (getIntent().getData() != null && !ApplicationSettings.isFeatureEnabled("login_update")) {
            returnToApp(true);
        }

        if (savedInstanceState != null) { //Activity was created before due to rotation or app was killed in background.
            authenticationAction = savedInstanceState.getString("auth_action");
            authenticationChoice = savedInstanceState.getString("choice");
            eventOidIntendingToLogin = savedInstanceState.getString("event_oid");
            isPreparingLaunchEvent = savedInstanceState.getBoolean("isPreparingEvent");
            inactivityTimeout = savedInstanceState.getBoolean("inactivityTimeout");
            eventRequiresLogin = savedInstanceState.getBoolean("login_required");
            // The default is used when the key is absent or holds null.
            eventDataCenter = savedInstanceState.getString("data_center", HostProviderManager.getCurrentDataCenter());
        } else if (!isRedirectedFromEmailConfirmation()) {
            Intent launchIntent = getIntent();
            if (launchIntent.hasExtra("auth_action")) {
                authenticationAction = launchIntent.getStringExtra("auth_action");
            }
            if (launchIntent.hasExtra("choice")) {
                authenticationChoice = launchIntent.getStringExtra("choice");
            }
            if (launchIntent.hasExtra("inactivityTimeout")) {
                inactivityTimeout = launchIntent.getBooleanExtra("inactivityTimeout", false);
            }
            // A missing extra counts as false.
            eventRequiresLogin = launchIntent.getBooleanExtra("login_required", false);
            if (launchIntent.hasExtra("event_oid")) {
                eventOidIntendingToLogin = launchIntent.getStringExtra("event_oid");
                // Refreshes the event's URL mapping and loads its stored data center, which
                // getUrlFromBundle applies before building the URL.
                CompassUriBuilder.refreshEventSpecificUrlMapping(eventOidIntendingToLogin);
                eventDataCenter = PreferencesHelper.getEventDataCenter(eventOidIntendingToLogin);
            } else {
                // Cleared explicitly so that an intent delivered through onNewIntent does not keep
                // a previous event's oid.
                eventOidIntendingToLogin = null;
                eventDataCenter = HostProviderManager.getCurrentDataCenter();
            }
        } else {
            // A confirmation deep link counts as a login; its event oid and data center are read
            // later, from the link itself, in getUrlFromBundle.
            authenticationAction = "login";
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without the feature a new intent is ignored and the current page stays. setIntent is
        // needed because initializeParameters and getUrlFromBundle read getIntent().
        if (ApplicationSettings.isFeatureEnabled("login_update")) {
            setIntent(intent);
            initializeParameters(null);// Intent extras to be refreshed.
            showAuthWebView(getUrlFromBundle());
        }
    }


    /**
     * @return true if AuthenticationController is coming from Deep linking where a login token must be verified and account created.
     */
    private boolean isRedirectedFromEmailConfirmation() {
        // All four conditions must hold. For example, a link with a confirmation_token but no
        // event_oid gives false and takes the normal login or sign-up path.
        return ApplicationSettings.isFeatureEnabled("login_update")
                && getIntent().getData() != null
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token"))
                && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid"));
    }

    /**
     * Besides returning the URL, it may set eventOidIntendingToLogin and eventDataCenter from the
     * deep link, and it sets the current data center in HostProviderManager.
     */
    private String getUrlFromBundle() {
        String url;
        if (isRedirectedFromEmailConfirmation()) {
            Uri data = getIntent().getData();
            eventOidIntendingToLogin = data.getQueryParameter("event_oid");
            String confirmToken = data.getQueryParameter("confirmation_token");
            if (HostProviderManager.isEnabled() && !TextUtils.isEmpty(eventOidIntendingToLogin)) {
                eventDataCenter = data.getQueryParameter("data_center");
                // Only "us" and "eu" are applied; any other value, or a missing one, selects the
                // default app data center. eventDataCenter itself keeps the raw query value.
                if ("us".equals(eventDataCenter) || "eu".equals(eventDataCenter)) {
                    HostProviderManager.setCurrentDataCenter(eventDataCenter);
                } else {
                    HostProviderManager.setCurrentDataCenter(HostProviderManager.getDefaultAppDataCenter());
                }
            }
            url = AuthenticationHelper.buildAuthConfirmationUrl(eventOidIntendingToLogin, confirmToken);
        } else {
            if (!TextUtils.isEmpty(eventOidIntendingToLogin) && !TextUtils.isEmpty(eventDataCenter)) {
                HostProviderManager.setCurrentDataCenter(eventDataCenter);
            }

            // compareTo(...) == 0 is an exact string match; a null action falls through to
            // sign-up.
            if (authenticationAction != null && authenticationAction.compareTo("login") == 0) {
                url = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice, eventOidIntendingToLogin, inactivityTimeout);
            } else {
                if (!TextUtils.isEmpty(eventOidIntendingToLogin) && !TextUtils.isEmpty(eventDataCenter)) {
                    HostProviderManager.setCurrentDataCenter(eventDataCenter);
                }
                url = AuthenticationHelper.buildSignUpUrl();
                // The sign-up metric is logged when the URL is built, not when sign-up completes.
                AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
            }
        }
        return url;
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityStopped = false;
        // Resumes an event launch that was in progress before recreation, using the restored event
        // oid.
        if (ApplicationSettings.isFeatureEnabled("login_update") && isPreparingLaunchEvent) {
            prepareEventToLaunch(eventOidIntendingToLogin);
        }

    }

    @Override
    protected void onStop() {
        activityStopped = true;
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match those read in initializeParameters.
        super.onSaveInstanceState(outState);
        outState.putString("auth_action", authenticationAction);
        outState.putString("choice", authenticationChoice);
        outState.putString("event_oid", eventOidIntendingToLogin);
        outState.putBoolean("isPreparingEvent", isPreparingLaunchEvent);
        outState.putBoolean("inactivityTimeout", inactivityTimeout);
        outState.putBoolean("login_required", eventRequiresLogin);
        outState.putString("data_center", eventDataCenter);
    }

    /**
     * Every resource lookup here, including the toolbar colors in onCreate, resolves in the event
     * context while an event is selected and in the app context otherwise.
     */
    @Override
    public Resources getResources() {
        Event selected = Event.getSelectedEvent();
        return getResources((selected != null) ? DBContext.DBContextType.EVENT : DBContext.DBContextType.APP);
    }

    protected void showProgressDialog() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgressDialog() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // ------------------------------- IScreenLockable -------------------------------//

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    // ------------------------------- Events -------------------------------//
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow takes the same path as the back button, including its analytics and
        // logout steps.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Logged on every back press, whether or not a login was under way.
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE);

        // if the user was logging into an event, return to the app or go to the event directory.
        if (!TextUtils.isEmpty(eventOidIntendingToLogin)) {
            UserProfile profile = UserProfile.getEventProfile(eventOidIntendingToLogin);
            // When there is no token for the target event, or the session timed out, the data
            // center is reset. The event directory opens when login is required or no event is
            // selected. With a valid token the user instead returns to the app as authenticated.
            if (profile == null || TextUtils.isEmpty(profile.getAccessToken()) || inactivityTimeout) {
                resetDefaultDataCenter();
                Event selectedEvent = Event.getSelectedEvent();
                if (eventRequiresLogin || selectedEvent == null || selectedEvent.isLoginRequired()) {
                    startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
                }
            } else {
                returnToApp(true);
            }
        }
        // after an inactivity timeout, log out of the selected event on a background thread
        if (inactivityTimeout) {
            // LogOutTask is static and reads the selected event oid when it runs, not when it is
            // created.
            new LogOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Last, so that a result set above is the one the caller gets when the activity finishes.
        super.onBackPressed();
    }

    /**
     * A null response means no usable hub answer and ends with a cancelled result. Removing the
     * fragment can throw IllegalStateException once state is saved; the error is logged and the
     * flow goes on.
     */
    protected void handleHubCallback(Uri response) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment toRemove = fragmentManager.findFragmentById(R.id.external_webview_container);
        try {
            fragmentTransaction.remove(toRemove);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            CCLogger.error(TAG, "cannot remove the webview fragment when app is in background. " +
                    "Error message: " + e.getMessage());
        }

        // If the target event already has an access token, no authentication is run; the result is
        // OK only when a response arrived.
        if (!TextUtils.isEmpty(eventOidIntendingToLogin)) {
            UserProfile profile = UserProfile.getEventProfile(eventOidIntendingToLogin);
            if (profile != null && !TextUtils.isEmpty(profile.getAccessToken())) {
                returnToApp(response != null);
                return;
            }
        }

        if (response == null) {
            returnToApp(false);
            return;
        }

        String authMethod = response.getQueryParameter("auth_method");
        String code = response.getQueryParameter("code");
        String selectedEventOid = Event.getSelectedEventOid();
        boolean isLoginOperation = authenticationAction != null && authenticationAction.compareTo("login") == 0;
        boolean isSignUpOperation = authenticationAction != null && authenticationAction.compareTo("signup") == 0;
        // Example: action "signup", auth_method "pelnenix" and code "abc" match none of these four
        // cases, so returnToApp(true) runs without background authentication.
        if ((isLoginOperation && code != null)
                || (isLoginOperation && selectedEventOid != null && User.getInstance().hasProfileForEvent(selectedEventOid))
                || (isSignUpOperation && authMethod != null && authMethod.compareTo("pelnenix") != 0)
                || (isSignUpOperation && code == null)) {

            // The task shows progress through didStartGetRequest and reports its result through
            // didFinishGetRequest on the main thread.
            new AuthenticateAndSyncContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);

        } else {
            returnToApp(true);
        }
    }

    public void didStartGetRequest() {
        showProgressDialog();
    }

    public void didFinishGetRequest(boolean result) {
        hideProgressDialog();

        // On failure a toast appears, and returnToApp(false) resets the data center and sets a
        // cancelled result.
        if (!result) {
            Toast.makeText(this, R.string.authentication_error_toast, Toast.LENGTH_SHORT).show();
        }
        returnToApp(result);
    }

    /**
     * Does nothing for a null oid. A downloaded event is opened directly; otherwise the event is
     * downloaded when online. When offline, the data center is reset and isPreparingLaunchEvent
     * stays true, so a later onStart tries again.
     */
    private void prepareEventToLaunch(final String eventOid) {
        if (eventOid != null) {
            isPreparingLaunchEvent = true;
            Event selectedEvent = SyncObject.findFirstByOid(Event.class, eventOid);
            if (selectedEvent != null && selectedEvent.isDownloaded()) {
                startActivity(EventOpeningActivity.buildEventOpeningIntent(this,
                        selectedEvent.getOid(), selectedEvent.getName(), null));
                finish();
            } else {
                if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                    if (!activityStopped) {
                        SimpleAlertDialogBuilder.showCheckConnectivityForAuthDialog(this);
                    }
                    resetDefaultDataCenter();
                    return;
                }
                // Builds the event fetch URL with the oid appended as a path segment.
                CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
                compassUriBuilder.appendPath(eventOid);

                startActivity(EventDownloadingActivity.buildEventDownloadingIntent(
                        this, eventOid, compassUriBuilder.toString(), null, true, TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE));
                finish();
            }
        }
    }

    private void resetDefaultDataCenter() {
        HostProviderManager.resetDataCenterToDefault();
    }

    public void returnToApp(boolean authSuccess) {
        // Any failed or cancelled flow goes back to the default data center.
        if (!authSuccess) {
            resetDefaultDataCenter();
        }

        PreferencesHelper.setIsFirstLoad(false);
        authenticationAction = null;
        // Set before any finish() below so the caller receives it.
        setResult(authSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

        // After a deep link or a required login, a user not authenticated in the event is sent to
        // the event directory. The early return skips the post actions below.
        if (isRedirectedFromEmailConfirmation() || eventRequiresLogin) {
            if (!User.getInstance().isAuthenticatedInEvent(eventOidIntendingToLogin)) {
                startActivity(new IntentBuilder().buildEventDirectoryIntent(this));
                return;
            }
        }

        if (authSuccess && ApplicationSettings.isFeatureEnabled("login_update")) {
            // After a successful login into an event other than the selected one, that event is
            // launched instead; prepareEventToLaunch finishes the activity itself.
            if (eventOidIntendingToLogin != null && !eventOidIntendingToLogin.equals(Event.getSelectedEventOid())) {
                prepareEventToLaunch(eventOidIntendingToLogin);
                return;
            }
        }

        // If there was a push notification post action supplied in the intent, open the content
        PushNotificationPostAction postAction = (PushNotificationPostAction) IntentExtras.safeGetParcelable(getIntent(), "pushNotificationPostAction");
        // If there was a nextUrlToOpen supplied in the intent, keep track of it
        String nextUrlToOpen = IntentExtras.safeGetString(getIntent(), "nx_url_to_open_next");

        // A push post action takes priority; the next URL opens only when there is no post action.
        if (postAction != null) {
            postAction.openURLContent(this); // Open the corresponding URL
        } else if (!TextUtils.isEmpty(nextUrlToOpen)) {
            // If we need to, go to the specified url.
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, nextUrlToOpen));
        }

        // trigger the signup/login game action after a successful login into an event
        if (authSuccess && !TextUtils.isEmpty(eventOidIntendingToLogin)) {
            registerPlayerAction(PlayerAction.TriggerName.SIGNUP_LOGIN);
        }
        finish();
    }

    // FileChooser
    @Override
    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A handled result clears the callback so it cannot receive a second result.
        if (CameraHandler.handleFileChooserActivityResult(this, requestCode, resultCode, data, filePathCallback)) {
            filePathCallback = null;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created lazily on first use and reused afterwards, including for permission results.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(this);
        }

        return permissionManager;
    }

    private static class LogOutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            new AuthenticationHelper().logOutOfEvent(Event.getSelectedEventOid());
            return null;
        }
    }

    /**
     * Non-static, so its main-thread callbacks can reach the activity's progress and result
     * handling.
     */
    private class AuthenticateAndSyncContactsTask extends AsyncTask<Uri, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AuthenticationController.this.didStartGetRequest();
        }

        @Override
        protected Boolean doInBackground(Uri... uris) {
            // Contacts are synced only after successful authentication, still on the background
            // thread, and the authentication result is passed on unchanged.
            boolean result = new AuthenticationHelper().authenticateWithHubResponseUri(uris[0]);
            if (result) {
                ContactShareSyncHelper.getInstance().getAllContacts(null);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            AuthenticationController.this.didFinishGetRequest(result);
        }
    }
}
