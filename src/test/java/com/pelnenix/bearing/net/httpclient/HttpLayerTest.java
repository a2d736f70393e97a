/*
 * Robolectric tests cover the HTTP layer: requests through CompassHttpClient, how failures map to
 * HubError kinds, HttpDispatch handing results to callbacks off the main thread, requests kept by
 * CachedHttpRetry and resent by HttpRetryTask, and how CompassUriBuilder picks hosts. Each test
 * starts a HubServer whose store holds one share, s1, and points the current data center at it, so
 * posted comments land in its share_comments collection. Results are collected either by a
 * Recorder or by HeardCallback, which writes to the static heard list. await polls them while
 * running the main looper. After each test the retry task is stopped before the server is closed.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.global.service.HubError;

import hub.HubServer;
import hub.HubStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    /**
     * Static because HeardCallback instances are created by reflection and cannot be handed a
     * list; a copy-on-write list lets background threads add while the test thread reads.
     */
    static final List<String> heard = new CopyOnWriteArrayList<>();

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        heard.clear();
        JSONObject data = new JSONObject().put("shares", new JSONArray().put(new JSONObject().put("oid", "s1")));
        hub = HubServer.start(new HubStore(data));
        HostProviderManager.setHost(HostProviderManager.getCurrentDataCenter(), hub.baseUrl());
    }

    @After
    public void stopHub() {
        // Stopped before the server closes, so no scheduled retry runs against a closed server or
        // into a later test.
        HttpRetryTask.stopRetryTask();
        hub.close();
    }

    @Test
    public void getAndPostThroughTheClientAnswerFromTheHubStore() throws Exception {
        Recorder post = new Recorder();
        // The shared client posts a comment to share s1; a created comment answers 201 and echoes
        // the posted body in data.attributes.
        CompassHttpClient.getInstance().post(commentsUrl("s1"), comment("Hello"), post);
        await(() -> post.done);
        assertTrue(post.started);
        assertEquals(201, post.status);
        assertEquals("Hello", ((JSONObject) post.result).getJSONObject("data").getJSONObject("attributes").getString("body"));

        HttpHeaders headers = new HttpHeaders();
        // This header is added to the second client only; the /release route below echoes it back
        // to show that the client sends it.
        headers.add("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        Recorder get = new Recorder();
        new CompassHttpClient(headers).get(commentsUrl("s1"), get);
        await(() -> get.done);
        assertEquals(200, get.status);
        JSONArray comments = ((JSONObject) get.result).getJSONArray("data");
        assertEquals(1, comments.length());
        assertEquals("Hello", comments.getJSONObject(0).getJSONObject("attributes").getString("body"));

        hub.route("GET", "/release", request -> HubServer.Response.json(new JSONObject().put("release", request.header("PelneNix-Release"))));
        Recorder release = new Recorder();
        new CompassHttpClient(headers).get(hub.baseUrl() + "/release", release);
        await(() -> release.done);
        assertEquals(HttpHeaders.PELNENIX_RELEASE_VALUE, ((JSONObject) release.result).getString("release"));
    }

    @Test
    public void failuresReachDidFinishWithErrorWithTheirKind() throws Exception {
        Recorder missing = new Recorder();
        CompassHttpClient.getInstance().get(commentsUrl("s9"), missing);
        await(() -> missing.done);
        // A share missing from the store maps to ITEM_NOT_FOUND and carries the hub's message,
        // here "no share s9".
        assertEquals(HubError.StatusCode.ITEM_NOT_FOUND, missing.error.getStatusCode());
        assertEquals("no share s9", missing.error.getHubErrorMessage());

        Recorder blank = new Recorder();
        // A body that is a single space fails validation, and the assertion below shows nothing
        // was stored.
        CompassHttpClient.getInstance().post(commentsUrl("s1"), comment(" "), blank);
        await(() -> blank.done);
        assertEquals(HubError.StatusCode.FAILED_VALIDATION, blank.error.getStatusCode());
        assertEquals(0, hub.store().collection("share_comments").length());

        // A route that throws ends as FAILED on the client side.
        hub.route("GET", "/broken", request -> {
            throw new IllegalStateException("store unreadable");
        });
        Recorder broken = new Recorder();
        CompassHttpClient.getInstance().get(hub.baseUrl() + "/broken", broken);
        await(() -> broken.done);
        assertEquals(HubError.StatusCode.FAILED, broken.error.getStatusCode());

        Recorder offline = new Recorder();
        // closedBaseUrl names a loopback port that was bound only for a moment, so the connection
        // is refused and the error wraps Volley's NoConnectionError.
        CompassHttpClient.getInstance().get(closedBaseUrl() + "/api/v3/events", offline);
        await(() -> offline.done);
        assertTrue(offline.error.getException() instanceof NoConnectionError);
    }

    @Test
    public void dispatchHandsTheResultToTheCallbackOffTheMainThread() throws Exception {
        // dispatch takes the callback class, not an instance; the s1 post succeeds and the s9 post
        // answers 404, and both are heard "in background".
        new HubRequest(commentsUrl("s1"), comment("Hi"), new JSONObject().put("oid", "f1")).dispatch(HeardCallback.class);
        new HubRequest(commentsUrl("s9"), comment("Hi"), new JSONObject().put("oid", "f2")).dispatch(HeardCallback.class);
        await(() -> heard.size() == 2);
        assertTrue(heard.contains("complete f1 Hi in background"));
        assertTrue(heard.contains("error f2 404 in background"));
    }

    @Test
    public void keptRequestsAreSentAgainByTheRetryTaskOnceOnline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Three requests are kept for e1: one that will succeed, one that answers 404, and one
        // aimed at a port with nothing listening.
        CachedHttpRetry.cacheRequest(app, "e1", new HubRequest(commentsUrl("s1"), comment("Again"), new JSONObject().put("oid", "f1")), HeardCallback.class);
        CachedHttpRetry.cacheRequest(app, "e1", new HubRequest(commentsUrl("s9"), comment("Gone"), new JSONObject().put("oid", "f2")), HeardCallback.class);
        CachedHttpRetry.cacheRequest(app, "e1", new HubRequest(closedBaseUrl() + "/api/v3/shares/s1/comments", comment("Later"), null), HeardCallback.class);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is saved so it can be restored, then cleared so the device
        // appears offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With no network, the first pass sends nothing: the server received no request and all
        // three requests are still kept.
        HttpRetryTask.startRetryTask("e1");
        settle();
        assertTrue(hub.requests().isEmpty());
        assertEquals(3, CachedHttpRetry.keptRequests(app, "e1").size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Advancing the main looper by one retry interval triggers the next pass, now that the
        // network is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HttpRetryTask.RETRY_INTERVAL_MS));
        await(() -> heard.size() == 2);
        // A retried success reaches onComplete with retried true, so it is heard as "retried f1",
        // while the 404 still takes the background error path.
        assertTrue(heard.contains("retried f1"));
        assertTrue(heard.contains("error f2 404 in background"));
        assertEquals("Again", hub.store().collection("share_comments").getJSONObject(0).getJSONObject("data").getJSONObject("attributes").getString("body"));
        List<CachedHttpRetry.KeptRequest> left = CachedHttpRetry.keptRequests(app, "e1");
        // Only the request whose connection failed is still kept; both answered requests were
        // dropped, the 404 included.
        assertEquals(1, left.size());
        assertTrue(left.get(0).url().startsWith(closedBaseUrlPrefix()));
    }

    @Test
    public void hubUrlsFollowTheHostSettingOfTheCurrentDataCenter() {
        // "us" is given a full URL with scheme and port, "eu" a bare host name.
        HostProviderManager.setHost("us", "http://localhost:8081");
        HostProviderManager.setHost("eu", "eu.hub.test");
        HostProviderManager.setCurrentDataCenter("eu");
        assertEquals("https://eu.hub.test/api/v3/events/e1",
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath("e1").toString());

        // An unknown data center is replaced by "us" when init runs, so URLs fall back to the us
        // host.
        HostProviderManager.setCurrentDataCenter("mars");
        HostProviderManager.init();
        assertEquals("us", HostProviderManager.getCurrentDataCenter());
        assertEquals("http://localhost:8081/api/v3/events/e1",
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath("e1").toString());

        // Query values are percent-encoded, so "c 1" becomes "c%201", while the path given to
        // encodedPath is kept as it is.
        assertEquals("nx://detail?tableName=contacts&oid=c%201", new CompassUriBuilder().encodedPath("nx://detail")
                .appendQueryParameter("tableName", "contacts").appendQueryParameter("oid", "c 1").toString());
    }

    private static String commentsUrl(String shareOid) {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED_COMMENT_POST).appendPath(shareOid).appendPath("comments").toString();
    }

    private static JSONObject comment(String body) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("type", "share_comments")
                .put("attributes", new JSONObject().put("body", body)));
    }

    private static String closedBaseUrlPrefix() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
    }

    private static String closedBaseUrl() throws Exception {
        // Port 0 asks the OS for a free port; try-with-resources closes the socket on return, so
        // the URL names a port with nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return closedBaseUrlPrefix() + socket.getLocalPort();
        }
    }

    /**
     * Same polling as in the game tests, but with a 10-second limit, the looper run before each
     * sleep, and a "timed out" message on failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until neither the main looper nor the background pool has work left (bounded). */
    private static void settle() throws InterruptedException {
        // The cast exposes the active count and the queue, which the loop condition checks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10_000;
        // The loop ends once the pool has no running or queued task and the main looper is idle,
        // or after 10 s; unlike await, it does not fail on timeout.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /**
     * The flags are volatile because callbacks may run on another thread; status, result and error
     * are written before done is set, so a reader that sees done also sees them.
     */
    static class Recorder implements HttpClientResultCallback {
        volatile boolean started;
        volatile boolean done;
        int status;
        Object result;
        HubError error;

        @Override
        public void didStartRequest() {
            started = true;
        }

        @Override
        public void didFinishRequest(int statusCode, HttpHeaders headers, Object body) {
            status = statusCode;
            result = body;
            done = true;
        }

        @Override
        public void didFinishWithError(HubError hubError) {
            error = hubError;
            done = true;
        }
    }

    /** Does for a test what HttpRequest does for the app: sends through the client and builds the callback. */
    static class HubRequest extends HttpDispatch implements HttpRequestDetails {
        private final String url;
        private final JSONObject body;
        private final JSONObject context;

        HubRequest(String url, JSONObject body, JSONObject context) {
            this.url = url;
            this.body = body;
            this.context = context;
        }

        @Override
        public HttpResult waitForResponse() {
            // Returns the shared client's synchronous result for a POST of body to url, with null
            // as the third argument.
            return CompassHttpClient.getInstance().execute(httpMethod(), url, null, body);
        }

        @Override
        protected void handleSuccess(Class<? extends Callback> callbackClass, JsonHttpResult result) {
            // Each result gets a new callback instance, so the callback class needs a public
            // no-argument constructor; retried is false here.
            newCallback(callbackClass).onComplete(this, result, false);
        }

        @Override
        protected void handleError(Class<? extends Callback> callbackClass, ErrorHttpResult result) {
            newCallback(callbackClass).onError(this, result, false);
        }

        private static Callback newCallback(Class<? extends Callback> callbackClass) {
            try {
                // Any reflection failure becomes an AssertionError, so a callback class that can't
                // be built fails the test.
                return callbackClass.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public int httpMethod() {
            return Request.Method.POST;
        }

        @Override
        public String url() {
            return url;
        }

        @Override
        public JSONObject body() {
            return body;
        }

        @Override
        public JSONObject context() {
            return context;
        }
    }

    /**
     * Public and static so that a new instance can be created by reflection from its class alone.
     */
    public static class HeardCallback extends AsyncDispatchCallback {

        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean retried) {
            // A retried completion is recorded here directly; a first send goes to the superclass,
            // which, as the dispatch test shows, leads to onBackgroundComplete off the main
            // thread.
            if (retried) {
                heard.add("retried " + request.context().optString("oid"));
            } else {
                super.onComplete(request, result, false);
            }
        }

        @Override
        public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result) {
            // Records, for example, "complete f1 Hi in background": the context oid, then the body
            // the hub echoed, then the thread.
            heard.add("complete " + request.context().optString("oid") + " "
                    + result.json.optJSONObject("data").optJSONObject("attributes").optString("body") + where());
        }

        @Override
        public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
            // Records, for example, "error f2 404 in background", with the status code taken from
            // the error result.
            heard.add("error " + request.context().optString("oid") + " " + result.statusCode + where());
        }

        private static String where() {
            // A thread with no looper gets null from myLooper and so counts as background.
            return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " in background";
        }
    }
}
