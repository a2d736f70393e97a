package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/** What a request holds: the method (a Volley Request.Method), the URL, the body sent and the caller's context. */
public interface HttpRequestDetails {

    int httpMethod();

    String url();

    JSONObject body();

    JSONObject context();
}
