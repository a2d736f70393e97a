/*
 * Fetches one page of comments synchronously, remembers the link to the older page and the last
 * hub error, and updates the post's comment count from the reply. Callers call fetchComments, then
 * check hasNext and pass getNext as the next URL. Each call overwrites next and hubError.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models;

import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.CommentServerException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The comments of a post, a page at a time: the hub serves the newest page first and links the
 * page before it ("links": {"next"}); "meta": {"total"} is the post's comment count.
 */
public class CommentListModel {

    /**
     * Null or empty when there is no older page, which is what hasNext tests.
     */
    private String next;
    /**
     * Set on failure and cleared on success, so it describes only the latest fetch.
     */
    private HubError hubError;

    /** Fetches a page (on the calling thread, never the main one), oldest comment first. */
    public ArrayList<ShareComment> fetchComments(String url, CommentValuesModel valuesModel)
            throws NoConnectionError, CommentServerException {
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, null, null);
        if (result instanceof ErrorHttpResult) {
            hubError = ((ErrorHttpResult) result).error;
            if (hubError.getException() instanceof NoConnectionError) {
                // A lost connection is rethrown as itself, so callers can tell it apart from a hub
                // failure.
                throw (NoConnectionError) hubError.getException();
            }
            // Any other failure carries the HTTP status, for example 500.
            throw new CommentServerException(result.statusCode);
        }
        hubError = null;
        // A result that is not an error is cast to a JSON result.
        JSONObject json = ((JsonHttpResult) result).json;
        JSONObject links = json.optJSONObject("links");
        // optString with a null default keeps a missing "next" as null rather than an empty
        // string.
        next = links == null ? null : links.optString("next", null);
        JSONObject meta = json.optJSONObject("meta");
        // The count is set only when "total" is present, so a reply without it leaves the stored
        // count unchanged.
        if (meta != null && meta.has("total") && valuesModel.getFeedItem() != null) {
            valuesModel.getFeedItem().setCommentsCount(meta.optInt("total"));
        }
        ArrayList<ShareComment> comments = new ArrayList<>();
        JSONArray data = json.optJSONArray("data");
        // A missing "data" array gives an empty list; otherwise each entry becomes a ShareComment
        // in the reply's order.
        for (int i = 0; data != null && i < data.length(); i++) {
            comments.add(new ShareComment(data.optJSONObject(i)));
        }
        return comments;
    }

    public boolean hasNext() {
        return !TextUtils.isEmpty(next);
    }

    public String getNext() {
        return next;
    }

    public HubError getHubError() {
        return hubError;
    }
}
