/*
 * Moves a Callback's results off the main thread onto the shared AsyncTask thread pool, and asks
 * for a retry only when no answer came from the hub.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;

/** A Callback whose work runs on a background thread. Requests that got no answer from the hub are retried. */
public abstract class AsyncDispatchCallback implements Callback {

    @Override
    public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean retried) {
        // The retried flag is not passed on, so subclasses cannot tell a first delivery from a
        // retry.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> onBackgroundComplete(request, result));
    }

    @Override
    public void onError(HttpRequestDetails request, ErrorHttpResult result, boolean retried) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> onBackgroundError(request, result));
    }

    @Override
    public boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult result) {
        // A result without a HubError is not retried, and neither is one whose exception is a
        // 4xx/5xx error, since the hub did answer.
        Throwable cause = result.error == null ? null : result.error.getException();
        return cause instanceof NoConnectionError || cause instanceof TimeoutError;
    }

    public abstract void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result);

    public abstract void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result);
}
