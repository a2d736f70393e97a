package com.pelnenix.bearing.client.global.service;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A failed hub request: the kind of failure told by the HTTP status, the hub's message (the "message" of a JSON
 * answer, else its text) and the Volley error, which is a NoConnectionError or TimeoutError when no answer came.
 */
public class HubError extends Exception {

    public enum StatusCode {
        FAILED,
        FAILED_VALIDATION,
        ITEM_NOT_FOUND
    }

    private final StatusCode statusCode;
    private final String hubErrorMessage;

    public HubError(VolleyError error) {
        super(error);
        int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
        if (status == 404 || status == 410) {
            statusCode = StatusCode.ITEM_NOT_FOUND;
        } else if (status == 400 || status == 422) {
            statusCode = StatusCode.FAILED_VALIDATION;
        } else {
            statusCode = StatusCode.FAILED;
        }
        String text = error.networkResponse == null || error.networkResponse.data == null ? null
                : new String(error.networkResponse.data, StandardCharsets.UTF_8);
        JSONObject json = null;
        try {
            json = text == null ? null : new JSONObject(text);
        } catch (Exception e) {
            // a plain-text answer is the message itself
        }
        hubErrorMessage = json != null ? json.optString("message", text) : text != null ? text : String.valueOf(error);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public Throwable getException() {
        return getCause();
    }

    @Override
    public String getMessage() {
        return statusCode + ": " + hubErrorMessage;
    }
}
