package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Result of a CompassHttpClient request, on the main thread. A 2xx answer goes to didFinishRequest with the body
 * as a JSONObject, a JSONArray or the plain text; a 4xx/5xx answer or no answer goes to didFinishWithError.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError error);
}
