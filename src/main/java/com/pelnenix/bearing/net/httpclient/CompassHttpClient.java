/*
 * Sends requests to the hub over HttpURLConnection in three ways. get and post run a
 * ResultCallbackTask that reports to an HttpClientResultCallback on the main thread. The request
 * factories build dispatchable requests whose waitForResponse calls execute. execute itself blocks
 * and returns a JsonHttpResult or an ErrorHttpResult. Every path goes through perform, which
 * merges headers, writes a JSON body, reads the answer and turns statuses from 400 up into Volley
 * errors; getInstance shares one client built with empty headers.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP client for the hub, over HttpURLConnection. Bodies are sent as JSON; every request carries the
 * client's headers. A failure is told by a Volley error: NoConnectionError or TimeoutError when no answer came,
 * ClientError/AuthFailureError (4xx) or ServerError (5xx) with the hub's answer.
 */
public class CompassHttpClient {

    private static final String TAG = CompassHttpClient.class.getSimpleName();

    /**
     * Indexed by the Volley Request.Method value, where GET, POST, PUT and DELETE are 0 to 3, so
     * only these four methods can be sent.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};
    /**
     * Used for both connecting and reading, so each phase gives up after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15_000;
    private static CompassHttpClient instance;

    private final HttpHeaders headers;

    public CompassHttpClient(HttpHeaders headers) {
        this.headers = headers;
        // Set only when the given headers have no Accept value; the HttpHeaders object passed in
        // is changed in place.
        this.headers.values.putIfAbsent("Accept", "application/json");
    }

    public static synchronized CompassHttpClient getInstance() {
        if (instance == null) {
            instance = new CompassHttpClient(new HttpHeaders());
        }
        return instance;
    }

    public void get(String url, HttpClientResultCallback callback) {
        new ResultCallbackTask(this, Request.Method.GET, url, null, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void post(String url, JSONObject body, HttpClientResultCallback callback) {
        new ResultCallbackTask(this, Request.Method.POST, url, body, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** A POST to dispatch (or retry, through retryable) later; context is kept with it for the callback. */
    public HttpRequest post(String url, JSONObject body, JSONObject context) {
        // The anonymous subclass binds the request to this client, so a dispatched request goes
        // out with this client's headers.
        return new HttpRequest(Request.Method.POST, url, null, body, context) {
            @Override
            public HttpResult waitForResponse() {
                return execute(httpMethod(), url(), headers(), body());
            }
        };
    }

    /** A DELETE to dispatch (or retry, through retryable) later; context is kept with it for the callback. */
    public HttpRequest delete(String url, JSONObject body, JSONObject context) {
        // perform writes a body only for POST and PUT, so this DELETE goes out without its body,
        // though body() still holds it for the callback.
        return new HttpRequest(Request.Method.DELETE, url, null, body, context) {
            @Override
            public HttpResult waitForResponse() {
                return execute(httpMethod(), url(), headers(), body());
            }
        };
    }

    /** Sends a request on the calling thread (never the main one): a JsonHttpResult for a 2xx JSON answer, else an ErrorHttpResult. */
    public HttpResult execute(int method, String url, Map<String, String> extraHeaders, JSONObject body) {
        try {
            NetworkResponse response = perform(method, url, extraHeaders, body);
            String text = text(response);
            // A blank answer, such as an empty 204, becomes an empty object. A body that is not a
            // JSON object, such as a top-level array, fails to parse and comes back as a
            // ParseError.
            JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            return new JsonHttpResult(response.statusCode, json);
        } catch (VolleyError e) {
            return new ErrorHttpResult(e);
        } catch (JSONException e) {
            return new ErrorHttpResult(new ParseError(e));
        }
    }

    private NetworkResponse perform(int method, String url, Map<String, String> extraHeaders, JSONObject body) throws VolleyError {
        long started = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(METHODS[method]);
            // A fresh map for each request: extra headers override client headers of the same name
            // without changing the client's map.
            Map<String, String> sent = new HashMap<>(headers.values);
            if (extraHeaders != null) {
                sent.putAll(extraHeaders);
            }
            for (Map.Entry<String, String> header : sent.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null && (method == Request.Method.POST || method == Request.Method.PUT)) {
                connection.setDoOutput(true);
                // Set after the merged headers, so it replaces any Content-Type they held.
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // From 400 up the body comes from the error stream, which is null when there is no
            // error data; data then stays empty.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = stream.read(buffer)) != -1; ) {
                        data.write(buffer, 0, read);
                    }
                }
            }
            Map<String, String> received = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line arrives under a null key and is skipped; for a repeated header
                // only its first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    received.put(header.getKey(), header.getValue().get(0));
                }
            }
            NetworkResponse response = new NetworkResponse(status, data.toByteArray(), received, false,
                    System.currentTimeMillis() - started);
            // 401 and 403 are checked before the general 4xx range. So 403 gives AuthFailureError,
            // 404 ClientError and 503 ServerError, while anything under 400, including 3xx, is
            // returned as a success.
            if (status == 401 || status == 403) {
                throw new AuthFailureError(response);
            } else if (status >= 500) {
                throw new ServerError(response);
            } else if (status >= 400) {
                throw new ClientError(response);
            }
            return response;
        } catch (SocketTimeoutException e) {
            throw log(method, url, new TimeoutError());
        } catch (IOException e) {
            throw log(method, url, new NoConnectionError(e));
        } catch (VolleyError e) {
            throw log(method, url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the error it was given, so callers can write throw log(...) and keep the original
     * error type.
     */
    private static VolleyError log(int method, String url, VolleyError error) {
        CCLogger.warn(TAG, "perform", String.format("%s %s failed: %s", METHODS[method], url, error));
        return error;
    }

    private static String text(NetworkResponse response) {
        // Bodies are decoded as UTF-8 whatever charset the answer names.
        return response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
    }

    /** Runs one request for an HttpClientResultCallback: started and finished on the main thread. */
    private static class ResultCallbackTask extends AsyncTask<Void, Void, Object> {

        private final CompassHttpClient client;
        private final int method;
        private final String url;
        private final JSONObject body;
        private final HttpClientResultCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute; it stays null when perform threw, so
         * only the success branch reads it.
         */
        private NetworkResponse response;

        ResultCallbackTask(CompassHttpClient client, int method, String url, JSONObject body, HttpClientResultCallback callback) {
            this.client = client;
            this.method = method;
            this.url = url;
            this.body = body;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.didStartRequest();
            }
        }

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                response = client.perform(method, url, null, body);
                String text = text(response);
                try {
                    // A JSONObject, JSONArray, Number or Boolean is passed on as parsed. A bare
                    // JSON string is replaced by the raw text with its quotes, and empty or
                    // unparseable text is passed on as plain text.
                    Object parsed = new JSONTokener(text).nextValue();
                    return parsed instanceof String ? text : parsed;
                } catch (JSONException e) {
                    return text;
                }
            } catch (VolleyError e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            if (callback == null) {
                return;
            }
            // A returned VolleyError marks failure and is wrapped in a HubError for the callback.
            if (result instanceof VolleyError) {
                callback.didFinishWithError(new HubError((VolleyError) result));
            } else {
                callback.didFinishRequest(response.statusCode, new HttpHeaders(response.headers), result);
            }
        }
    }
}
