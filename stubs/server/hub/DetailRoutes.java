/*
 * Part of the stand-in hub server (see HubServer): what the detail screens and the document viewer call.
 * Ratings and check-ins the app sends are kept ("ratings": one per user and item, "checkins"), each with its event_oid
 * and the Authorization it came with as "user"; a session's extras (average rating, check-in count) are counted
 * from them. /documents/viewer serves a plain page that reads the app's bridge.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

final class DetailRoutes {

    private DetailRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/api/v3/events/{event}/session_extras", request -> {
            JSONArray extras = new JSONArray();
            for (String oid : request.query.getOrDefault("oids", "").split(",")) {
                double sum = 0;
                int ratings = 0;
                for (JSONObject rating : items(store, "ratings", request.params.get("event"), oid)) {
                    sum += rating.getInt("rating");
                    ratings++;
                }
                extras.put(new JSONObject().put("oid", oid).put("average_rating", ratings == 0 ? 0 : sum / ratings)
                        .put("checkin_count", items(store, "checkins", request.params.get("event"), oid).length));
            }
            return HubServer.Response.json(extras);
        });
        hub.route("POST", "/api/v3/events/{event}/ratings", request -> {
            JSONObject rating = kept(request, "rating");
            synchronized (store) {
                for (JSONObject old : items(store, "ratings", rating.getString("event_oid"), rating.getString("entity_record_oid"))) {
                    if (old.getString("user").equals(rating.getString("user"))) {
                        old.put("rating", rating.getInt("rating"));
                        return HubServer.Response.json(new JSONObject().put("rating", old));
                    }
                }
                store.add("ratings", rating);
            }
            return HubServer.Response.json(new JSONObject().put("rating", rating));
        });
        hub.route("POST", "/api/v3/events/{event}/checkins", request -> {
            JSONObject checkin = kept(request, "checkin");
            synchronized (store) {
                checkin.put("oid", "checkin-" + (store.collection("checkins").length() + 1));
                store.add("checkins", checkin);
            }
            return HubServer.Response.json(new JSONObject().put("checkin", checkin));
        });
        hub.route("GET", "/documents/viewer", request -> new HubServer.Response(200, "text/html",
                "<html><body><div role=\"toolbar\">Documents</div><p id=\"user\"></p><script>"
                        + "document.getElementById('user').textContent = window.AndroidBridge && AndroidBridge.getAccessToken()"
                        + " ? 'Your documents' : 'Log in to see your documents';</script></body></html>"));
    }

    /** The item of the body ({key: {...}}) with the event and the sender. */
    private static JSONObject kept(HubServer.Request request, String key) throws Exception {
        String user = request.header("Authorization");
        return new JSONObject(request.body).getJSONObject(key).put("event_oid", request.params.get("event"))
                .put("user", user == null ? "anonymous" : user);
    }

    private static JSONObject[] items(HubStore store, String name, String eventOid, String oid) {
        synchronized (store) {
            JSONArray all = store.collection(name);
            java.util.List<JSONObject> found = new java.util.ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.optJSONObject(i);
                if (eventOid.equals(item.optString("event_oid")) && oid.equals(item.optString("entity_record_oid"))) {
                    found.add(item);
                }
            }
            return found.toArray(new JSONObject[0]);
        }
    }
}
