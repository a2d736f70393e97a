/*
 * Drives AuthenticationController through sign-in against the hub's HTML pages. The web view only
 * records the URL it was told to load, so the test fetches that page over HTTP and posts its form
 * with hidden fields and typed values. It then reads the script variables in the response and acts
 * them out: it calls the AndroidBridge fragment's methods and hands the next URL to the web view
 * client. Each test starts with a confirmed account on the hub and the eu data center pointed at
 * it. Assertions cover the result code, the signed-in user, the stored token, the data center and
 * the next activity started.
 */
package com.pelnenix.bearing.client.account;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.util.CameraHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Signing in through the stand-in's pages; Robolectric's web view runs no script, so the tests do what the pages do. */
public class SignInTest extends AppTestBase {

    @Before
    public void account() throws Exception {
        // Pointing eu at the hub makes a login opened for an event talk to it; the account's email
        // and password are what logIn types.
        HostProviderManager.setHost("eu", hub.baseUrl());
        hub.store().add("accounts", new JSONObject().put("oid", "user-ana").put("email", "ana@example.org")
                .put("password", "pw").put("first_name", "Ana").put("confirmed", true));
    }

    @Test
    public void loggingInFromTheEventKeepsItsTokenInItsDataCenter() throws Exception {
        download("ev-alpine");
        var guide = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Sends a plain activity to the login page, then opens the intent it started as the
        // authentication screen.
        AuthenticationHelper.redirectActivityToLoginPage(guide, false, false);
        var ac = open(shadowOf(guide).getNextStartedActivity());
        assertEquals("eu", HostProviderManager.getCurrentDataCenter());
        var signedIn = logIn(ac);
        // The signed-in page passes its tokens to the bridge as a JSON string; the test checks
        // that the script does this and then makes the call itself.
        assertTrue(signedIn.contains("AndroidBridge.loginComplete(JSON.stringify(tokens))"));
        // The object registered as AndroidBridge is the web view fragment itself.
        assertSame(page(ac), shadowOf(webView(ac)).getJavascriptInterface("AndroidBridge"));
        page(ac).loginComplete(js(signedIn, "tokens"));
        go(ac, signedIn);
        assertEquals(RESULT_OK, shadowOf(ac).getResultCode());
        assertEquals("user-ana", User.getInstance().getOid());
        // The access token from the page's tokens object ends up in the profile of the downloaded
        // event.
        assertEquals(new JSONObject(js(signedIn, "tokens")).getString("access_token"),
                UserProfile.getEventProfile("ev-alpine").getAccessToken());
    }

