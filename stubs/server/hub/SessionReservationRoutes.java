/*
 * Part of the stand-in hub server (see HubServer): reservations of places in limited-capacity sessions. The
 * user is the one whose profile signs the request (AppStartRoutes.profile), by the profile's ident. The store's
 * "session_capacities" hold {oid, capacity, reserved: [idents]}; a session without one has no limit.
 * A reservation ("register") answers "reserved" with the user's schedule item of the session (its oid made of the
 * session's oid and the user's ident), or "full" when the reserved places reach the capacity;
 * "unregister" frees the user's place and answers "released".
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionReservationRoutes {

    private SessionReservationRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("POST", "/api/v3/events/{oid}/sessions/{session}/reservations", request -> {
            JSONObject profile = AppStartRoutes.profile(store, request);
            if (profile == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
            }
            String ident = profile.getString("ident");
            JSONObject reservation = new JSONObject(request.body).getJSONObject("reservation");
            synchronized (store) {
                JSONObject session = store.find("session_capacities", "oid", request.params.get("session"));
                if (session == null) {
                    session = new JSONObject().put("oid", request.params.get("session"));
                    store.add("session_capacities", session);
                }
                JSONArray reserved = session.optJSONArray("reserved");
                if (reserved == null) {
                    session.put("reserved", reserved = new JSONArray());
                }
                int index = -1;
                for (int i = 0; i < reserved.length(); i++) {
                    index = ident.equals(reserved.optString(i)) ? i : index;
                }
                String status;
                if (!"register".equals(reservation.optString("operation"))) {
                    if (index >= 0) {
                        reserved.remove(index);
                    }
                    status = "released";
                } else if (index >= 0 || !session.has("capacity") || reserved.length() < session.getInt("capacity")) {
                    if (index < 0) {
                        reserved.put(ident);
                    }
                    status = "reserved";
                } else {
                    status = "full";
                }
                JSONObject answer = new JSONObject().put("status", status).put("reserved", reserved.length());
                if ("reserved".equals(status)) {
                    answer.put("schedule_item", new JSONObject().put("oid", "si-" + session.getString("oid") + "-" + ident));
                }
                return HubServer.Response.json(answer);
            }
        });
    }
}
