/*
 * Uploads a photo through three chained POSTs that stop at the first stage that fails. send runs
 * one stage synchronously through the shared HTTP client, posts its answer or error to the
 * callback on the main thread, and returns the JSON answer or null. uploadPhoto goes on only while
 * it gets JSON back. read loads the whole image into memory before it is base64-encoded. A missing
 * form key, a JSON failure or an unreadable image is reported as an error of stage UPLOAD,
 * whichever form it came from.
 */
package com.pelnenix.bearing.client.util.photouploading;

import android.net.Uri;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.photouploading.PhotoSharingCallback.PhotoSharingStage;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.zenlavo.oss.android.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a photo to the hub in three stages, on the calling thread (never the main one): the
 * params are posted to reserve a spot, whose answer holds the "_upload_form" (url and params, sent
 * with the photo as base64 "file") and the "_finish_form" (url and params, posted last).
 */
public class PhotoSharingHandler {
    private static final String TAG = PhotoSharingHandler.class.getSimpleName();

    /** @param imagePath a file path or a file:// / content:// Uri */
    public void uploadPhoto(String url, JSONObject params, String imagePath, PhotoSharingCallback callback) {
        // A null here means send has already told the callback of the error, so returning adds no
        // second callback.
        JSONObject reserved = send(url, params, PhotoSharingStage.RESERVE_SPOT, callback);
        if (reserved == null) {
            return;
        }
        try {
            JSONObject upload = reserved.getJSONObject("_upload_form");
            // When present, the params object from the reserve answer is filled in place. Without
            // it, the body carries only the file and its content type.
            JSONObject body = upload.has("params") ? upload.getJSONObject("params") : new JSONObject();
            // NO_WRAP keeps the base64 text on one line. The content type is always image/jpeg,
            // whatever file was read.
            body.put("file", Base64.encodeToString(read(imagePath), Base64.NO_WRAP)).put("content_type", "image/jpeg");
            // The finish form is posted only when the upload stage answered with JSON.
            if (send(upload.getString("url"), body, PhotoSharingStage.UPLOAD, callback) != null) {
                JSONObject finish = reserved.getJSONObject("_finish_form");
                // optJSONObject gives null when the finish form has no params, and that null is
                // passed on as the body.
                send(finish.getString("url"), finish.optJSONObject("params"), PhotoSharingStage.FINISH, callback);
            }
        } catch (JSONException | IOException e) {
            CCLogger.error(TAG, "uploadPhoto", "photo not sent: " + e.getMessage(), e);
            // Wrapping the exception in a VolleyError lets it reach the callback as the same
            // HubError type as a failed request.
            HubError error = new HubError(new VolleyError(e));
            ThreadUtil.runOnMainThread(() -> callback.didFinishWithError(error, PhotoSharingStage.UPLOAD));
        }
    }

    private static JSONObject send(String url, JSONObject body, PhotoSharingStage stage, PhotoSharingCallback callback) {
        // Blocks until the hub answers. The authorization is built from the oid of the event
        // currently selected.
        HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.POST, url,
                AuthenticationHelper.authorization(Event.getSelectedEventOid()), body);
        // Any result that is not JSON is handled as an ErrorHttpResult, and its error is passed
        // on.
        if (result instanceof JsonHttpResult) {
            JSONObject json = ((JsonHttpResult) result).json;
            // The callback gets a new, empty HttpHeaders, not the headers of the response.
            ThreadUtil.runOnMainThread(() -> callback.didFinishRequest(result.statusCode, new HttpHeaders(), json, stage));
            return json;
        }
        ThreadUtil.runOnMainThread(() -> callback.didFinishWithError(((ErrorHttpResult) result).error, stage));
        return null;
    }

    private static byte[] read(String imagePath) throws IOException {
        Uri uri = Uri.parse(imagePath);
        try (InputStream in = uri.getScheme() == null ? new FileInputStream(imagePath)
                : ApplicationDelegate.getContext().getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream may return null instead of a stream.
            if (in == null) {
                throw new IOException("no photo at " + imagePath);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
