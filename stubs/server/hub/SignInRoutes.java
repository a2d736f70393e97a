/*
 * Part of the stand-in hub server (see HubServer): the sign-in service, which can't be had. Plain pages to log in
 * (/oauth/authorize), sign up (/users/sign_up) and confirm an account's e-mail (/users/confirmation), and the
 * token endpoint (/oauth/token). Accounts are kept in "accounts", mails in "mails" (the confirmation link
 * nx://confirmAccount?confirmation_token=&event_oid=&data_center=), one-time codes in "auth_codes". A signed-in page
 * hands the app its tokens through the app's bridge (AndroidBridge.loginComplete, or
 * NativeActions.finalizeAuthentication with the code), then goes to the app's redirect_uri with the code; without a
 * bridge the app trades the code at the token endpoint. Tokens are JWTs (HS256, a secret made per server) whose
 * claims come from the account (its oid as "sub", its "ident": the hub's name of the user, as attendees carry it);
 * each event token is added to "user_profiles" with the account's oid and ident, which authorizes the app's calls.
 * The user's contacts in an event: "contacts" items with its event_oid and owner_oid.
 */
package hub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SignInRoutes {

    private SignInRoutes() {
    }

    static void register(HubServer hub) {
        HubStore store = hub.store();
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        hub.route("GET", "/oauth/authorize", r -> html(200, logInPage(r.query, null)));
        hub.route("POST", "/oauth/authorize", r -> {
            Map<String, String> form = r.form();
            JSONObject account = store.find("accounts", "email", form.getOrDefault("email", ""));
            if (account == null || !account.getString("password").equals(form.get("password"))) {
                return html(200, logInPage(form, "Wrong e-mail address or password."));
            }
            if (!account.getBoolean("confirmed")) {
                return html(200, logInPage(form, "Confirm your e-mail address first: follow the link we sent you."));
            }
            return html(200, signedInPage(store, secret, account, form));
        });
        hub.route("GET", "/users/sign_up", r -> html(200, signUpPage(r.query, null)));
        hub.route("POST", "/users/sign_up", r -> {
            Map<String, String> form = r.form();
            if (store.find("accounts", "email", form.getOrDefault("email", "")) != null) {
                return html(200, signUpPage(form, "This e-mail address has an account: log in."));
            }
            JSONObject account = new JSONObject().put("oid", "user-" + UUID.randomUUID()).put("confirmed", false)
                    .put("confirmation_token", UUID.randomUUID().toString()).put("ident", UUID.randomUUID().toString());
            for (String key : new String[]{"email", "password", "first_name", "last_name", "photo"}) {
                account.put(key, form.getOrDefault(key, ""));
            }
            store.add("accounts", account);
            String eventOid = form.getOrDefault("event_oid", "");
            JSONObject event = store.find("events", "oid", eventOid);
            store.add("mails", new JSONObject().put("to", account.getString("email")).put("link",
                    "nx://confirmAccount?confirmation_token=" + account.getString("confirmation_token") + "&event_oid="
                            + eventOid + "&data_center=" + (event == null ? "us" : event.optString("data_center", "us"))));
            String next = form.get("redirect_uri") + "?auth_method=pelnenix&code=" + code(store, account, eventOid);
            return html(200, "<!DOCTYPE html><html><head><title>Check your e-mail</title></head><body><p>We sent a link to "
                    + esc(account.getString("email")) + ".</p><script>location.href = " + JSONObject.quote(next)
                    + ";</script></body></html>");
        });
        hub.route("GET", "/users/confirmation", r -> {
            JSONObject account = store.find("accounts", "confirmation_token", r.query.getOrDefault("confirmation_token", ""));
            if (account == null) {
                return html(404, "<!DOCTYPE html><html><body><p>This link is no longer valid.</p></body></html>");
            }
            account.put("confirmed", true).remove("confirmation_token");
            return html(200, signedInPage(store, secret, account, r.query));
        });
        hub.route("POST", "/oauth/token", r -> {
            JSONObject body = new JSONObject(r.body);
            JSONObject code = store.find("auth_codes", "code", body.optString("code"));
            JSONObject account = code == null ? null : store.find("accounts", "oid", code.getString("account_oid"));
            // The code exchange checks only the code, whether it was used, whether the account is
            // confirmed and the grant type. An OAuth 2.0 authorization server also identifies the
            // client and, when a redirect_uri was sent to the authorize page, requires the same
            // one here. This stub compares neither the client_id nor the redirect_uri.
            if (code == null || code.getBoolean("used") || !account.getBoolean("confirmed")
                    || !"authorization_code".equals(body.optString("grant_type"))) {
                return HubServer.Response.json(400, new JSONObject().put("error", "invalid_grant"));
            }
            code.put("used", true);
            return HubServer.Response.json(tokens(store, secret, account, body.optString("event_oid", code.getString("event_oid"))));
        });
        hub.route("GET", "/api/v3/events/{oid}/contacts", r -> {
            JSONObject profile = AppStartRoutes.profile(store, r);
            if (profile == null) {
                return HubServer.Response.json(401, new JSONObject().put("message", "not signed in"));
            }
            JSONArray all = store.collection("contacts");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject contact = all.getJSONObject(i);
                if (r.params.get("oid").equals(contact.optString("event_oid"))
                        && profile.optString("user_oid").equals(contact.optString("owner_oid"))) {
                    mine.put(contact);
                }
            }
            return HubServer.Response.json(new JSONObject().put("contacts", mine));
        });
    }

    private static String logInPage(Map<String, String> params, String error) {
        return page("Log in", error, "/oauth/authorize", params, field("email", "email") + field("password", "password"));
    }

    private static String signUpPage(Map<String, String> params, String error) {
        return page("Sign up", error, "/users/sign_up", params, field("text", "first_name") + field("text", "last_name")
                + field("email", "email") + field("password", "password") + field("file", "photo"));
    }

    /** A form posting its fields and the app's client_id, redirect_uri, event_oid and auth_method (its choice). */
    private static String page(String title, String error, String action, Map<String, String> params, String fields) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[]{"client_id", "redirect_uri", "event_oid"}) {
            hidden.append(input("hidden", key, params.getOrDefault(key, "")));
        }
        hidden.append(input("hidden", "auth_method", params.getOrDefault("auth_method", params.getOrDefault("choice", "pelnenix"))));
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + action + "\">" + hidden + fields + "<button type=\"submit\">" + title
                + "</button></form><script>if (window.AndroidBridge) AndroidBridge.setPageTitle(document.title);</script></body></html>";
    }

    private static String field(String type, String name) {
        return "<label>" + name.replace('_', ' ') + input(type, name, "") + "</label>";
    }

    private static String input(String type, String name, String value) {
        return "<input type=\"" + type + "\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    /** Hands the app its tokens through its bridge, then goes back to the app with a code. */
    private static String signedInPage(HubStore store, byte[] secret, JSONObject account, Map<String, String> params) throws Exception {
        String eventOid = params.getOrDefault("event_oid", "");
        String code = code(store, account, eventOid);
        String next = params.getOrDefault("redirect_uri", "nx://auth") + "?code=" + code + "&event_oid=" + eventOid
                + "&auth_method=" + params.getOrDefault("auth_method", "pelnenix");
        return "<!DOCTYPE html><html><head><title>Signed in</title></head><body><p>Signed in as " + esc(account.getString("email"))
                + ".</p><script>\nif (window.AndroidBridge) AndroidBridge.setPageTitle(document.title);\nvar tokens = " + tokens(store, secret, account, eventOid) + ";\nvar next = " + JSONObject.quote(next)
                + ";\nfunction done() { location.href = next; }\n"
                + "if (window.AndroidBridge) { AndroidBridge.loginComplete(JSON.stringify(tokens)); done(); }\n"
                + "else if (window.NativeActions) { NativeActions.finalizeAuthentication(" + JSONObject.quote(code) + ", \"done\"); }\n"
                + "else { done(); }\n</script></body></html>";
    }

    private static String code(HubStore store, JSONObject account, String eventOid) throws Exception {
        String code = UUID.randomUUID().toString();
        store.add("auth_codes", new JSONObject().put("code", code).put("account_oid", account.getString("oid"))
                .put("event_oid", eventOid).put("used", false));
        return code;
    }

    /** A signed JWT with the account's claims, kept as the account's profile in the event. */
    private static JSONObject tokens(HubStore store, byte[] secret, JSONObject account, String eventOid) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("sub", account.getString("oid")).put("email", account.getString("email"))
                .put("given_name", account.optString("first_name")).put("family_name", account.optString("last_name"))
                .put("event_oid", eventOid).put("iat", now).put("exp", now + 3600).put("jti", UUID.randomUUID().toString())
                .putOpt("ident", account.opt("ident"));
        String unsigned = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        String jwt = unsigned + "." + b64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        if (!eventOid.isEmpty()) {
            store.add("user_profiles", new JSONObject().put("event_oid", eventOid).put("access_token", jwt)
                    .put("user_oid", account.getString("oid")).putOpt("ident", account.opt("ident")));
        }
        return new JSONObject().put("access_token", jwt).put("refresh_token", UUID.randomUUID().toString())
                .put("token_type", "Bearer").put("expires_in", 3600);
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static HubServer.Response html(int status, String body) {
        return new HubServer.Response(status, "text/html", body);
    }
}
