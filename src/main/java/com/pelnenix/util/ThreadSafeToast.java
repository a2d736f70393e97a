package com.pelnenix.util;

/**
 * A toast that may be shown from any thread. show() needs the app's context
 * (ApplicationDelegate.getContext()) and comes with the application class.
 */
public class ThreadSafeToast {

    private final String text;
    private final int duration;

    public ThreadSafeToast(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }

    /** Shows the toast on the main thread. */
    public void show() {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() ->
                android.widget.Toast.makeText(com.pelnenix.bearing.client.ApplicationDelegate.getContext(), text, duration).show());
    }
}
