/*
 * add builds the shared body under "photo", adds the action context, and hands it with the file
 * path to PhotoSharingHandler on the thread pool, against the photos/reserve URL. update is a
 * plain ShareHubRequest PUT. Apart from didStartRequest, the callback is called on whatever thread
 * the uploader reports on, not posted to the main thread.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import android.os.AsyncTask;

import com.android.volley.Request;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.zenlavo.oss.android.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the user's photos through the hub: a new photo is uploaded (PhotoSharingHandler) and the
 * finished upload's "photo" taken into the local row; an edit sends its message.
 */
public class PhotoSharingHubHandler {

    public void add(CompassItem compassItem, HttpClientResultCallback callback, String actionContext) {
        JSONObject params = ShareHubRequest.body("photo", compassItem);
        try {
            // body nests the fields under "photo", so the context goes inside that object.
            params.getJSONObject("photo").put("action_context", actionContext);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        String url = ShareHubRequest.eventUrl("photos", "reserve");
        String path = compassItem.getAsString("attachment_path");
        // The callback is dereferenced here, so unlike ShareHubRequest.send this path needs a
        // non-null callback.
        ThreadUtil.runOnMainThread(callback::didStartRequest);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> new PhotoSharingHandler().uploadPhoto(url, params, path,
                new PhotoSharingCallback() {
                    @Override
                    public void didFinishRequest(int httpStatus, HttpHeaders headers, Object response, PhotoSharingStage stage) {
                        // Only the FINISH stage counts as success; responses from earlier stages
                        // are ignored.
                        if (stage == PhotoSharingStage.FINISH) {
                            // The final response is cast to a JSON object, and its "photo" entry,
                            // if present, updates the local row before the caller hears of
                            // success.
                            ShareHubRequest.take(compassItem, ((JSONObject) response).optJSONObject("photo"));
                            callback.didFinishRequest(httpStatus, headers, response);
                        }
                    }

                    @Override
                    public void didFinishWithError(HubError hubError, PhotoSharingStage stage) {
                        // An error at any stage reaches the caller, and the stage itself is
                        // dropped.
                        callback.didFinishWithError(hubError);
                    }
                }));
    }

    public void update(CompassItem compassItem, HttpClientResultCallback callback) {
        // Unlike add, an edit sends no action_context and uploads no file.
        ShareHubRequest.send(Request.Method.PUT, ShareHubRequest.eventUrl("photos", compassItem.getOid()),
                ShareHubRequest.body("photo", compassItem), "photo", compassItem, callback);
    }
}
