/*
 * Wraps a failed request's Volley error in a HubError; the status is the answer's code, or 0 when
 * no answer came.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;

public class ErrorHttpResult extends HttpResult {

    public HubError error;

    ErrorHttpResult(VolleyError volleyError) {
        super(volleyError.networkResponse == null ? 0 : volleyError.networkResponse.statusCode);
        this.error = new HubError(volleyError);
    }
}
