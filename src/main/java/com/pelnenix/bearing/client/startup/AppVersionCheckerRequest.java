/*
 * Builds the version-check URL from the app oid, the platform and this package's version code and
 * name, fetches it, and passes the answer text to handleResponse. An unsupported answer is stored
 * in preferences, and any other readable status clears it. showUnsupportedDialog replays the
 * stored answer, and show starts AppVersionCheckerDialogActivity with the parsed answer. Nothing
 * happens when the "version_checker" feature is off, and failures of the package lookup, the
 * request or the parse are only logged.
 */
package com.pelnenix.bearing.client.startup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * Asks the hub whether this app version is still supported. An unsupported answer is kept (the app is
 * then blocked on every start until a new version runs) and shown; a notice is shown once per start.
 */
public class AppVersionCheckerRequest {

    private static final String TAG = AppVersionCheckerRequest.class.getSimpleName();

    public void checkAppVersion() {
        if (!ApplicationSettings.isFeatureEnabled("version_checker")) {
            return;
        }
        Context context = ApplicationDelegate.getContext();
        PackageInfo info;
        try {
            // Reads this app's own package info to get its version code and name; flags 0 asks for
            // no extra details.
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, "checkAppVersion", "package name not found", e);
            return;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_APP_VERSION_URL)
                .appendQueryParameter("app_oid", ApplicationDelegate.getAppOid())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("version_code", String.valueOf(info.versionCode))
                .appendQueryParameter("version_name", info.versionName).toString();
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                // The result is turned into text as it is, so a null result becomes "null", which
                // the response parser rejects; that is then only logged.
                handleResponse(String.valueOf(result));
            }

            @Override
            public void didFinishWithError(HubError error) {
                CCLogger.warn(TAG, "checkAppVersion", "version check failed: " + error.getMessage());
            }
        });
    }

    void handleResponse(String json) {
        AppVersionCheckerResponse response;
        try {
            response = new AppVersionCheckerResponse(json);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "handleResponse", "unreadable answer: " + json);
            return;
        }
        // A missing or unknown status arrives here as SUPPORTED and takes the default branch.
        switch (response.getStatus()) {
            case UNSUPPORTED:
                // Stored as the original JSON text so that showUnsupportedDialog can rebuild the
                // same answer on a later start.
                PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson(response.toJson());
                show(response);
                break;
            case NOTICE:
                // A notice or supported answer replaces any earlier unsupported one with an empty
                // string, which showUnsupportedDialog treats as nothing stored.
                PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson("");
                // The shown-notice flag is only read in this class; nothing here sets it.
                if (!PreferencesHelper.hasShownAppVersionCheckerNoticeDialog()) {
                    show(response);
                }
                break;
            default:
                PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson("");
        }
    }

    /** Shows the kept unsupported answer, if there is one. */
    public void showUnsupportedDialog() {
        String json = PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson();
        // Null or empty means no unsupported answer is stored, so no dialog is shown.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            show(new AppVersionCheckerResponse(json));
        } catch (JSONException e) {
            CCLogger.warn(TAG, "showUnsupportedDialog", "unreadable kept answer: " + json);
        }
    }

    private void show(AppVersionCheckerResponse response) {
        Context context = ApplicationDelegate.getContext();
        Intent intent = new Intent(context, AppVersionCheckerDialogActivity.class);
        intent.putExtra("keyJsonResponse", response);
        intent.putExtra("keyTransparentBackground", true);
        // The application context is no activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK; SINGLE_TOP reuses the dialog if it is already on top instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
