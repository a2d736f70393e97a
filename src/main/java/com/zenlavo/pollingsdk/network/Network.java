/*
 * Builds each survey server call as a URL from a base and a path, opens it through open with
 * timeouts and an optional respondent token, and passes it to request, which writes any JSON body
 * and reads the whole reply as text. Group, survey and logic calls take the base URL as an
 * argument. Results, answer uploads and reports take it from PollingSDKContext. Every failure to
 * connect, to read or to build a body comes back as a NetworkResponse with code -1 and a null
 * body, not as an exception.
 */
package com.zenlavo.pollingsdk.network;

import android.util.Log;

import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Calls to the survey server, whose base URL the host gives at initialisation. Blocking: worker threads only.
 * The respondent access token goes in the X-Respondent-Token header.
 */
public final class Network {
    private static final String TAG = "CVT_Polling" + Network.class;
    /**
     * Used for both the connect timeout and the read timeout, so a stalled call can hold its
     * worker thread for about 15 s at each stage.
     */
    private static final int TIMEOUT_MS = 15000;

    private Network() {
    }

    public static NetworkResponse getSurveyGroup(URL server, String groupId) {
        // The group id is URL-encoded as one path segment, so an id such as "a b" becomes
        // /groups/a+b.
        return request("GET", server + "/groups/" + encode(groupId), null, null);
    }

    public static NetworkResponse getSurvey(URL server, Long surveyId) {
        return request("GET", server + "/surveys/" + surveyId, null, null);
    }

    public static NetworkResponse getBusinessLogic(URL server) {
        return request("GET", server + "/logic", null, null);
    }

    public static NetworkResponse getResults(ResponseInstanceKey key) {
        return request("GET", PollingSDKContext.INSTANCE.getServer() + "/surveys/" + key.getSurveyId() + "/results", key.getRat(), null);
    }

    public static NetworkResponse submitAnswerSet(AnswerSet answerSet, ResponseInstanceKey key) {
        try {
            // A JSONException while building the body is reported as -1, and no request is made.
            return request("PUT", responseUrl(key, ""), key.getRat(), answerSet.toJSON().toString());
        } catch (JSONException e) {
            return new NetworkResponse(-1, null);
        }
    }

    public static NetworkResponse submitAnswers(UUID answerId, Answer answer, ResponseInstanceKey key) {
        try {
            // The answer goes under /answers/<answerId> of the same response URL, so any context
            // query follows the answer id.
            return request("PUT", responseUrl(key, "/answers/" + answerId), key.getRat(), answer.toJSON().toString());
        } catch (JSONException e) {
            return new NetworkResponse(-1, null);
        }
    }

    public static NetworkResponse report(String event, UUID surveyId) {
        try {
            String body = new JSONObject().put("event", event).put("survey", String.valueOf(surveyId)).toString();
            // The token here is the SDK-wide one from PollingSDKContext, not one taken from a
            // response key.
            return request("POST", PollingSDKContext.INSTANCE.getServer() + "/reports", PollingSDKContext.INSTANCE.getRat(), body);
        } catch (JSONException e) {
            return new NetworkResponse(-1, null);
        }
    }

    /** Saves the file at server/path to dest; false when it could not be had. */
    public static boolean download(URL server, String path, File dest) {
        try {
            HttpURLConnection connection = open("GET", server + "/" + path, null);
            // Only 200 counts; any other status, including other 2xx codes, leaves dest untouched
            // and returns false.
            if (connection.getResponseCode() != 200) {
                connection.disconnect();
                return false;
            }
            // If the folders cannot be made, opening the FileOutputStream throws and the method
            // returns false.
            dest.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            if (Logger.E) Log.e(TAG, "cannot download " + path, e);
            return false;
        }
    }

    private static String responseUrl(ResponseInstanceKey key, String tail) {
        // A null context adds no query. Example: survey 7, context "home page" and an empty tail
        // give <server>/surveys/7/answerset?context=home+page.
        String context = key.getContext() == null ? "" : "?context=" + encode(key.getContext());
        return PollingSDKContext.INSTANCE.getServer() + "/surveys/" + key.getSurveyId() + "/answerset" + tail + context;
    }

    private static NetworkResponse request(String method, String url, String rat, String body) {
        try {
            HttpURLConnection connection = open(method, url, rat);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream for a status of 400 or more, so the
            // error stream is read instead. It may be null, which leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    copy(stream, text);
                }
            }
            connection.disconnect();
            // The body is decoded as UTF-8 whatever charset the server declares. With no stream it
            // is the empty string, not null.
            return new NetworkResponse(code, text.toString("UTF-8"));
        } catch (IOException e) {
            if (Logger.E) Log.e(TAG, method + " " + url + " failed", e);
            // -1 makes isSuccess false and lets callers tell an unreachable server from an HTTP
            // error.
            return new NetworkResponse(-1, null);
        }
    }

    private static HttpURLConnection open(String method, String url, String rat) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (rat != null) {
            connection.setRequestProperty("X-Respondent-Token", rat);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
