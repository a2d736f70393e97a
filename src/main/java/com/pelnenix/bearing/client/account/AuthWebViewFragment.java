/*
 * Hosts a login web page in a WebView and lets that page's JavaScript call back into this fragment
 * to finish sign-in. onCreateView builds the WebView and, on a fresh start, clears cookies. When
 * an event OID was given, it registers the fragment as a JavaScript interface under one of two
 * names chosen by feature flags, then loads the URL from the arguments or from saved state. The
 * web client records each page start in pageUrl. The bridge methods act only while that page
 * shares scheme, host and port with the login URL from the arguments. Links starting with "nx" go
 * to the hosting AuthenticationController, and cookies are cleared again when the view is
 * destroyed.
 */
package com.pelnenix.bearing.client.account;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.contactsharing.ContactShareSyncHelper;
import com.pelnenix.bearing.client.global.controller.CompassWebChromeClient;

import org.json.JSONObject;

public class AuthWebViewFragment extends Fragment {

    private static final String TAG = AuthWebViewFragment.class.getSimpleName();
    private WebView webView;

    private ProgressBar progressBar;

    /**
     * OID of the event to register with
     */
    private String eventOid;

    /**
     * URL of the page the web view shows, as its client last heard: the bridge signs in only from
     * the origin of the login page this fragment was given.
     */
    private volatile String pageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View returnView = inflater.inflate(R.layout.authentication_web_view, container, false);
        final RelativeLayout webViewContainer = returnView.findViewById(R.id.auth_web_view_container);

        webView = new WebView(ApplicationDelegate.getContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webViewContainer.addView(webView);

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new AuthenticationWebViewClient());
        final FragmentActivity activity = getActivity();
        // Every setup step sits inside this check; if the host is not an AuthenticationController,
        // the fragment returns no view and nothing is loaded.
        if (activity instanceof AuthenticationController) {
            webView.setWebChromeClient(new CompassWebChromeClient<>((AuthenticationController) activity));
            // Only clear the cookies if this is a new page. On screen rotation, dont clear the cookies, they
            // should not have changed.
            if (savedInstanceState == null) {
                CookieManager.getInstance().removeAllCookies(null);
            }

            final WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAllowContentAccess(false);
            // No bridge is exposed without an event OID. If both flags are on, "AndroidBridge"
            // wins; if neither is on, the page gets no bridge at all.
            if (getArguments() != null) {
                eventOid = getArguments().getString("eventOid");
            }
            if (!TextUtils.isEmpty(eventOid)) {
                if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
                    webView.addJavascriptInterface(this, "AndroidBridge");
                } else if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
                    webView.addJavascriptInterface(this, "NativeActions");
                }
            }

            // On first creation the URL comes from the arguments, after recreation from the value
            // onSaveInstanceState stored. pageUrl is seeded here so isLoginPage can pass before
            // the first onPageStarted.
            final String currentUrl = this.getUrlFromBundle(savedInstanceState);
            pageUrl = currentUrl;
            webView.loadUrl(currentUrl);

            // setup progress bar
            progressBar = returnView.findViewById(R.id.progress_bar);
        } else {
            return null;
        }
        return returnView;
    }

    @Override
    public void onDestroyView() {
        CheckAccessTokenExpiry.checkWhileOnline();
        super.onDestroyView();
        // Clear the cookies.
        CookieManager.getInstance().removeAllCookies(null);
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * JavaScript interface calls arrive off the main thread, so the title is set through
     * runOnUiThread. The activity is checked again inside the runnable because the fragment may
     * detach before it runs.
     */
    @JavascriptInterface
    public void setPageTitle(final String title) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (getActivity() != null) {
                    getActivity().setTitle(title);
                }
            });
        }
    }

    @JavascriptInterface
    public void finalizeAuthentication(final String hubCode, final String callbackName) {
        // Calls with an empty code or callback name, or made from a page outside the login origin,
        // are ignored without any reply to the page.
        if (!TextUtils.isEmpty(hubCode) && !TextUtils.isEmpty(callbackName) && isLoginPage()) {
            // Authentication runs off the UI thread. The result array carries the callback name at
            // index 0 and the user OID at index 1 into onPostExecute.
            new AsyncTask<String, Void, String[]>() {
                @Override
                protected String[] doInBackground(String... params) {
                    final String hubCode = params[0];
                    final String callbackName = params[1];
                    final String eventOid = params[2];
                    final String userOid = new AuthenticationHelper().authenticateWithHubCodeAndEventOid(hubCode, eventOid);

                    // Contacts are synced only after a successful login, shown by a non-empty user
                    // OID.
                    if (!TextUtils.isEmpty(userOid)) {
                        // On success, sync contacts.
                        ContactShareSyncHelper.getInstance().getAllContacts(null);
                    }
                    return new String[]{callbackName, userOid};
                }

                @Override
                protected void onPostExecute(String[] stringValues) {
                    super.onPostExecute(stringValues);
                    final String callbackName = stringValues[0];
                    final String authUserOid = stringValues[1];

                    // With callback "done" and user OID abc, this builds done("abc"); and with no
                    // OID it builds done(); so the page sees the failure as a call with no
                    // argument.
                    final StringBuilder jsMethod = new StringBuilder(callbackName);
                    jsMethod.append("(");
                    if (!TextUtils.isEmpty(authUserOid)) {
                        // Quoted and escaped as a JavaScript string literal
                        jsMethod.append(JSONObject.quote(authUserOid));
                    }
                    jsMethod.append(");");
                    webView.evaluateJavascript(jsMethod.toString(), null);
                }
            }.execute(hubCode, callbackName, eventOid);
        }
    }

    @JavascriptInterface
    public void loginComplete(final String jwtTokens) {
        // Tokens are stored only when an event OID exists and the call comes from the login
        // origin.
        if (!TextUtils.isEmpty(jwtTokens) && !TextUtils.isEmpty(eventOid) && isLoginPage()) {
            new AuthenticationHelper().loginCompleteWithTokens(jwtTokens, eventOid);
            CheckAccessTokenExpiry.checkWhileOnline();
        }
    }

    /** Whether the page shown is of the scheme, host and port of the login page this fragment was given. */
    private boolean isLoginPage() {
        final Uri login = Uri.parse(String.valueOf(getUrlFromBundle(null)));
        final Uri page = Uri.parse(String.valueOf(pageUrl));
        return login.getHost() != null && login.getHost().equals(page.getHost())
                && TextUtils.equals(login.getScheme(), page.getScheme()) && login.getPort() == page.getPort();
    }

    private String getUrlFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Without arguments this returns an empty string; a missing key still yields null.
            return getArguments() != null ? getArguments().getString("currentWebViewUrl") : "";
        } else {
            return savedInstanceState.getString("currentWebViewUrl");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saves the page actually shown, so recreation reloads where the user was rather than
            // the starting URL.
            outState.putString("currentWebViewUrl", webView.getUrl());
        }
    }

    protected void handleHubCallback(final Uri intentUri) {
        if (getActivity() instanceof AuthenticationController) {
            ((AuthenticationController) getActivity()).handleHubCallback(intentUri);
        }
    }

    private final class AuthenticationWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // URLs beginning with "nx" are handed to the activity and never loaded; returning
            // false lets the WebView load every other URL itself.
            if (url.startsWith("nx")) {
                handleHubCallback(Uri.parse(url));
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Updated at each navigation start. Kept volatile because the bridge methods read it
            // on the JavaScript thread.
            pageUrl = url;
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
