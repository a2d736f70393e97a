/*
 * Part of the stand-in hub server (see HubServer): a signed-in user shows or hides themself on the event's attendee
 * list. The PUT body's "is_visible_on_attendee_list" is kept on the store's "user_profiles" entry whose access
 * token signs the request (Authorization: Bearer <token>) for the event of the path; the answer is that profile.
 */
package hub;

import org.json.JSONObject;

final class AttendeeVisibilityRoutes {

    private AttendeeVisibilityRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("PUT", "/api/v3/events/{oid}/user_profile", r -> {
            JSONObject profile = AppStartRoutes.profile(store, r);
            if (profile == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
            }
            synchronized (store) {
                profile.put("is_visible_on_attendee_list", new JSONObject(r.body).getBoolean("is_visible_on_attendee_list"));
            }
            JSONObject shown = new JSONObject(profile.toString());
            shown.remove("access_token");
            return HubServer.Response.json(shown);
        });
    }
}
