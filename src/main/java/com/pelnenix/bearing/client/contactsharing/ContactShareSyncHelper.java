/*
 * Talks to the hub about the signed-in user's contacts in the selected event, through one shared
 * instance. getAllContacts makes a blocking GET for the whole list, saves each contact it can
 * deserialize and reports back on the main thread. The share, accept and ignore calls each build a
 * small JSON body and go through dispatch, which sends an HttpRequest and routes the outcome to
 * the given callback class. The three ContactCallback subclasses save the contact the hub returns.
 * Both paths take the event oid and authorization headers from the event selected at the moment of
 * the call.
 */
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
import com.pelnenix.bearing.client.model.IContact;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.Callback;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpRequest;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The signed-in user's contacts in the selected event, as the hub keeps them.
 */
public class ContactShareSyncHelper {

    /**
     * Created eagerly; the helper keeps no state of its own, so one instance serves every caller.
     */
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
        // Null authorization means the user is not signed in to this event. Returning here, before
        // didStartRequest is posted, means the callback hears nothing at all.
        if (authorization == null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        if (callback != null) {
            main.post(callback::didStartRequest);
        }
        // Captures the eventOid and authorization read at call time, so the request targets the
        // event selected when getAllContacts was called.
        Runnable fetch = () -> {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                    .appendPath("contacts").toString();
            final HttpResult result = CompassHttpClient.getInstance().execute(Request.Method.GET, url, authorization, null);
            // Contacts are saved only while that event is still the selected one, so a reply for
            // an event the user has since left is not stored. The callback is still told of the
            // result.
            if (result instanceof JsonHttpResult && eventOid.equals(Event.getSelectedEventOid())) {
                JSONArray contacts = ((JsonHttpResult) result).json.optJSONArray("contacts");
                // A missing "contacts" array saves nothing, and entries that don't deserialize are
                // skipped.
                for (int i = 0; contacts != null && i < contacts.length(); i++) {
                    Contact contact = AggregateDeserializer.fromJSON(Contact.class, contacts.optJSONObject(i));
                    if (contact != null) {
                        contact.save();
                    }
                }
            }
            if (callback != null) {
                main.post(() -> {
                    // Any result that is not JSON is handled as an ErrorHttpResult and its error
                    // is handed on.
                    if (result instanceof JsonHttpResult) {
                        callback.didFinishRequest(result.statusCode, null, ((JsonHttpResult) result).json);
                    } else {
                        callback.didFinishWithError(((ErrorHttpResult) result).error);
                    }
                });
            }
        };
        // The request blocks, so on the main thread it is moved to the pool. From a background
        // caller it runs inline and returns only after the contacts are saved.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(fetch);
        } else {
            fetch.run();
        }
    }

    /** Asks the hub to share the user's contact with the attendee; the hub's answer is stored. */
    public void sendShareRequest(IContact iContact, Contact contact) {
        // POSTs to the event's contacts collection with no contact oid in the path, naming the
        // attendee and the contact to share; ShareAsyncDispatchCallback stores the reply.
        dispatch(Request.Method.POST, null, body("attendee_oid", iContact.getOid(), "contact_oid", contact.getOid()),
                ShareAsyncDispatchCallback.class);
    }

    public void acceptShareRequest(Contact contact, Class<? extends Callback> callbackClass) {
        // PUT to this contact's own URL with status "accepted"; the caller chooses the callback
        // class.
        dispatch(Request.Method.PUT, contact.getOid(), body("status", Contact.Status.accepted.name()), callbackClass);
    }

    public void ignoreShareRequest(Contact contact, Class<? extends Callback> callbackClass) {
        // Same as accepting, but with status "ignored".
        dispatch(Request.Method.PUT, contact.getOid(), body("status", Contact.Status.ignored.name()), callbackClass);
    }

    /**
     * Keys and values alternate, so body("status", "accepted") gives {"status":"accepted"}. The
     * arguments must come in pairs. A JSONException is rethrown unchecked.
     */
    private static JSONObject body(String... keysAndValues) {
        try {
            JSONObject body = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return body;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends the request to the selected event's contacts (or one contact), signed as the user. */
    private static void dispatch(int method, String contactOid, JSONObject body, Class<? extends Callback> callbackClass) {
        String eventOid = Event.getSelectedEventOid();
        // For event E and contact C the path ends in /E/contacts/C; without a contact oid it ends
        // in /E/contacts.
        CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(eventOid)
                .appendPath("contacts");
        if (contactOid != null) {
            url.appendPath(contactOid);
        }
        // The anonymous subclass makes waitForResponse run the request through CompassHttpClient
        // with the method, URL, headers and body given here. dispatch(callbackClass) then routes
        // the outcome to that callback class.
        new HttpRequest(method, url.toString(), AuthenticationHelper.authorization(eventOid), body, null) {
            @Override
            public HttpResult waitForResponse() {
                return CompassHttpClient.getInstance().execute(httpMethod(), url(), headers(), body());
            }
        }.dispatch(callbackClass);
    }

    /** Stores the contact the hub answers with. */
    abstract static class ContactCallback extends AsyncDispatchCallback {
        @Override
        public void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result) {
            // Reads the reply body as a Contact and saves it; a body that does not deserialize is
            // dropped.
            Contact contact = AggregateDeserializer.fromJSON(Contact.class, result.json);
            if (contact != null) {
                contact.save();
            }
        }

        @Override
        public void onBackgroundError(HttpRequestDetails request, ErrorHttpResult result) {
            // Failures are only logged, naming the callback subclass and the URL; nothing is
            // stored or retried.
            CCLogger.warn(ContactShareSyncHelper.class.getSimpleName(), getClass().getSimpleName() + ": "
                    + request.url() + " failed: " + result.error.getMessage());
        }
    }

    /**
     * The three subclasses are empty and differ only by class, so each request can name its own
     * callback; all store the reply the same way.
     */
    public static class ShareAsyncDispatchCallback extends ContactCallback {
    }

    public static class AcceptAsyncDispatchCallback extends ContactCallback {
    }

    public static class IgnoreAsyncDispatchCallback extends ContactCallback {
    }
}
