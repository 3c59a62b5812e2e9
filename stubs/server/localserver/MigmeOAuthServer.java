// Replaces the migme OAuth server (oauth.mig.me): the password grant, the authorize page with its
// sign-in form, and the authorization-code exchange. Its token store is read by the other servers.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MigmeOAuthServer extends HttpStub {

    public static final String WEB_CLIENT_ID = "minime_web_client";
    public static final String MOBILE_CLIENT_ID = "minime_mobile_client";
    public static final String REDIRECT_URI = "minime://migme/oauth/callback";
    public static final int TOKEN_SECONDS = 3600;

    public static final class Account {
        public final String userid, username, password;

        Account(String userid, String username, String password) {
            this.userid = userid;
            this.username = username;
            this.password = password;
        }
    }

    private static final class Token {
        String userid, scope;
        Instant expires;
    }

    private static final class Code {
        String userid, clientId, redirectUri, scope;
    }

    private final Map<String, Account> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();

    public synchronized void reset() {
        users.clear();
        tokens.clear();
        codes.clear();
        for (JsonElement e : seed("migme.json").getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "userid"), new Account(str(u, "userid"), str(u, "username"), str(u, "password")));
        }
    }

    public synchronized Account account(String userid) {
        return users.get(userid);
    }

    public synchronized Account accountByName(String username) {
        for (Account a : users.values()) {
            if (a.username.equals(username)) {
                return a;
            }
        }
        return null;
    }

    /** Issues a token to a user directly; a lifetime of 0 or less gives an expired token. */
    public synchronized String issueToken(String userid, String scope, int seconds) {
        if (!users.containsKey(userid)) {
            throw new IllegalArgumentException("unknown migme userid " + userid);
        }
        Token t = new Token();
        t.userid = userid;
        t.scope = scope;
        t.expires = Instant.now().plusSeconds(seconds);
        String token = newToken();
        tokens.put(token, t);
        return token;
    }

    public String issueToken(String userid, String scope) {
        return issueToken(userid, scope, TOKEN_SECONDS);
    }

    /** The userid the token was issued to, or null when it is unknown or expired. */
    public synchronized String userIdFor(String token) {
        Token t = token == null ? null : tokens.get(token);
        return t == null || Instant.now().isAfter(t.expires) ? null : t.userid;
    }

    public synchronized boolean hasScope(String token, String scope) {
        Token t = token == null ? null : tokens.get(token);
        return t != null && t.scope != null && (" " + t.scope + " ").contains(" " + scope + " ");
    }

    @Override
    void serve(Req r) throws IOException {
        if (r.route("POST /oauth/token")) {
            token(r);
        } else if (r.route("GET /oauth/auth")) {
            page(r, null);
        } else if (r.route("POST /oauth/auth")) {
            signIn(r);
        } else {
            r.error(404, "not found");
        }
    }

    private void token(Req r) throws IOException {
        String grant = r.param("grant_type"), client = r.param("client_id"), scope;
        Account a;
        if ("password".equals(grant)) {
            if (!MOBILE_CLIENT_ID.equals(client)) {
                r.json(400, map("error", "invalid_client"));
                return;
            }
            a = accountByName(r.param("username"));
            if (a == null || !a.password.equals(r.field("password"))) {
                r.json(400, map("error", "invalid_grant", "error_description", "wrong user name or password"));
                return;
            }
            scope = r.param("scope") == null ? "profile" : r.param("scope");
        } else if ("authorization_code".equals(grant)) {
            String code = r.param("code");
            Code c = code == null ? null : codes.get(code);
            if (c == null || !c.clientId.equals(client) || !c.redirectUri.equals(r.param("redirect_uri"))) {
                r.json(400, map("error", "invalid_grant", "error_description", "unknown, used or foreign code"));
                return;
            }
            codes.remove(code);
            a = users.get(c.userid);
            scope = c.scope;
        } else {
            r.json(400, map("error", "unsupported_grant_type"));
            return;
        }
        r.json(200, map("access_token", issueToken(a.userid, scope), "userid", a.userid,
                "expires_in", TOKEN_SECONDS, "scope", scope));
    }

    private boolean validAuthRequest(Req r) throws IOException {
        if (WEB_CLIENT_ID.equals(r.param("client_id")) && REDIRECT_URI.equals(r.param("redirect_uri"))
                && "code".equals(r.param("response_type"))) {
            return true;
        }
        r.send(400, "text/html; charset=utf-8",
                "<html><body><p>invalid_request: unknown client, redirect_uri or response_type</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private void page(Req r, String error) throws IOException {
        if (!validAuthRequest(r)) {
            return;
        }
        StringBuilder s = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>Sign in to migme</title></head><body><h3>Sign in to migme</h3>");
        if (error != null) {
            s.append("<p id=\"error\" style=\"color:red\">").append(html(error)).append("</p>");
        }
        s.append("<form method=\"post\" action=\"/oauth/auth\">");
        for (String k : new String[] {"client_id", "redirect_uri", "scope", "response_type"}) {
            s.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(r.param(k))).append("\">");
        }
        s.append("<p><input name=\"username\" placeholder=\"Username\" value=\"").append(html(r.param("username")))
                .append("\"></p><p><input name=\"password\" type=\"password\" placeholder=\"Password\"></p>")
                .append("<p><button type=\"submit\">Sign in</button></p></form></body></html>");
        r.send(200, "text/html; charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void signIn(Req r) throws IOException {
        if (!validAuthRequest(r)) {
            return;
        }
        Account a = accountByName(r.param("username"));
        if (a == null || !a.password.equals(r.param("password"))) {
            page(r, "Incorrect user name or password.");
            return;
        }
        Code c = new Code();
        c.userid = a.userid;
        c.clientId = r.param("client_id");
        c.redirectUri = r.param("redirect_uri");
        c.scope = r.param("scope");
        String code = newToken();
        codes.put(code, c);
        r.ex.getResponseHeaders().set("Location", c.redirectUri + (c.redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        r.send(302, null, null);
    }
}
