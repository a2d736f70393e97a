package com.pelnenix.bearing.client.navigation.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Map;

/**
 * Builds the intents that open the app's screens. A navigator URL ("nx://host?...") opens the
 * activity of this app whose intent filter in the manifest takes that host, with its query parameters
 * as string extras.
 */
public class IntentBuilder {

    public Intent buildBaseActivityIntentFromNxUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        for (Map.Entry<String, String> param : NavigatorUrl.parseQueryParameters(url).entrySet()) {
            intent.putExtra(param.getKey(), param.getValue());
        }
        return intent;
    }

    /** A navigator URL opens its screen; any other URL opens whatever the device has for it. */
    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        if (TextUtils.isEmpty(url)) {
            throw new NullIntentException("no url");
        }
        Intent intent = url.startsWith("nx:") ? buildBaseActivityIntentFromNxUrl(context, url)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new NullIntentException("nothing opens " + url);
        }
        return intent;
    }

    /** A chooser of the apps that take the text; the context of the share goes along as extras. */
    public Intent buildAppChooserIntent(String title, String text, java.util.Map<String, String> context) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (context != null) {
            for (java.util.Map.Entry<String, String> entry : context.entrySet()) {
                send.putExtra(entry.getKey(), entry.getValue());
            }
        }
        return Intent.createChooser(send, title);
    }

    /** The event directory as the only screen of a new task. */
    public Intent buildEventDirectoryIntent(Context context) {
        Intent intent = new Intent(context, EventDirectoryController.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** Back to the selected event's home screen, above the screens opened from it. */
    public Intent buildEventGuideReturnIntent(Context context) {
        return new Intent(context, EventGuideController.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Opens the user's profile settings (of the event, with a URL to open after) when the app has them. */
    public void showProfileSettings(String eventOid, String nextUrl, Activity activity) {
        Intent intent = buildBaseActivityIntentFromNxUrl(activity, "nx://profileSettings")
                .putExtra("event_oid", eventOid).putExtra("nx_url_to_open_next", nextUrl);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
