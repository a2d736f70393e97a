/*
 * Part of the stand-in hub server (see HubServer): stands in for the event game's server, and the attendee badge.
 * An event's game comes from the store's "games" ({oid, event_oid, name, end_date, achievements: [{oid, title,
 * tip, points, display_time, trigger, count}]}). Players it registers are kept in "game_players", the actions they
 * send in "game_actions" and what they earn in "game_awards": an achievement is awarded once, when the player has
 * sent its trigger count times (default 1). Points and the leaderboard (visible players who have not opted out)
 * are summed from the awards; a player's actions can be cleared (with its awards). Badges are the store's "badges" ({event_oid, ident, name, job_title,
 * organization_name, qrcode_url}).
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class GameRoutes {

    private GameRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        String game = "/api/v3/events/{oid}/game";
        hub.route("GET", game, r -> {
            JSONObject found = store.find("games", "event_oid", r.params.get("oid"));
            if (found == null) {
                return HubServer.Response.json(404, new JSONObject().put("message", "no game"));
            }
            JSONObject info = new JSONObject(found.toString());
            info.remove("achievements");
            return HubServer.Response.json(new JSONObject().put("game", info));
        });
        hub.route("POST", game + "/players", r -> {
            JSONArray players = store.collection("game_players");
            String name = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optString("name");
            JSONObject player = new JSONObject().put("uuid", UUID.randomUUID().toString())
                    .put("access_token", UUID.randomUUID().toString()).put("event_oid", r.params.get("oid"))
                    .put("name", name.isEmpty() ? "Player " + (players.length() + 1) : name)
                    .put("is_visible", true).put("is_opted_out", false);
            store.add("game_players", player);
            return HubServer.Response.json(201, new JSONObject().put("player", withPoints(store, player)));
        });
        hub.route("PUT", game + "/players/{uuid}", r -> {
            JSONObject player = player(store, r);
            if (player == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "unknown player or token"));
            }
            JSONObject settings = new JSONObject(r.body);
            synchronized (store) {
                player.put("is_visible", settings.optBoolean("is_visible", player.getBoolean("is_visible")))
                        .put("is_opted_out", settings.optBoolean("is_opted_out", player.getBoolean("is_opted_out")));
            }
            return HubServer.Response.json(new JSONObject().put("player", withPoints(store, player)));
        });
        hub.route("POST", game + "/players/{uuid}/actions", r -> {
            JSONObject player = player(store, r);
            if (player == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "unknown player or token"));
            }
            if (player.getBoolean("is_opted_out")) {
                return HubServer.Response.json(403, new JSONObject().put("message", "player opted out"));
            }
            String uuid = player.getString("uuid");
            String trigger = new JSONObject(r.body).getJSONObject("trigger").getString("name");
            store.add("game_actions", new JSONObject(r.body).put("player_uuid", uuid).put("trigger_name", trigger));
            JSONArray awarded = new JSONArray();
            JSONObject found = store.find("games", "event_oid", r.params.get("oid"));
            JSONArray achievements = found == null ? new JSONArray() : found.optJSONArray("achievements");
            for (int i = 0; achievements != null && i < achievements.length(); i++) {
                JSONObject achievement = achievements.getJSONObject(i);
                if (trigger.equals(achievement.optString("trigger")) && !awarded(store, uuid, achievement.getString("oid"))
                        && count(store.collection("game_actions"), "player_uuid", uuid, "trigger_name", trigger) >= achievement.optInt("count", 1)) {
                    store.add("game_awards", new JSONObject().put("player_uuid", uuid)
                            .put("achievement_oid", achievement.getString("oid")).put("points", achievement.optInt("points")));
                    JSONObject award = new JSONObject(achievement.toString());
                    award.remove("trigger");
                    award.remove("count");
                    awarded.put(award);
                }
            }
            return HubServer.Response.json(201, new JSONObject().put("player", withPoints(store, player)).put("achievements", awarded));
        });
        hub.route("DELETE", game + "/players/{uuid}/actions", r -> {
            JSONObject player = player(store, r);
            if (player == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "unknown player or token"));
            }
            synchronized (store) {
                for (String name : new String[]{"game_actions", "game_awards"}) {
                    JSONArray items = store.collection(name);
                    for (int i = items.length() - 1; i >= 0; i--) {
                        if (player.getString("uuid").equals(items.getJSONObject(i).optString("player_uuid"))) {
                            items.remove(i);
                        }
                    }
                }
            }
            return HubServer.Response.json(new JSONObject().put("player", withPoints(store, player)));
        });
        hub.route("GET", game + "/leaderboard", r -> {
            List<JSONObject> ranked = new ArrayList<>();
            JSONArray players = store.collection("game_players");
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                if (r.params.get("oid").equals(player.optString("event_oid")) && player.getBoolean("is_visible")
                        && !player.getBoolean("is_opted_out")) {
                    ranked.add(withPoints(store, player));
                }
            }
            ranked.sort((a, b) -> b.optInt("points") - a.optInt("points"));
            JSONArray leaderboard = new JSONArray();
            for (int i = 0; i < ranked.size(); i++) {
                leaderboard.put(new JSONObject().put("rank", i + 1).put("name", ranked.get(i).getString("name"))
                        .put("points", ranked.get(i).getInt("points")));
            }
            return HubServer.Response.json(new JSONObject().put("leaderboard", leaderboard));
        });
        hub.route("GET", "/api/v3/events/{oid}/badges/{ident}", r -> {
            JSONArray badges = store.collection("badges");
            for (int i = 0; i < badges.length(); i++) {
                JSONObject badge = badges.getJSONObject(i);
                if (r.params.get("oid").equals(badge.optString("event_oid")) && r.params.get("ident").equals(badge.optString("ident"))) {
                    JSONObject details = new JSONObject().put("name", badge.opt("name"))
                            .put("job_title", badge.opt("job_title")).put("organization_name", badge.opt("organization_name"));
                    return HubServer.Response.json(new JSONObject().put("badge", new JSONObject().put("details", details)
                            .put("qrcode", new JSONObject().put("url", badge.opt("qrcode_url")))));
                }
            }
            return HubServer.Response.json(404, new JSONObject().put("message", "no badge"));
        });
    }

    /** The path's player, when the request carries its access token. */
    private static JSONObject player(HubStore store, HubServer.Request r) {
        JSONObject player = store.find("game_players", "uuid", r.params.get("uuid"));
        return player != null && player.optString("access_token").equals(r.header("Access-Token")) ? player : null;
    }

    private static boolean awarded(HubStore store, String uuid, String achievementOid) {
        return count(store.collection("game_awards"), "player_uuid", uuid, "achievement_oid", achievementOid) > 0;
    }

    private static int count(JSONArray items, String field, String value, String otherField, String otherValue) {
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            count += value.equals(item.optString(field)) && otherValue.equals(item.optString(otherField)) ? 1 : 0;
        }
        return count;
    }

    /** The player as sent back, with the points summed from its awards. */
    private static JSONObject withPoints(HubStore store, JSONObject player) throws org.json.JSONException {
        int points = 0;
        JSONArray awards = store.collection("game_awards");
        for (int i = 0; i < awards.length(); i++) {
            JSONObject award = awards.optJSONObject(i);
            points += player.getString("uuid").equals(award.optString("player_uuid")) ? award.optInt("points") : 0;
        }
        return new JSONObject(player.toString()).put("points", points);
    }
}
