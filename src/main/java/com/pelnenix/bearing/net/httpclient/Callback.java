package com.pelnenix.bearing.net.httpclient;

/**
 * Receives the result of a dispatched request on the main thread. Implementations need an accessible no-arg
 * constructor: one is built from the class for each result, also when a kept request is retried ({@code retried}).
 */
public interface Callback {

    void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean retried);

    void onError(HttpRequestDetails request, ErrorHttpResult result, boolean retried);

    /** For a retryable request: true keeps the request to be sent again instead of calling onError. */
    boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult result);
}
