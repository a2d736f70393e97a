package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks a screen's runtime permissions and hands each answer to the listener of its request.
 */
public class PermissionManager {

    public interface PermissionListener {
        void onPermissionResult(boolean granted);
    }

    private final Activity activity;
    private final SparseArray<PermissionListener> listeners = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    /** Tells the listener at once when all are granted, else after the user answers. */
    public void requestPermissions(int requestCode, String[] permissions, PermissionListener listener) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                listeners.put(requestCode, listener);
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
        listener.onPermissionResult(true);
    }

    /** The delegate hears of a grant; a refusal shows the message, when there is one. */
    public void requestPermissions(int requestCode, String[] permissions, PermissionDelegate delegate, String deniedMessage) {
        requestPermissions(requestCode, permissions, granted -> {
            if (granted) {
                delegate.onPermissionGranted();
            } else if (deniedMessage != null) {
                Toast.makeText(delegate.context, deniedMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener = listeners.get(requestCode);
        listeners.remove(requestCode);
        if (listener == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onPermissionResult(granted);
    }
}
