/*
 * Stores the fixed parts of an HTTP request (method, URL, headers, JSON body), along with a
 * context object and a high-priority flag. It also routes the response to a callback. Subclasses
 * pass a callback class to handleSuccess or handleError, and a new callback is instantiated
 * reflectively for each response before being handed to the current strategy. The default strategy
 * forwards straight to onComplete or onError. After retryable, errors the callback agrees to retry
 * are cached on a background thread instead of being reported.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base class to contain all the information needed to make an HTTP request. Responses pass
 * through a strategy that retryable() can replace.
 */
public abstract class HttpRequest extends HttpDispatch implements HttpRequestDetails {

    private static final String TAG = HttpRequest.class.getSimpleName();

    private final int httpMethod;
    private final String url;
    private final JSONObject body;
    private JSONObject context;
    private boolean highPriority = false;
    /**
     * Read at the moment a response is dispatched, so retryable affects only responses handled
     * after it is called.
     */
    private ResponseStrategy responseStrategy;
    private Map<String, String> headers;

    /**
     * Construct a new Request
     *
     * @param httpMethod The HTTP method of the request
     * @param url        The URL to send the request to
     * @param headers    The headers to send in the request
     * @param body       The content entity to send in the request, or {@code null}
     * @param context    Arbitrary data associated with the request
     */
    protected HttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.context = context;
        this.responseStrategy = new ResponseStrategy();
    }

    @Override
    public int httpMethod() {
        return httpMethod;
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

    public Map<String, String> headers() {
        return headers;
    }

    public void setHighPriority() {
        this.highPriority = true;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    /**
     * Returns this so the call can be chained. The event oid is kept in the strategy and later
     * passed to CachedHttpRetry.cacheRequest.
     */
    public final HttpDispatch retryable(String eventOid) {
        responseStrategy = new RetryResponseStrategy(eventOid);
        return this;
    }

    protected final void handleSuccess(Class<? extends Callback> callbackClass, JsonHttpResult result) {
        try {
            // newInstance needs an accessible no-argument constructor. If instantiation fails, the
            // response is only logged and no callback runs.
            Callback callback = callbackClass.newInstance();
            responseStrategy.handleSuccess(callback, this, result);
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "handleSuccess", "Error accessing callback", e);
        }
    }

    protected final void handleError(Class<? extends Callback> callbackClass, ErrorHttpResult result) {
        try {
            Callback callback = callbackClass.newInstance();
            responseStrategy.handleError(callback, this, result);
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "handleError", "Error accessing callback", e);
        }
    }

    public abstract HttpResult waitForResponse();

    private static class ResponseStrategy {

        public void handleSuccess(Callback callback, HttpRequest request, JsonHttpResult result) {
            // The base strategy has no retry logic: success and error go directly to the callback.
            callback.onComplete(request, result, false);
        }

        public void handleError(Callback callback, HttpRequest request, ErrorHttpResult result) {
            callback.onError(request, result, false);
        }
    }

    /**
     * Overrides only error handling, so successful responses on a retryable request still reach
     * onComplete unchanged.
     */
    private static class RetryResponseStrategy extends ResponseStrategy {

        private final String eventOid;

        RetryResponseStrategy(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public void handleError(Callback callback, HttpRequest request, ErrorHttpResult result) {
            // When the callback accepts a retry, onError is not called for this failure; the
            // request is cached on the shared thread pool executor instead. Otherwise the error is
            // reported as usual.
            if (callback.shouldRetry(request, result)) {
                new CacheRetryTask(eventOid, request, callback.getClass()).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                super.handleError(callback, request, result);
            }
        }
    }

    /**
     * Holds the callback's class rather than the instance, because the class is what cacheRequest
     * receives.
     */
    private static class CacheRetryTask extends AsyncTask<Void, Void, Void> {

        final String eventOid;
        final HttpRequest request;
        final Class<? extends Callback> callbackClass;

        private CacheRetryTask(String eventOid, HttpRequest request, Class<? extends Callback> callbackClass) {
            this.eventOid = eventOid;
            this.request = request;
            this.callbackClass = callbackClass;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses the application context, so the background task holds no activity reference.
            CachedHttpRetry.cacheRequest(ApplicationDelegate.getContext(), eventOid, request, callbackClass);
            return null;
        }
    }
}
