/*
 * Part of the stand-in hub server (see HubServer): contact sharing, as the hub keeps it. A signed-in user (a
 * "user_profiles" token with user_oid and attendee_oid) shares a contact with an attendee of the event's content: a
 * private profile ("profile_visibility": "private") makes it a request, answered by the attendee's user (accepted or
 * ignored). Each share is two "contacts" items, one per side (owner_oid,
 * shared_or_received), joined by request_oid.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

final class ContactRoutes {

    private ContactRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("POST", "/api/v3/events/{oid}/contacts", r -> {
            JSONObject profile = AppStartRoutes.profile(store, r);
            if (profile == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
            }
            String event = r.params.get("oid");
            JSONObject body = new JSONObject(r.body);
            JSONObject attendee = attendee(store, event, body.optString("attendee_oid"));
            if (attendee == null) {
                return HubServer.Response.json(404, new JSONObject().put("message", "no attendee"));
            }
            String status = "private".equalsIgnoreCase(attendee.optString("profile_visibility")) ? "requested" : "accepted";
            String request = UUID.randomUUID().toString();
            JSONObject shared = contact(event, profile.optString("user_oid"), body.optString("contact_oid"), attendee, status,
                    "shared", request);
            store.add("contacts", shared);
            JSONObject sender = attendee(store, event, profile.optString("attendee_oid"));
            JSONArray profiles = store.collection("user_profiles");
            for (int i = 0; sender != null && i < profiles.length(); i++) {
                JSONObject receiver = profiles.getJSONObject(i);
                if (event.equals(receiver.optString("event_oid")) && attendee.getString("oid").equals(receiver.optString("attendee_oid"))) {
                    store.add("contacts", contact(event, receiver.optString("user_oid"),
                            sender.optString("contact_id", sender.getString("oid")), sender, status, "received", request));
                    break;
                }
            }
            return HubServer.Response.json(201, new JSONObject().put("contact", shared));
        });
        hub.route("PUT", "/api/v3/events/{oid}/contacts/{contact}", r -> {
            JSONObject profile = AppStartRoutes.profile(store, r);
            String status = new JSONObject(r.body).optString("status");
            JSONArray contacts = store.collection("contacts");
            JSONObject answered = null;
            for (int i = 0; profile != null && i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (r.params.get("contact").equals(contact.optString("oid")) && "received".equals(contact.optString("shared_or_received"))
                        && profile.optString("user_oid").equals(contact.optString("owner_oid"))) {
                    answered = contact;
                }
            }
            if (answered == null || !status.matches("accepted|ignored")) {
                return HubServer.Response.json(answered == null ? 404 : 422, new JSONObject().put("message", "no such request"));
            }
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (contact == answered || "accepted".equals(status) && answered.optString("request_oid").equals(contact.optString("request_oid"))) {
                    contact.put("status", status);
                }
            }
            return HubServer.Response.json(new JSONObject().put("contact", answered));
        });
    }

    private static JSONObject contact(String event, String owner, String oid, JSONObject person, String status,
                                      String sharedOrReceived, String request) throws Exception {
        JSONObject contact = new JSONObject().put("oid", oid).put("event_oid", event).put("owner_oid", owner)
                .put("status", status).put("shared_or_received", sharedOrReceived).put("request_oid", request);
        for (String key : new String[]{"first_name", "last_name", "suffix", "email"}) {
            contact.putOpt(key, person.opt(key));
        }
        return contact;
    }

    /** The attendee with this oid in the event's content, or null. */
    static JSONObject attendee(HubStore store, String event, String oid) {
        JSONObject found = store.find("events", "oid", event);
        JSONArray attendees = found == null || found.optJSONObject("content") == null ? null
                : found.optJSONObject("content").optJSONArray("attendees");
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            if (attendees.optJSONObject(i).optString("oid").equals(oid)) {
                return attendees.optJSONObject(i);
            }
        }
        return null;
    }
}
