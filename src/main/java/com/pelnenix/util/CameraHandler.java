package com.pelnenix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes photos with the device's camera app. The photo is written to a file of the app
 * (files/camera, shared with the camera app through the FileProvider "<package>.cameraprovider");
 * its path is kept in preferences so that the result can be picked up after the app's process
 * was recreated.
 */
public final class CameraHandler {

    private static final String TAG = CameraHandler.class.getSimpleName();
    private static final String PREFS = "camera_handler";
    private static final String KEY_PENDING = "pending_photo";

    /**
     * Request code of the web view's file chooser, whose result handleFileChooserActivityResult takes.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 5173;

    public interface CameraIntentListener {
        /**
         * @param intent the capture intent to start, or null when no photo can be taken
         */
        void onIntentResolved(Intent intent);
    }

    private CameraHandler() {
    }

    public static void openCamera(Activity activity, CameraIntentListener listener) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(activity.getFilesDir(), "camera");
        if (intent.resolveActivity(activity.getPackageManager()) == null || !(dir.isDirectory() || dir.mkdirs())) {
            CCLogger.warn(TAG, "openCamera", "no camera app or no photo directory");
            listener.onIntentResolved(null);
            return;
        }
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        prefs(activity).edit().putString(KEY_PENDING, photo.getPath()).apply();
        Uri output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".cameraprovider", photo);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        listener.onIntentResolved(intent);
    }

    /**
     * The photo of the last capture as a file Uri, or the Uri the result carries; null when the
     * capture was cancelled or gave nothing.
     */
    public static Uri getImage(Activity activity, int resultCode, Intent data) {
        SharedPreferences prefs = prefs(activity);
        String path = prefs.getString(KEY_PENDING, null);
        prefs.edit().remove(KEY_PENDING).apply();
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (path != null && new File(path).length() > 0) {
            return Uri.fromFile(new File(path));
        }
        return data != null ? data.getData() : null;
    }

    /**
     * Hands the file chooser's result to the web view's callback (null when cancelled, so the
     * web view can open the chooser again).
     *
     * @return true when the result was the chooser's and the callback has been used
     */
    public static boolean handleFileChooserActivityResult(Activity activity, int requestCode, int resultCode,
                                                          Intent data, ValueCallback<Uri[]> callback) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || callback == null) {
            return false;
        }
        // as FileChooserParams.parseResult, which needs the platform's WebView provider
        Uri[] result = resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        Uri photo = getImage(activity, resultCode, null);
        if (result == null && photo != null) {
            result = new Uri[]{photo};
        }
        callback.onReceiveValue(result);
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
