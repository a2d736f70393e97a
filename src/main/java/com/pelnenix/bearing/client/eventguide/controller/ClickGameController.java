package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.UserAccessTokenBridge;
import com.pelnenix.bearing.client.model.UserExtensions;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingHandler;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.util.ProgressUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickGameController extends AppCompatActivity implements IScreenLockable {

    private static final String TAG = ClickGameController.class.getSimpleName();
    private String clickShortName;
    /**
     * Built once, on the first getResources call; the dbContextType of that first call is kept for
     * every later call.
     */
    private ResourceProxy resources;
    /**
     * Stays null when onCreate returns early for lack of network, which is why onLoadingStarted
     * and onLoadingFinished check it.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_external_web_page);
        updateLockState();

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            clickShortName = extras.getString("clickShortName");
        }

        final String relativeUrl;
        final String currentUrl;

        // After recreation the page the player last had open is reloaded; the base URL is still
        // rebuilt because the cookie below needs it.
        if (savedInstanceState != null) {
            currentUrl = savedInstanceState.getString("currentWebViewUrl");
            relativeUrl = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CLICK).toString();
        } else {
            // The same builder serves twice: read before appending, it gives the base URL used for
            // the cookie; after appending the short name and app_view=true, it gives the game
            // page.
            final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CLICK);
            relativeUrl = uriBuilder.toString();
            uriBuilder.appendPath(clickShortName).appendQueryParameter("app_view", Boolean.toString(true));
            currentUrl = uriBuilder.toString();
        }

        // With no network the WebView is never set up; the dialog's positive button leaves the
        // activity through Back.
        if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
            final AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setArgumentsWithDefaultButtons(R.string.universal_connection_failure,
                    R.string.universal_network_connection_not_available);
            dialog.show(this.getSupportFragmentManager(), "dialog");
            dialog.setDelegate(new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void doPositiveClick(final AlertDialogFragment dialog) {
                    ClickGameController.this.onBackPressed();
                }
            });
            return;
        }

        progressBar = findViewById(R.id.progress_bar);
        ProgressUtil.themeIndeterminateProgressBarWithEventTheme(progressBar);

        final WebView webView = findViewById(R.id.external_web_page);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        // Together with clearCache in onPageFinished, this keeps every page load fresh from the
        // server.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setAllowContentAccess(true);
        webView.setWebViewClient(new ClickGameController.CompassWebViewClient(this));

        final String selectedEventOid = Event.getSelectedEventOid();
        // The access-token cookie is set only when both an event is selected and the base URL is
        // non-empty.
        if (!TextUtils.isEmpty(selectedEventOid) && !TextUtils.isEmpty(relativeUrl)) {
            UserExtensions.addAccessTokenToCookies(selectedEventOid, relativeUrl);
        }
        // Attached for the first load; shouldOverrideUrlLoading later removes it whenever
        // navigation leaves the hub's scheme and authority.
        webView.addJavascriptInterface(new UserAccessTokenBridge(), "AndroidBridge");

        // currentUrl can be null when the saved state held no URL, in which case nothing is
        // loaded.
        if (!TextUtils.isEmpty(currentUrl)) {
            webView.loadUrl(currentUrl);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final WebView currentWebView = findViewById(R.id.external_web_page);
        if (currentWebView != null) {
            // Read back under the same key in onCreate when savedInstanceState is not null.
            outState.putString("currentWebViewUrl", currentWebView.getUrl());
        }
    }

    @Override
    public Resources getResources() {
        return getResources(DBContext.DBContextType.EVENT);
    }

    protected Resources getResources(final DBContext.DBContextType dbContextType) {
        if (resources == null) {
            final WindowManager wm = (WindowManager) ApplicationDelegate.getContext().getSystemService(Context.WINDOW_SERVICE);
            // Returns null without caching, so a later call tries again.
            if (wm == null) {
                return null;
            }

            final Display display = wm.getDefaultDisplay();
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            // super.getResources is required here: calling the overridden getResources would
            // re-enter this method while resources is still null and recurse without end.
            resources = new ResourceProxy(getAssets(), displayMetrics, super.getResources().getConfiguration(), this, dbContextType);
            resources.setRealResources(super.getResources());
        }
        return resources;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // CookieManager is shared by the whole app, so this removes every WebView cookie,
        // including the access token set in onCreate.
        CookieManager.getInstance().removeAllCookies(null);

        final WebView currentWebView = findViewById(R.id.external_web_page);
        if (currentWebView != null) {
            currentWebView.removeAllViews();
            currentWebView.destroy();
        }
    }

    private void takeClickChallenge(final String url) {
        Intent intent = new Intent(this, ClickChallengeController.class);
        intent.putExtra("clickChallengeUrlKey", url);
        // Request code 100 must match the check in onActivityResult, otherwise the returned photo
        // is never uploaded.
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A RESULT_OK with null data does nothing; cancelled results and other request codes go to
        // the superclass.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // upload the chosen photo in the background
            if (data != null) {
                // submitPhoto does network work, so it runs on the thread pool and posts its
                // WebView calls back to the UI thread itself.
                new AsyncTask<Intent, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Intent... intents) {
                        submitPhoto(intents[0]);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onLoadingStarted() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void onLoadingFinished() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private static final class CompassWebViewClient extends WebViewClient {
        private ClickGameController activity;

        public CompassWebViewClient(final ClickGameController activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Returning false for a null URL, or for any URL not matched below, lets the WebView
            // load it normally.
            if (url != null) {
                if (activity == null) {
                    return true;
                }

                if (url.startsWith("nx://camera/click/submit-challenge")) {
                    activity.takeClickChallenge(url);
                    return true;
                }

                if (url.startsWith("nx://close/browser")) {
                    activity.finish();
                    return true;
                }

                if (url.startsWith("mailto:")) {
                    // Everything after "mailto:", including any query part, becomes the
                    // scheme-specific part of the new URI.
                    final String emailAddress = url.substring("mailto:".length());
                    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.universal_action_chooser)));
                    return true;
                }

                // Only the hub's own pages are given the access token bridge.
                final Uri hub = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CLICK).build();
                final Uri page = Uri.parse(url);
                if (TextUtils.equals(page.getScheme(), hub.getScheme()) && TextUtils.equals(page.getAuthority(), hub.getAuthority())) {
                    view.addJavascriptInterface(new UserAccessTokenBridge(), "AndroidBridge");
                } else {
                    view.removeJavascriptInterface("AndroidBridge");
                }
            }
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Show the progress bar
            if (activity != null && !activity.isFinishing()) {
                activity.onLoadingStarted();
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Passing true also removes cached files on disk, not just in-memory entries.
            view.clearCache(true);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            if (activity != null) {
                activity.onLoadingFinished();
            }
        }
    }

    private void submitPhoto(final Intent data) {
        // Extra names match those set in ClickChallengeController.onClickSubmitPhoto.
        final String selectedImagePath = data.getStringExtra("selectedImagePath");
        final String challengeCode = data.getStringExtra("challenge_code");
        final String gameShortName = data.getStringExtra("game_short_name");

        // get the current access token
        AuthenticationHelper.getLocalAccessToken();

        // This method runs on a background thread and WebView calls must run on the UI thread, so
        // the pending notice is posted there.
        runOnUiThread(() -> {
            // send a pending state to the web page
            WebView currentWebView = findViewById(R.id.external_web_page);
            if (currentWebView != null) {
                currentWebView.evaluateJavascript(String.format("Client.submissionPending(%s)", toJsString(challengeCode)), null);
            }
        });

        final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CLICK);
        // Target is the base click URL followed by submissions/reserve.
        uriBuilder.appendPath("submissions").appendPath("reserve");

        final JSONObject jsonObject = new JSONObject();
        // A failing put is logged and reported to the page as a failed submission.
        try {
            jsonObject.put("challenge_code", challengeCode);
            jsonObject.put("game_short_name", gameShortName);
        } catch (final JSONException jsonException) {
            CCLogger.error(TAG, "submitPhoto", "jsonException: message = " + jsonException.getMessage());
            runOnUiThread(() -> sendJsSubmissionFailed(challengeCode));
        }

        final PhotoSharingCallback callback = new PhotoSharingCallback() {
            // Filled from the reserve response and kept in the callback object.
            private String imageKey = null;

            @Override
            public void didFinishRequest(int httpStatus, HttpHeaders httpHeaders, Object response, PhotoSharingStage stage) {
                // Only the RESERVE_SPOT stage is handled; results for any other stage do nothing.
                switch (stage) {
                    case RESERVE_SPOT:
                        try {
                            // Expected shape: {"_finish_form":{"params":{"image_key":"k"}}} gives
                            // imageKey "k"; a missing level throws JSONException and the page is
                            // told the submission failed.
                            JSONObject responseData = new JSONObject(response.toString());
                            imageKey = responseData.getJSONObject("_finish_form")
                                    .getJSONObject("params")
                                    .getString("image_key");

                            // A null or empty key returns without notifying the page, so it keeps
                            // the pending state.
                            if (StringUtility.isNullOrEmpty(imageKey)) return;
                            // send a success state to the web page
                            final WebView clickGameWebView = findViewById(R.id.external_web_page);
                            if (clickGameWebView != null) {
                                clickGameWebView.evaluateJavascript(String.format("Client.submissionSent(%s, %s)", toJsString(imageKey), toJsString(challengeCode)), null);
                            }
                        } catch (JSONException jsonException) {
                            sendJsSubmissionFailed(challengeCode);
                        }
                        break;
                }
            }

            @Override
            public void didFinishWithError(HubError hubError, PhotoSharingStage stage) {
                // Any error stage reports failure, posted to the UI thread for the WebView call.
                runOnUiThread(() -> sendJsSubmissionFailed(challengeCode));
            }
        };

        (new PhotoSharingHandler()).uploadPhoto(uriBuilder.toString(), jsonObject, selectedImagePath, callback);
    }


    private void sendJsSubmissionFailed(String challengeCode) {
        // send a failed state to the web page
        WebView currentWebView = findViewById(R.id.external_web_page);
        if (currentWebView != null) {
            currentWebView.evaluateJavascript(String.format("Client.submissionFailed(%s)", toJsString(challengeCode)), null);
        }
    }

    private static String toJsString(final String value) {
        // JSONObject.quote yields a double-quoted, escaped literal, e.g. a"b becomes "a\"b",
        // giving Client.submissionFailed("a\"b"); U+2028 and U+2029 are legal inside JSON strings
        // but end lines in older JavaScript, so they are escaped too. A null value becomes the
        // string "null".
        return JSONObject.quote(String.valueOf(value))
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }
}
