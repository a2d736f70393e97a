/*
 * Part of the stand-in hub server (see HubServer): the comments of a share (a social feed post). Shares are the
 * store's "shares" (each with an "oid"); comments posted are kept in "share_comments" and served back.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

final class ShareCommentRoutes {

    private ShareCommentRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/api/v3/shares/{oid}/comments", request -> {
            String oid = request.params.get("oid");
            if (store.find("shares", "oid", oid) == null) {
                return notFound(oid);
            }
            JSONArray data = new JSONArray();
            JSONArray comments = store.collection("share_comments");
            for (int i = 0; i < comments.length(); i++) {
                if (oid.equals(comments.getJSONObject(i).optString("share_oid"))) {
                    data.put(comments.getJSONObject(i).getJSONObject("data"));
                }
            }
            return HubServer.Response.json(new JSONObject().put("data", data));
        });
        hub.route("POST", "/api/v3/shares/{oid}/comments", request -> {
            String oid = request.params.get("oid");
            if (store.find("shares", "oid", oid) == null) {
                return notFound(oid);
            }
            JSONObject sent = new JSONObject(request.body).optJSONObject("data");
            JSONObject attributes = sent == null ? null : sent.optJSONObject("attributes");
            String body = attributes == null ? "" : attributes.optString("body").trim();
            if (body.isEmpty()) {
                return HubServer.Response.json(422, new JSONObject().put("message", "body can't be blank"));
            }
            JSONObject data = new JSONObject().put("id", String.valueOf(store.collection("share_comments").length() + 1))
                    .put("type", "share_comments").put("attributes", new JSONObject().put("body", body));
            store.add("share_comments", new JSONObject().put("share_oid", oid).put("data", data));
            return HubServer.Response.json(201, new JSONObject().put("data", data));
        });
    }

    private static HubServer.Response notFound(String oid) throws Exception {
        return HubServer.Response.json(404, new JSONObject().put("message", "no share " + oid));
    }
}
