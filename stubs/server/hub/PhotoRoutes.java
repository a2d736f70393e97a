/*
 * Part of the stand-in hub server (see HubServer): the photo challenge game and what the user shares. The user is
 * the holder of the request's token (bearer, or the "access_token" cookie the app sets for the game's page) in
 * the store's "user_profiles". The game's page (GET /click/{game}, from the store's "click_games": short_name,
 * name, challenges [{code, name, points}]) links each challenge to the app's camera and defines the Client
 * functions the app calls. Photos are uploaded in three steps: reserve (kept in "click_submissions" or "photos"),
 * upload (base64 "file", kept in "uploads"), finish (a challenge photo becomes "submitted"; a shared photo gets an
 * oid and becomes a post of the feed in "shares"). Notes posted are kept in "notes", entity shares become posts in
 * "shares"; each is answered under its kind's key. Notes and photos can be edited. (Check-ins: DetailRoutes.) A
 * post's actor is its poster: the attendee of the user's profile (attendee_oid) in the event's content, else the
 * user's profile (its ident) and account (its name).
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;

final class PhotoRoutes {

    private PhotoRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        hub.route("GET", "/click/{game}", r -> {
            JSONObject game = store.find("click_games", "short_name", r.params.get("game"));
            return game == null ? new HubServer.Response(404, "text/html", "<p>No such game</p>")
                    : new HubServer.Response(200, "text/html", page(store, game, user(store, r)));
        });
        hub.route("GET", "/click/submissions/{key}", r -> {
            JSONObject item = owned(store, "click_submissions", r.params.get("key"), user(store, r));
            return item == null ? error(404, "no such submission") : HubServer.Response.json(new JSONObject().put("status", item.get("status")));
        });
        hub.route("POST", "/click/submissions/reserve", r -> reserve(hub, r, "click_submissions", new JSONObject(r.body), "/click/submissions/finish"));
        hub.route("POST", "/api/v3/events/{event}/photos/reserve", r -> reserve(hub, r, "photos",
                new JSONObject(r.body).getJSONObject("photo").put("event_oid", r.params.get("event")), "/api/v3/events/" + r.params.get("event") + "/photos"));
        hub.route("POST", "/uploads/{key}", r -> {
            JSONObject user = user(store, r);
            JSONObject item = owned(store, "click_submissions", r.params.get("key"), user);
            item = item != null ? item : owned(store, "photos", r.params.get("key"), user);
            JSONObject body = new JSONObject(r.body);
            byte[] file = Base64.getDecoder().decode(body.optString("file"));
            if (item == null || file.length == 0) {
                return error(item == null ? 404 : 422, item == null ? "no such upload" : "no file");
            }
            store.add("uploads", new JSONObject().put("image_key", r.params.get("key")).put("size", file.length)
                    .put("content_type", body.optString("content_type")).put("file", body.getString("file")));
            return HubServer.Response.json(201, new JSONObject().put("image_key", item.put("status", "uploaded").get("image_key")));
        });
        hub.route("POST", "/click/submissions/finish", r -> {
            JSONObject item = uploaded(store, "click_submissions", r);
            return item == null ? error(422, "nothing uploaded") : HubServer.Response.json(new JSONObject().put("submission", item.put("status", "submitted")));
        });
        hub.route("POST", "/api/v3/events/{event}/photos", r -> {
            JSONObject photo = uploaded(store, "photos", r);
            if (photo == null) {
                return error(422, "nothing uploaded");
            }
            stamp(store, "photos", photo.put("status", "shared"));
            store.add("shares", post(store, photo, user(store, r)).put("share_type", "photo"));
            return HubServer.Response.json(201, new JSONObject().put("photo", photo));
        });
        for (String[] kind : new String[][]{{"notes", "note"}, {"shares", "share"}}) {
            hub.route("POST", "/api/v3/events/{event}/" + kind[0], r -> {
                JSONObject user = user(store, r);
                if (user == null) {
                    return error(401, "not signed in");
                }
                JSONObject item = stamp(store, kind[0], new JSONObject(r.body).getJSONObject(kind[1]))
                        .put("event_oid", r.params.get("event")).put("user_oid", user.get("user_oid")).put("share_type", kind[1]);
                store.add(kind[0], "shares".equals(kind[0]) ? post(store, item, user) : item);
                return HubServer.Response.json(201, new JSONObject().put(kind[1], item));
            });
        }
        for (String[] kind : new String[][]{{"notes", "note"}, {"photos", "photo"}}) {
            hub.route("PUT", "/api/v3/events/{event}/" + kind[0] + "/{oid}", r -> {
                JSONObject item = store.find(kind[0], "oid", r.params.get("oid"));
                JSONObject user = user(store, r);
                if (item == null || user == null || !item.optString("user_oid").equals(user.optString("user_oid"))) {
                    return error(404, "no such " + kind[1]);
                }
                return HubServer.Response.json(new JSONObject().put(kind[1], item.put("message",
                        new JSONObject(r.body).getJSONObject(kind[1]).opt("message"))));
            });
        }
    }

    private static HubServer.Response reserve(HubServer hub, HubServer.Request r, String collection, JSONObject item,
                                              String finishPath) throws Exception {
        JSONObject user = user(hub.store(), r);
        if (user == null) {
            return error(401, "not signed in");
        }
        String key = collection + "-" + (hub.store().collection(collection).length() + 1);
        hub.store().add(collection, item.put("image_key", key).put("user_oid", user.get("user_oid")).put("status", "reserved"));
        JSONObject params = new JSONObject().put("image_key", key);
        return HubServer.Response.json(201, new JSONObject()
                .put("_upload_form", new JSONObject().put("url", hub.baseUrl() + "/uploads/" + key).put("params", params))
                .put("_finish_form", new JSONObject().put("url", hub.baseUrl() + finishPath).put("params", params)));
    }

    private static JSONObject uploaded(HubStore store, String collection, HubServer.Request r) throws Exception {
        JSONObject item = owned(store, collection, new JSONObject(r.body).optString("image_key"), user(store, r));
        return item != null && "uploaded".equals(item.optString("status")) ? item : null;
    }

    /** The item as a post of the activity feed (FeedRoutes), by the user of the profile. */
    private static JSONObject post(HubStore store, JSONObject item, JSONObject profile) throws Exception {
        JSONObject post = new JSONObject(item.toString()).put("published", item.get("created_at"))
                .putOpt("content", item.opt("message")).put("actor", poster(store, profile))
                .put("likes", new JSONArray()).put("flags", new JSONArray());
        return item.has("entity_record_oid") ? post.put("target", new JSONObject()
                .put("object_type", item.get("entity_table_name")).put("oid", item.get("entity_record_oid"))) : post;
    }

    /** The profile's user as a poster: {ident, display_name} of its attendee in the event, else of its profile and account. */
    static JSONObject poster(HubStore store, JSONObject profile) throws Exception {
        JSONObject attendee = ContactRoutes.attendee(store, profile.optString("event_oid"), profile.optString("attendee_oid"));
        JSONObject person = attendee != null ? attendee : store.find("accounts", "oid", profile.optString("user_oid"));
        String name = person == null ? "" : (person.optString("first_name") + " " + person.optString("last_name")).trim();
        return new JSONObject().put("ident", attendee != null ? attendee.optString("ident") : profile.optString("ident"))
                .put("display_name", name);
    }

    /** The item with this image key, if the user's. */
    private static JSONObject owned(HubStore store, String collection, String key, JSONObject user) {
        JSONObject item = store.find(collection, "image_key", key);
        return item != null && user != null && item.optString("user_oid").equals(user.optString("user_oid")) ? item : null;
    }

    /** Gives the item the collection's next oid and the time now. */
    private static JSONObject stamp(HubStore store, String collection, JSONObject item) throws Exception {
        int count = 1;
        for (int i = 0; i < store.collection(collection).length(); i++) {
            count += store.collection(collection).getJSONObject(i).has("oid") ? 1 : 0;
        }
        return item.put("oid", collection + "-" + count).put("created_at",
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").format(OffsetDateTime.now(ZoneOffset.UTC)));
    }

    private static JSONObject user(HubStore store, HubServer.Request r) {
        String token = r.header("Authorization") != null ? r.header("Authorization").replaceFirst("^Bearer ", "") : null;
        for (String cookie : r.header("Cookie") == null || token != null ? new String[0] : r.header("Cookie").split(";\\s*")) {
            token = cookie.startsWith("access_token=") ? cookie.substring(13) : token;
        }
        return token == null ? null : store.find("user_profiles", "access_token", token);
    }

    private static HubServer.Response error(int status, String message) throws Exception {
        return HubServer.Response.json(status, new JSONObject().put("message", message));
    }

    private static String page(HubStore store, JSONObject game, JSONObject user) throws Exception {
        StringBuilder list = new StringBuilder();
        JSONArray challenges = game.getJSONArray("challenges");
        for (int i = 0; i < challenges.length(); i++) {
            JSONObject c = challenges.getJSONObject(i);
            JSONObject done = null;
            JSONArray all = store.collection("click_submissions");
            for (int j = 0; j < all.length() && user != null; j++) {
                JSONObject s = all.getJSONObject(j);
                done = c.getString("code").equals(s.optString("challenge_code")) && "submitted".equals(s.optString("status"))
                        && user.optString("user_oid").equals(s.optString("user_oid")) ? s : done;
            }
            String link = "nx://camera/click/submit-challenge?challenge_name=" + enc(c.getString("name")) + "&challenge_code="
                    + enc(c.getString("code")) + "&challenge_points=" + c.getInt("points") + "&game_short_name=" + enc(game.getString("short_name"));
            list.append("<li id=\"c-").append(c.getString("code")).append("\"><a href=\"").append(link).append("\">")
                    .append(c.getString("name")).append("</a> +").append(c.getInt("points")).append(" <span class=\"status\">")
                    .append(done == null ? "" : "Submitted").append("</span></li>");
        }
        return "<!DOCTYPE html><html><head><title>" + game.getString("name") + "</title></head><body><h1>" + game.getString("name")
                + "</h1>" + (user == null ? "<p>Log in to play.</p>" : "<ul>" + list + "</ul>") + "<a href=\"nx://close/browser\">Close</a>"
                + "<script>var Client = {set: function (code, text) { var e = document.querySelector('#c-' + code + ' .status');"
                + " if (e) e.textContent = text; },"
                + " submissionPending: function (code) { Client.set(code, 'Sending...'); },"
                + " submissionFailed: function (code) { Client.set(code, 'Not sent, try again'); },"
                + " submissionSent: function (key, code) { Client.set(code, 'Uploading...'); (function poll() {"
                + " fetch('/click/submissions/' + encodeURIComponent(key), {headers: {Authorization: 'Bearer ' + AndroidBridge.getAccessToken()}})"
                + ".then(function (r) { return r.json(); }).then(function (s) { if (s.status == 'submitted') Client.set(code, 'Submitted');"
                + " else setTimeout(poll, 1000); }); })(); }};</script></body></html>";
    }

    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }
}
