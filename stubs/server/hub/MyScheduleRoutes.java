/*
 * Part of the stand-in hub server (see HubServer): the user's own schedule items (appointments) and messaging
 * channels. Schedule items the app creates, changes or deletes are kept in "schedule_items" (with event_oid, the
 * invitees' idents and the Authorization they came with as "user"); a channel is found in "channels" by its event
 * and set of user oids, or opened ({name, event_oid, users: [{oid}], blocked_by: []}).
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.TreeSet;

final class MyScheduleRoutes {

    private MyScheduleRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("POST", "/api/v3/events/{event}/schedule_items", request -> {
            JSONObject body = new JSONObject(request.body);
            JSONObject item = body.getJSONObject("schedule_item").put("event_oid", request.params.get("event"))
                    .put("invitees", body.optJSONArray("invitees")).put("user", String.valueOf(request.header("Authorization")));
            synchronized (store) {
                item.put("oid", "si-user-" + (store.collection("schedule_items").length() + 1));
                store.add("schedule_items", item);
            }
            return HubServer.Response.json(201, new JSONObject().put("schedule_item", item));
        });
        hub.route("PUT", "/api/v3/events/{event}/schedule_items/{oid}", request -> {
            JSONObject item = store.find("schedule_items", "oid", request.params.get("oid"));
            if (item == null) {
                return HubServer.Response.json(404, new JSONObject().put("message", "no schedule item"));
            }
            JSONObject body = new JSONObject(request.body);
            JSONObject changed = body.getJSONObject("schedule_item");
            for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                item.put(key, changed.get(key));
            }
            item.put("oid", request.params.get("oid")).put("invitees", body.optJSONArray("invitees"));
            return HubServer.Response.json(new JSONObject().put("schedule_item", item));
        });
        hub.route("DELETE", "/api/v3/events/{event}/schedule_items/{oid}", request -> {
            synchronized (store) {
                JSONArray items = store.collection("schedule_items");
                for (int i = 0; i < items.length(); i++) {
                    if (request.params.get("oid").equals(items.getJSONObject(i).optString("oid"))) {
                        items.remove(i);
                        return HubServer.Response.json(new JSONObject());
                    }
                }
            }
            return HubServer.Response.json(404, new JSONObject().put("message", "no schedule item"));
        });
        hub.route("POST", "/api/v3/events/{event}/channels", request -> {
            JSONArray wanted = new JSONObject(request.body).getJSONObject("channel").getJSONArray("users");
            TreeSet<String> users = new TreeSet<>();
            for (int i = 0; i < wanted.length(); i++) {
                users.add(wanted.getString(i));
            }
            synchronized (store) {
                JSONArray channels = store.collection("channels");
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject channel = channels.getJSONObject(i);
                    TreeSet<String> members = new TreeSet<>();
                    for (int j = 0; j < channel.getJSONArray("users").length(); j++) {
                        members.add(channel.getJSONArray("users").getJSONObject(j).getString("oid"));
                    }
                    if (request.params.get("event").equals(channel.optString("event_oid")) && members.equals(users)) {
                        return HubServer.Response.json(new JSONObject().put("channel", channel));
                    }
                }
                JSONObject channel = new JSONObject().put("name", "channel-" + (channels.length() + 1))
                        .put("event_oid", request.params.get("event")).put("blocked_by", new JSONArray());
                for (String user : users) {
                    channel.append("users", new JSONObject().put("oid", user));
                }
                store.add("channels", channel);
                return HubServer.Response.json(201, new JSONObject().put("channel", channel));
            }
        });
    }
}
