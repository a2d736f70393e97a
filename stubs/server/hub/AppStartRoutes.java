/*
 * Part of the stand-in hub server (see HubServer): what the app calls as it starts and opens an event. The event
 * directory lists the store's "events" (searchable by name and location); an event's content is its "content"
 * object; the app-version answer is worked out from the store's "app_version" ({minimum_version_code,
 * notice_version_code, title, message, download_url}). Metrics and push registrations the app posts are kept in
 * "metrics" and "push_registrations".
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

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
            if (event == null) {
                return HubServer.Response.json(404, new JSONObject().put("message", "no event " + r.params.get("oid")));
            }
            return HubServer.Response.json(event.optJSONObject("content"));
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
    }
}
