/*
 * A 2xx answer's status code with its body as a JSON object, empty for a blank body.
 */
package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

public class JsonHttpResult extends HttpResult {

    public JSONObject json;

    JsonHttpResult(int statusCode, JSONObject json) {
        super(statusCode);
        this.json = json;
    }
}
