/*
 * Part of the stand-in hub server (see HubServer): the event's activity feed. Posts are the store's "shares"
 * ({oid, event_oid, published, actor, content, image, thumb_low_res, target, likes: [user oids], flags: [user
 * oids]}), newest first, a page at a time ("next" links the following page). A user's feed
 * (.../feeds/users/{user}/all) tells whether that user likes or flagged each post and gives the URLs that like,
 * unlike, flag and unflag it for the user, and its comments' URL under the user (ShareCommentRoutes); what is
 * posted there is kept in the share.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class FeedRoutes {

    static final int PAGE_SIZE = 10;

    private FeedRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/api/v3/events/{event}/feeds/users/{user}/all", r -> page(store, r, r.params.get("user")));
        hub.route("GET", "/api/v3/events/{event}/feeds/common/all", r -> page(store, r, null));
        for (String method : new String[]{"POST", "DELETE"}) {
            hub.route(method, "/api/v3/events/{event}/feeds/users/{user}/shares/{oid}/likes", r -> mark(store, r, "likes"));
            hub.route(method, "/api/v3/events/{event}/feeds/users/{user}/shares/{oid}/flags", r -> mark(store, r, "flags"));
        }
    }

    private static HubServer.Response page(HubStore store, HubServer.Request r, String user) throws Exception {
        List<JSONObject> shares = new ArrayList<>();
        JSONArray all = store.collection("shares");
        for (int i = 0; i < all.length(); i++) {
            if (r.params.get("event").equals(all.getJSONObject(i).optString("event_oid"))) {
                shares.add(all.getJSONObject(i));
            }
        }
        shares.sort((a, b) -> b.optString("published").compareTo(a.optString("published")));
        int page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        String base = "http://" + r.header("Host");
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(shares.size(), page * PAGE_SIZE); i++) {
            items.put(item(store, shares.get(i), base, r.params.get("event"), user));
        }
        JSONObject answer = new JSONObject().put("items", items);
        if (page * PAGE_SIZE < shares.size()) {
            answer.put("next", base + r.path + "?page=" + (page + 1));
        }
        return HubServer.Response.json(answer);
    }

    private static JSONObject item(HubStore store, JSONObject share, String base, String event, String user) throws Exception {
        String oid = share.getString("oid");
        String userUrl = base + "/api/v3/events/" + event + "/feeds/users/" + user + "/shares/" + oid;
        int comments = 0;
        JSONArray all = store.collection("share_comments");
        for (int i = 0; i < all.length(); i++) {
            comments += oid.equals(all.getJSONObject(i).optString("share_oid")) ? 1 : 0;
        }
        JSONObject object = new JSONObject().put("oid", oid).putOpt("content", share.opt("content"))
                .putOpt("image", share.opt("image")).putOpt("thumb_low_res", share.opt("thumb_low_res"))
                .put("comments", new JSONObject().put("total_items", comments)
                        .put("url", (user == null ? base + "/api/v3/shares/" + oid : userUrl) + "/comments"))
                .put("likes", state(share, "likes", user, user == null ? null : userUrl + "/likes"))
                .put("flag", state(share, "flags", user, user == null ? null : userUrl + "/flags"));
        return new JSONObject().put("oid", oid).putOpt("published", share.opt("published")).putOpt("actor", share.opt("actor"))
                .put("object", object).putOpt("target", share.opt("target"));
    }

    static JSONObject state(JSONObject share, String list, String user, String url) throws Exception {
        JSONArray users = share.optJSONArray(list);
        boolean includesYou = false;
        for (int i = 0; users != null && i < users.length(); i++) {
            includesYou |= users.getString(i).equals(user);
        }
        return new JSONObject().put("total_items", users == null ? 0 : users.length()).put("includes_you", includesYou)
                .putOpt("url", url);
    }

    /** The user likes (or flags) the share on POST, and no longer on DELETE. */
    private static HubServer.Response mark(HubStore store, HubServer.Request r, String list) throws Exception {
        JSONObject share = store.find("shares", "oid", r.params.get("oid"));
        if (share == null) {
            return HubServer.Response.json(404, new JSONObject().put("message", "no share " + r.params.get("oid")));
        }
        return mark(store, r, share, list);
    }

    /** The user of the path marks the item (a share, a comment) on POST, and no longer on DELETE. */
    static HubServer.Response mark(HubStore store, HubServer.Request r, JSONObject share, String list) throws Exception {
        String user = r.params.get("user");
        synchronized (store) {
            JSONArray users = share.optJSONArray(list) != null ? share.getJSONArray(list) : new JSONArray();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                if (!users.getString(i).equals(user)) {
                    kept.put(users.getString(i));
                }
            }
            if ("POST".equals(r.method)) {
                kept.put(user);
            }
            share.put(list, kept);
        }
        String url = "http://" + r.header("Host") + r.path;
        return HubServer.Response.json(new JSONObject().put("likes".equals(list) ? "likes" : "flag", state(share, list, user, url)));
    }
}
