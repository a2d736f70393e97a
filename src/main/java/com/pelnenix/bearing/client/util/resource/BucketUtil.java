package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Image URLs of the event's content may name a density bucket by the flag "{bucket}"; it stands for
 * the bucket of this device's screen (ldpi ... xxxhdpi).
 */
public class BucketUtil {
    static final String FLAG = "{bucket}";

    public static String parseBucketFlag(String url) {
        if (url == null || !url.contains(FLAG)) {
            return url;
        }
        int dpi = ApplicationDelegate.getContext().getResources().getDisplayMetrics().densityDpi;
        String bucket = dpi <= 120 ? "ldpi" : dpi <= 160 ? "mdpi" : dpi <= 240 ? "hdpi" : dpi <= 320 ? "xhdpi"
                : dpi <= 480 ? "xxhdpi" : "xxxhdpi";
        return url.replace(FLAG, bucket);
    }
}
