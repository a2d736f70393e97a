/*
 * Part of the stand-in hub server (see HubServer): the comments of a share (a social feed post). Shares are the
 * store's "shares" (each with an "oid"); comments posted are kept in "share_comments" and served back, the newest
 * page first ("links": {"next"} is the page before it, "meta": {"total"} the count). A comment is flagged (or
 * not) through its "flag" link.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class ShareCommentRoutes {

    static final int PAGE_SIZE = 10;

    private ShareCommentRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/api/v3/shares/{oid}/comments", request -> {
            String oid = request.params.get("oid");
            if (store.find("shares", "oid", oid) == null) {
                return notFound(oid);
            }
            List<JSONObject> all = new ArrayList<>();
            JSONArray comments = store.collection("share_comments");
            for (int i = 0; i < comments.length(); i++) {
                if (oid.equals(comments.getJSONObject(i).optString("share_oid"))) {
                    all.add(comments.getJSONObject(i));
                }
            }
            int page = Integer.parseInt(request.query.getOrDefault("page", "1"));
            String base = "http://" + request.header("Host");
            JSONArray data = new JSONArray();
            for (int i = Math.max(0, all.size() - page * PAGE_SIZE); i < all.size() - (page - 1) * PAGE_SIZE; i++) {
                JSONObject comment = new JSONObject(all.get(i).getJSONObject("data").toString());
                comment.getJSONObject("attributes").put("flag_includes_you", all.get(i).optBoolean("flagged"));
                data.put(comment.put("links", flagLink(base, comment.getString("id"))));
            }
            JSONObject answer = new JSONObject().put("data", data).put("meta", new JSONObject().put("total", all.size()));
            if (page * PAGE_SIZE < all.size()) {
                answer.put("links", new JSONObject().put("next", base + request.path + "?page=" + (page + 1)));
            }
            return HubServer.Response.json(answer);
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
            String id = String.valueOf(store.collection("share_comments").length() + 1);
            JSONObject data = new JSONObject().put("id", id).put("type", "share_comments")
                    .put("attributes", new JSONObject().put("body", body).put("created_at", Instant.now().toString()));
            store.add("share_comments", new JSONObject().put("share_oid", oid).put("data", data));
            return HubServer.Response.json(201, new JSONObject().put("data", data)
                    .put("links", flagLink("http://" + request.header("Host"), id)));
        });
        for (String method : new String[]{"POST", "DELETE"}) {
            hub.route(method, "/api/v3/share_comments/{id}/flags", request -> {
                JSONObject comment = null;
                JSONArray comments = store.collection("share_comments");
                for (int i = 0; i < comments.length(); i++) {
                    if (request.params.get("id").equals(comments.getJSONObject(i).getJSONObject("data").optString("id"))) {
                        comment = comments.getJSONObject(i);
                    }
                }
                if (comment == null) {
                    return HubServer.Response.json(404, new JSONObject().put("message", "no comment"));
                }
                comment.put("flagged", "POST".equals(request.method));
                return HubServer.Response.json(new JSONObject().put("flag", new JSONObject().put("includes_you", comment.getBoolean("flagged"))));
            });
        }
    }

    private static JSONObject flagLink(String base, String id) throws Exception {
        return new JSONObject().put("flag", base + "/api/v3/share_comments/" + id + "/flags");
    }

    private static HubServer.Response notFound(String oid) throws Exception {
        return HubServer.Response.json(404, new JSONObject().put("message", "no share " + oid));
    }
}
