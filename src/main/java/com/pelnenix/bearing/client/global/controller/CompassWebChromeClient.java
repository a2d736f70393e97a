/*
 * Serves a web page's file input by starting a system chooser from the given activity. The
 * activity must implement CompassWebChooserCallback, which holds the page's callback until the
 * result comes back. A camera capture entry is offered only when the camera permission is already
 * held.
 */
package com.pelnenix.bearing.client.global.controller;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;

/**
 * The app's web views' chrome: a page's file input opens a chooser of the device's files (and, when
 * the camera may be used, a new photo). The activity gets the callback and hands it the chooser's
 * result (CameraHandler.handleFileChooserActivityResult on FILE_CHOOSER_REQUEST_CODE).
 */
public class CompassWebChromeClient<T extends FragmentActivity> extends WebChromeClient {

    private static final String TAG = CompassWebChromeClient.class.getSimpleName();

    /**
     * The activity receives the page's callback so it can answer it later, or null to drop it.
     */
    public interface CompassWebChooserCallback {
        void setFilePathCallback(ValueCallback<Uri[]> filePathCallback);
    }

    private final T activity;

    public CompassWebChromeClient(T activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // An activity without the callback cannot deliver a result, so false leaves the request to
        // the WebView's default handling.
        if (!(activity instanceof CompassWebChooserCallback)) {
            return false;
        }
        CompassWebChooserCallback chooserCallback = (CompassWebChooserCallback) activity;
        final Intent chooser = Intent.createChooser(params.createIntent(), params.getTitle());
        // The permission is only checked here and is never requested.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The capture intent is added only if this callback runs before the chooser is started
            // below. A null capture leaves the chooser with file sources only.
            CameraHandler.openCamera(activity, capture -> {
                if (capture != null) {
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
                }
            });
        }
        // The callback is stored before launching, so the activity already holds it when the
        // result arrives.
        chooserCallback.setFilePathCallback(filePathCallback);
        try {
            activity.startActivityForResult(chooser, CameraHandler.FILE_CHOOSER_REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "onShowFileChooser", "nothing picks files: " + e.getMessage());
            // Cleared so the activity does not keep a callback that no chooser will answer.
            chooserCallback.setFilePathCallback(null);
            return false;
        }
    }
}
