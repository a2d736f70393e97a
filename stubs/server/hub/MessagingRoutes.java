/*
 * Part of the stand-in hub server (see HubServer): a signed-in user's message to a channel of the event. The POST
 * body's message is kept in the store's "messages" with event_oid, channel, sender (the user of the signing
 * profile) and created_at, so the event's message poll (AppStartRoutes) serves it back.
 */
package hub;

import org.json.JSONObject;

final class MessagingRoutes {

    private MessagingRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("POST", "/api/v3/events/{oid}/channels/{channel}/messages", r -> {
            JSONObject profile = AppStartRoutes.profile(store, r);
            if (profile == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
            }
            String body = new JSONObject(r.body).getJSONObject("message").optString("body");
            JSONObject message = new JSONObject().put("event_oid", r.params.get("oid")).put("channel", r.params.get("channel"))
                    .put("sender", profile.optString("user_oid")).put("body", body).put("created_at", System.currentTimeMillis());
            store.add("messages", message);
            return HubServer.Response.json(201, new JSONObject().put("message", message));
        });
    }
}
