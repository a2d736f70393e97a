/*
 * Part of the stand-in hub server (see HubServer): what the app calls as it starts and opens an event. The event
 * directory lists the store's "events" (searchable by name and location); an event's content is its "content"
 * object ("{hub}" in it is this server's base URL); the app-version answer is worked out from the store's "app_version" ({minimum_version_code,
 * notice_version_code, title, message, download_url}). Metrics and push registrations the app posts are kept in
 * "metrics" and "push_registrations". A signed-in user's calls carry "Authorization: Bearer <token>" of one of the
 * store's "user_profiles" ({event_oid, access_token, attendee_oid, ...}): they get the profile, the attendee's
 * "attendee_attachments" and the event's "messages" after "since". Survey respondent tokens are made per request
 * and kept; a reservation's state is its entry in "registrations".
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.UUID;

final class AppStartRoutes {

    private AppStartRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/api/v3/event_directory", r -> {
            String search = r.query.getOrDefault("search", "").toLowerCase(Locale.US);
            JSONArray events = store.collection("events");
            JSONArray listed = new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = new JSONObject(events.getJSONObject(i).toString());
                event.remove("content");
                String text = (event.optString("name") + " " + event.optString("location")).toLowerCase(Locale.US);
                if (text.contains(search)) {
                    listed.put(event);
                }
            }
            return HubServer.Response.json(new JSONObject().put("events", listed));
        });
        hub.route("GET", "/api/v3/events/{oid}", r -> {
            JSONObject event = store.find("events", "oid", r.params.get("oid"));
            if (event == null || !event.has("content")) {
                return HubServer.Response.json(404, new JSONObject().put("message", "no event " + r.params.get("oid")));
            }
            return HubServer.Response.json(new JSONObject(event.optJSONObject("content").toString().replace("{hub}", hub.baseUrl())));
        });
        hub.route("GET", "/api/v3/app_version", r -> {
            JSONObject rule = store.object("app_version");
            int code = Integer.parseInt(r.query.getOrDefault("version_code", "0"));
            String status = code < rule.optInt("minimum_version_code") ? "unsupported"
                    : code < rule.optInt("notice_version_code") ? "notice" : "supported";
            return HubServer.Response.json(new JSONObject().put("status", status).put("title", rule.optString("title"))
                    .put("message", rule.optString("message")).put("download_url", rule.optString("download_url")));
        });
        hub.route("POST", "/api/v3/metrics", r -> {
            JSONArray metrics = new JSONObject(r.body).getJSONArray("metrics");
            for (int i = 0; i < metrics.length(); i++) {
                store.add("metrics", metrics.getJSONObject(i));
            }
            return HubServer.Response.json(201, new JSONObject().put("received", metrics.length()));
        });
        hub.route("POST", "/api/v3/push_registrations", r -> {
            store.add("push_registrations", new JSONObject(r.body));
            return HubServer.Response.json(201, new JSONObject());
        });
        hub.route("GET", "/api/v3/events/{oid}/user_profile", r -> {
            JSONObject profile = profile(store, r);
            if (profile == null) {
                return unauthorized();
            }
            JSONObject shown = new JSONObject(profile.toString());
            shown.remove("access_token");
            return HubServer.Response.json(shown);
        });
        hub.route("GET", "/api/v3/events/{oid}/attendee_attachments", r -> {
            JSONObject profile = profile(store, r);
            return profile == null ? unauthorized() : HubServer.Response.json(new JSONObject().put("attendee_attachments",
                    select(store.collection("attendee_attachments"), "attendee_oid", profile.optString("attendee_oid"), 0)));
        });
        hub.route("GET", "/api/v3/events/{oid}/messages", r -> profile(store, r) == null ? unauthorized()
                : HubServer.Response.json(new JSONObject().put("messages", select(store.collection("messages"), "event_oid",
                r.params.get("oid"), Long.parseLong(r.query.getOrDefault("since", "0"))))));
        hub.route("POST", "/api/v3/events/{oid}/survey_respondent_tokens", r -> {
            JSONObject token = new JSONObject().put("event_oid", r.params.get("oid"))
                    .put("device_id", new JSONObject(r.body).optString("device_id")).put("token", "rat-" + UUID.randomUUID());
            store.add("survey_respondent_tokens", token);
            return HubServer.Response.json(201, new JSONObject().put("token", token.getString("token")));
        });
        hub.route("GET", "/api/v3/events/{oid}/registrations/{registration}", r -> {
            JSONObject registration = store.find("registrations", "oid", r.params.get("registration"));
            return registration == null ? HubServer.Response.json(404, new JSONObject().put("message", "no registration"))
                    : HubServer.Response.json(registration);
        });
    }

    /** The profile whose token signs the request, in the event of the path. */
    static JSONObject profile(HubStore store, HubServer.Request r) {
        return profile(store, r, r.params.get("oid"));
    }

    /** The profile whose token signs the request, in the event. */
    static JSONObject profile(HubStore store, HubServer.Request r, String event) {
        String authorization = r.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        JSONObject profile = store.find("user_profiles", "access_token", authorization.substring(7));
        return profile != null && event.equals(profile.optString("event_oid")) ? profile : null;
    }

    /** The items whose field has the value and, when after > 0, whose created_at is later. */
    private static JSONArray select(JSONArray items, String field, String value, long after) {
        JSONArray selected = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (value.equals(item.optString(field)) && (after == 0 || item.optLong("created_at") > after)) {
                selected.put(item);
            }
        }
        return selected;
    }

    private static HubServer.Response unauthorized() throws Exception {
        return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
    }
}
