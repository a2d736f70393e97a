package com.pelnenix.bearing.net.httpclient;

/** The outcome of a request: a JsonHttpResult or an ErrorHttpResult. The status is 0 when no answer came. */
public class HttpResult {

    public int statusCode;

    HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
