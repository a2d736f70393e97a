package com.zenlavo.pollingsdk.network;

/**
 * A survey server's answer: the HTTP status (-1 when the server could not be reached) and the body.
 */
public class NetworkResponse {
    private final int responseCode;
    private final String body;

    public NetworkResponse(int responseCode, String body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getBody() {
        return body;
    }

    public boolean isSuccess() {
        return responseCode >= 200 && responseCode < 300;
    }
}
