package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import org.json.JSONArray;

import java.util.Map;

/**
 * The signed-in user's contacts in the selected event, as the hub keeps them.
 */
public class ContactShareSyncHelper {

    private static final ContactShareSyncHelper INSTANCE = new ContactShareSyncHelper();

    public static ContactShareSyncHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Fetches the user's contacts in the selected event from the hub and stores them; nothing when
     * not signed in there. Runs on the calling thread unless that is the main one; the callback
     * (may be null) hears of it on the main thread.
     */
    public void getAllContacts(final HttpClientResultCallback callback) {
        final String eventOid = Event.getSelectedEventOid();
        final Map<String, String> authorization = AuthenticationHelper.authorization(eventOid);
        if (authorization == null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        if (callback != null) {
            main.post(callback::didStartRequest);
        }
        Runnable fetch = () -> {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                    .appendPath("contacts").toString();
            final HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, authorization, null);
            if (result instanceof JsonHttpResult && eventOid.equals(Event.getSelectedEventOid())) {
                JSONArray contacts = ((JsonHttpResult) result).json.optJSONArray("contacts");
                for (int i = 0; contacts != null && i < contacts.length(); i++) {
                    Contact contact = AggregateDeserializer.fromJSON(Contact.class, contacts.optJSONObject(i));
                    if (contact != null) {
                        contact.save();
                    }
                }
            }
            if (callback != null) {
                main.post(() -> {
                    if (result instanceof JsonHttpResult) {
                        callback.didFinishRequest(result.statusCode, null, ((JsonHttpResult) result).json);
                    } else {
                        callback.didFinishWithError(((ErrorHttpResult) result).error);
                    }
                });
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(fetch);
        } else {
            fetch.run();
        }
    }
}