    @Test
    public void signingUpMailsALinkThatConfirmsTheAccountSignsInAndOpensTheEvent() throws Exception {
        download("ev-harbor");
        var ac = open(intent("signup"));
        var sent = submit(fetch(loaded(ac), null), "first_name", "Rui", "email", "rui@example.org", "password", "pw2");
        go(ac, sent);
        assertEquals(RESULT_OK, shadowOf(ac).getResultCode());
        // Signing up finishes with RESULT_OK but signs no one in; that waits for the mailed link.
        assertNull(User.getInstance().getOid());

        // With no selected event, the event opened at the end has to come from the confirmation
        // flow itself.
        Event.setSelectedEvent((Event) null);
        // The hub's mail record holds the confirmation link, and the app's intent filters must
        // route it to AuthenticationController.
        var link = new Intent(Intent.ACTION_VIEW, Uri.parse(hub.store().find("mails", "to", "rui@example.org").getString("link")));
        assertEquals(AuthenticationController.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        var confirm = open(link);
        var signedIn = fetch(loaded(confirm), null);
        page(confirm).loginComplete(js(signedIn, "tokens"));
        go(confirm, signedIn);
        assertEquals(RESULT_OK, shadowOf(confirm).getResultCode());
        // Confirming signs the new account into the event, stores the ident the hub gave it, and
        // starts EventOpeningActivity for that event.
        assertTrue(User.getInstance().isAuthenticatedInEvent("ev-harbor"));
        assertEquals(hub.store().find("accounts", "email", "rui@example.org").getString("ident"), User.getInstance().getIdent());
        assertEquals("ev-harbor", shadowOf(confirm).peekNextStartedActivity().getStringExtra("event_oid"));
        assertEquals(EventOpeningActivity.class.getName(), started(confirm));
    }

    @Test
    public void theBridgeSignsInWithThePagesCodeSyncsContactsAndAnswersThePage() throws Exception {
        var ac = signInThroughTheBridge();
        // After the bridge sign-in, the page's callback done is evaluated with the user's oid, the
        // title the page set becomes the activity title, and the contact owned by the account has
        // been synced from the hub.
        assertEquals("done(\"user-ana\");", shadowOf(webView(ac)).getLastEvaluatedJavascript());
        assertEquals("Signed in", ac.getTitle());
        assertEquals("Omar", SyncObject.findFirstByOid(Contact.class, "c-omar").getAsString("first_name"));
    }

    @Test
    public void leavingTheLoginOfALoginRequiredEventResetsTheDataCenterAndGoesToTheDirectory() throws Exception {
        download("ev-alpine");
        Event.setSelectedEvent((Event) null);
        // A login for an event flagged login_required, opened with no selected event; the page
        // opens on the eu data center.
        var ac = open(login("ev-alpine").putExtra("login_required", true));
        assertEquals("eu", HostProviderManager.getCurrentDataCenter());
        // Backing out resets the data center to us, starts the event directory, sets
        // RESULT_CANCELED and finishes.
        ac.onBackPressed();
        assertEquals("us", HostProviderManager.getCurrentDataCenter());
        assertEquals(EventDirectoryController.class.getName(), started(ac));
        assertEquals(RESULT_CANCELED, shadowOf(ac).getResultCode());
        assertTrue(ac.isFinishing());
    }

    @Test
    public void leavingTheLoginAfterAnInactivityTimeoutLogsOutAndClearsWhatSigningInKept() throws Exception {
        signInThroughTheBridge();
        // A login opened after an inactivity timeout; backing out logs out off the main thread, so
        // the test waits for the user oid to clear, then finds the profile's token and the synced
        // contacts gone.
        var ac = open(login("ev-harbor").putExtra("inactivityTimeout", true));
        ac.onBackPressed();
        await(() -> User.getInstance().getOid() == null);
        assertNull(UserProfile.getEventProfile("ev-harbor").getAccessToken());
        assertEquals(0, SyncObject.getCount(Contact.class, null));
    }

    @Test
    public void withoutAnEventThePagesCodeIsTradedAndACodeTheHubRefusesCancels() throws Exception {
        var ac = open(intent("login"));
        // With no event no AndroidBridge is added, so signing in rests on the redirect that go
        // hands to the web view client; the app finishes off the main thread, hence the await.
        assertNull(shadowOf(webView(ac)).getJavascriptInterface("AndroidBridge"));
        var signedIn = logIn(ac);
        go(ac, signedIn);
        await(ac::isFinishing);
        assertEquals(RESULT_OK, shadowOf(ac).getResultCode());
        assertEquals("user-ana", User.getInstance().getOid());

        var again = open(intent("login"));
        // Replaying the same redirect offers the hub a code it has already taken; the hub refuses
        // it, so the screen finishes with RESULT_CANCELED and shows the authentication error
        // toast.
        go(again, signedIn);
        await(again::isFinishing);
        assertEquals(RESULT_CANCELED, shadowOf(again).getResultCode());
        assertEquals(app.getString(R.string.authentication_error_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLoginInterruptedByRecreationStillOpensItsEvent() throws Exception {
        var controller = Robolectric.buildActivity(AuthenticationController.class, login("ev-harbor")).setup();
        ShadowLooper.idleMainLooper();
        var signedIn = logIn(controller.get());
        // The form is posted before the activity is recreated; the recreated screen's fragment
        // then gets the tokens and the redirect and still starts EventDownloadingActivity for the
        // event, which this test never downloaded.
        var ac = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        page(ac).loginComplete(js(signedIn, "tokens"));
        go(ac, signedIn);
        assertEquals(EventDownloadingActivity.class.getName(), started(ac));
    }

    @Test
    public void theSignUpPagesFileInputGetsTheChosenFile() throws Exception {
        var ac = open(intent("signup"));
        assertTrue(fetch(loaded(ac), null).contains("<input type=\"file\" name=\"photo\""));
        // A one-slot holder, so the callback lambda can store what it is given.
        Uri[][] chosen = new Uri[1][];
        // A true return means the app takes over the file choice. It starts a chooser for a result
        // with CameraHandler's request code, and the Uri in the returned data reaches the callback
        // as a one-element array.
        assertTrue(shadowOf(webView(ac)).getWebChromeClient().onShowFileChooser(webView(ac), uris -> chosen[0] = uris, new Params()));
        var started = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(CameraHandler.FILE_CHOOSER_REQUEST_CODE, started.requestCode);
        var photo = Uri.parse("content://media/external/images/7");
        shadowOf(ac).receiveResult(started.intent, RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void theLoginPromptLogsInOrLeavesALoginRequiredEvent() throws Exception {
        var event = download("ev-alpine");
        // Flags the downloaded event as needing login and saves it, so opening the guide shows the
        // login prompt with the event's name.
        event.put("is_login_required", true);
        event.save();
        var guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        var prompt = prompt(guide);
        assertEquals("Alpine Design Days", ((TextView) prompt.getView().findViewById(R.id.login_prompt_title)).getText());
        // Log in starts the login screen for the event, removes the prompt and leaves the guide
        // open.
        prompt.getView().findViewById(R.id.login_prompt_log_in).performClick();
        ShadowLooper.idleMainLooper();
        var login = shadowOf(guide).getNextStartedActivity();
        assertEquals("login", login.getStringExtra("auth_action"));
        assertEquals("ev-alpine", login.getStringExtra("event_oid"));
        assertNull(guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG));
        assertFalse(guide.isFinishing());

        guide = Robolectric.buildActivity(EventGuideController.class).setup().get();
        // On a fresh guide, Not now starts the directory and finishes the guide instead.
        prompt(guide).getView().findViewById(R.id.login_prompt_not_now).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(EventDirectoryController.class.getName(), started(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void onlyAPageOfTheLoginPagesOriginSignsInThroughTheBridge() throws Exception {
        download("ev-harbor");
        var ac = open(login("ev-harbor"));
        var tokens = js(logIn(ac), "tokens");
        var client = shadowOf(webView(ac)).getWebViewClient();
        // While a page of another origin is the one started, loginComplete signs no one in; once
        // the login URL starts again, the same tokens do.
        client.onPageStarted(webView(ac), "https://elsewhere.example/page", null);
        page(ac).loginComplete(tokens);
        assertNull(User.getInstance().getOid());
        client.onPageStarted(webView(ac), loaded(ac), null);
        page(ac).loginComplete(tokens);
        assertEquals("user-ana", User.getInstance().getOid());
    }

    /**
     * Signs in by the bridge path. A contact owned by the account is stored on the hub first, and
     * the page title is set as the page would set it. finalizeAuthentication then gets the quoted
     * code the page's script passes and the callback name done. The method returns once the app
     * has evaluated script in the web view.
     */
    private AuthenticationController signInThroughTheBridge() throws Exception {
        download("ev-harbor");
        hub.store().add("contacts", new JSONObject().put("oid", "c-omar").put("event_oid", "ev-harbor")
                .put("owner_oid", "user-ana").put("first_name", "Omar").put("status", "accepted"));
        var ac = open(login("ev-harbor"));
        var signedIn = logIn(ac);
        page(ac).setPageTitle("Signed in");
        page(ac).finalizeAuthentication(string(find(signedIn, "NativeActions.finalizeAuthentication\\((\".*?\"), \"done\"")), "done");
        await(() -> shadowOf(webView(ac)).getLastEvaluatedJavascript() != null);
        return ac;
    }

    /** Logs in on the page the web view loaded, as the user would. */
    private String logIn(AuthenticationController ac) throws Exception {
        // The form is taken from the page the web view last loaded, and the account's credentials
        // are typed into it.
        return submit(fetch(loaded(ac), null), "email", "ana@example.org", "password", "pw");
    }

    private static String started(android.app.Activity activity) {
        // Each call takes the next started activity off Robolectric's list; if none was started,
        // getComponent is called on null and throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static LoginPromptFragment prompt(FragmentActivity guide) {
        // Runs the looper for 100 ms so the guide can add its login prompt, then returns it by
        // tag, or null if none was added.
        idleFor(Duration.ofMillis(100));
        return (LoginPromptFragment) guide.getSupportFragmentManager().findFragmentByTag(LoginPromptFragment.TAG);
    }

    private Intent intent(String action) {
        return new Intent(app, AuthenticationController.class).putExtra("auth_action", action);
    }

    private Intent login(String eventOid) {
        return intent("login").putExtra("event_oid", eventOid);
    }

    private static AuthenticationController open(Intent intent) {
        // Creates, starts and resumes the screen, then drains the main looper so work it posted
        // has run before the test reads it.
        var ac = Robolectric.buildActivity(AuthenticationController.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return ac;
    }

    private static AuthWebViewFragment page(AuthenticationController ac) {
        return (AuthWebViewFragment) ac.getSupportFragmentManager().findFragmentById(R.id.external_webview_container);
    }

    private static WebView webView(AuthenticationController ac) {
        // The web view is the first child the fragment places in its container.
        return (WebView) ((ViewGroup) page(ac).getView().findViewById(R.id.auth_web_view_container)).getChildAt(0);
    }

    private static String loaded(AuthenticationController ac) {
        return shadowOf(webView(ac)).getLastLoadedUrl();
    }

    /** The page goes where its script sends it; the web view asks its client first. */
    private static void go(AuthenticationController ac, String html) throws Exception {
        // The next URL comes from a var next assignment if the page has one, else from a
        // location.href assignment, and its string literal is decoded; a true return from the
        // client means the app handles the URL rather than loading it.
        var url = string(html.contains("var next") ? js(html, "next") : find(html, "location.href = (\".*?\");"));
        assertTrue(shadowOf(webView(ac)).getWebViewClient().shouldOverrideUrlLoading(webView(ac), url));
        ShadowLooper.idleMainLooper();
    }

    private static String js(String html, String name) {
        // The greedy group runs to the last semicolon on that line, so an object literal or quoted
        // string on one line is captured whole.
        return find(html, "var " + name + " = (.*);");
    }

    private static String find(String text, String regex) {
        Matcher found = Pattern.compile(regex).matcher(text);
        // Asserts a match with the regex as the failure message, then returns the first capture
        // group of the first match.
        assertTrue(regex, found.find());
        return found.group(1);
    }

    private static String string(String literal) throws Exception {
        return new JSONArray("[" + literal + "]").getString(0);
    }

    /** Posts the page's form: its hidden fields and what was typed in. */
    private String submit(String html, String... typed) throws Exception {
        // Only hidden inputs written with type, name and value in that order are matched. Every
        // value is URL-encoded as UTF-8 and every pair ends in &, so the body has a trailing &.
        // Typed values come as name and value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. The form's action is a path added to the hub's base URL.
        StringBuilder form = new StringBuilder();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            form.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8)).append('&');
        }
        for (int i = 0; i < typed.length; i += 2) {
            form.append(typed[i]).append('=').append(URLEncoder.encode(typed[i + 1], StandardCharsets.UTF_8)).append('&');
        }
        return fetch(hub.baseUrl() + find(html, "action=\"([^\"]+)\""), form.toString());
    }

    private static String fetch(String url, String form) throws Exception {
        // Sends a GET, or a POST when a form is given, since setDoOutput makes HttpURLConnection
        // post; the body is read whole as UTF-8, and an error status makes getInputStream throw.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Chooser parameters for opening one file, with no accepted types, capture or title;
     * createIntent gives a plain GET_CONTENT intent.
     */
    private static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return null; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
    }
}
