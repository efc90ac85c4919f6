/*
 * Part of the stand-in backend (see StubServer): sign-in. A plain stand-in for the directory,
 * the CMAUTH / SSO sign-in page and the OAuth provider, working from data().signin:
 * users [{username, password, mail, firstName, lastName, personId, roles[], profiles[]}],
 * universalApp {mainLabel, secondaryLabel, searchLabel, searchByName, orgs[]}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers sign-in calls from the users in data().signin: the XML login and registerGuest services,
 * an HTML sign-in form that redirects back with a token, and an OAuth code grant. The one-use
 * codes and refresh tokens live in the static CODES and REFRESH maps, which all StubServer
 * instances share. Passwords are compared as plain text from the data, and a name matches a user's
 * username or mail field without regard to case.
 */
final class SigninService {

    private SigninService() {
    }

    /** OAuth codes and tokens handed out: value → username. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();

    static void register(StubServer s) {
        s.service("login", r -> login(s, r));
        s.service("registerGuest", r -> registerGuest(s, r));
        s.route("/cmauth/sso/*", r -> ssoPage(s, r));
        s.route("/oauth/authorise", r -> authorise(s, r));
        s.route("/oauth/token", r -> token(s, r));
        s.route("/universal/orgs", r -> StubServer.Response.json(expandAll(s, data(s).getAsJsonObject("universalApp"))));
    }

    private static JsonObject data(StubServer s) {
        return s.data().getAsJsonObject("signin");
    }

    private static JsonObject user(StubServer s, String username) {
        if (username == null) return null;
        for (JsonElement e : data(s).getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (username.equalsIgnoreCase(u.get("username").getAsString())
                    || (u.has("mail") && username.equalsIgnoreCase(u.get("mail").getAsString()))) return u;
        }
        return null;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    /**
     * LDAP `login`: username + password checked against the users. An empty password is
     * accepted only with a CMAUTH token (X-CM-Authorization) for the same user: the role look-up.
     */
    private static StubServer.Response login(StubServer s, StubServer.Request r) throws Exception {
        String username = r.field("username");
        String password = r.field("password");
        JsonObject u = user(s, username);
        boolean ok;
        if (password == null || password.isEmpty()) {
            String jwt = r.headers.get("x-cm-authorization");
            ok = u != null && jwt != null && username.equalsIgnoreCase(claim(jwt, "username"));
            if (jwt == null) return StubServer.status("login", "E", "password is empty");
        } else {
            ok = u != null && password.equals(str(u, "password"));
        }
        if (!ok) return StubServer.status("login", "E", "Not authorised");
        Document doc = DocumentHelper.createDocument();
        Element lr = doc.addElement("loginResponse", StubServer.NS);
        Element attrs = lr.addElement("attrs");
        attr(attrs, "mail", str(u, "mail"));
        attr(attrs, "first_name", str(u, "firstName"));
        attr(attrs, "last_name", str(u, "lastName"));
        attr(attrs, "personId", str(u, "personId"));
        Element roles = lr.addElement("roleNames");
        for (JsonElement role : u.getAsJsonArray("roles")) roles.addElement("roleName").setText(role.getAsString());
        lr.addElement("rolesLoadFailed").setText("false");
        lr.addElement("cmAuthToken").setText(jwt(u));
        return StubServer.Response.xml(doc);
    }

    private static void attr(Element attrs, String name, String value) {
        Element item = attrs.addElement("attributeitem");
        item.addElement("attributeDisplayName").setText(name);
        item.addElement("attributeValue").setText(value);
    }

    /**
     * Guest registration: stores the details on the guest's person (core.people[personId], or a new
     * person) and answers S with its personId, unless the e-mail is missing or belongs to a user.
     */
    private static StubServer.Response registerGuest(StubServer s, StubServer.Request r) throws Exception {
        String email = r.field("email");
        if (email == null || email.isEmpty() || !email.contains("@")) return StubServer.status("registerGuest", "E", "A valid e-mail address is needed");
        if (user(s, email) != null) return StubServer.status("registerGuest", "E", "This e-mail address is already registered");
        JsonObject core = s.data().getAsJsonObject("core");
        JsonObject person;
        String personId = r.field("personId");
        synchronized (core) {
            if (personId == null || !core.getAsJsonObject("people").has(personId)) {
                personId = core.get("nextPersonId").getAsString();
                core.addProperty("nextPersonId", core.get("nextPersonId").getAsInt() + 1);
                person = new JsonObject();
                person.addProperty("personId", personId);
                core.getAsJsonObject("people").add(personId, person);
            }
            person = core.getAsJsonObject("people").getAsJsonObject(personId);
            person.addProperty("email", email);
            person.addProperty("firstName", r.field("firstName"));
            person.addProperty("lastName", r.field("surname"));
            person.addProperty("password", r.field("password"));
            person.addProperty("registeredFor", r.field("profileId"));
        }
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("registerGuestResponse", StubServer.NS);
        Element st = root.addElement("returnStatus");
        st.addElement("type").setText("S");
        st.addElement("desc").setText("Registered");
        root.addElement("personId").setText(personId);
        return StubServer.Response.xml(doc);
    }

    /**
     * The CMAUTH / SSO sign-in page (GET: a form; POST: user + password). A good sign-in redirects
     * to the ?redirect= callback with token=<JWT>; a bad one shows the form again.
     */
    private static StubServer.Response ssoPage(StubServer s, StubServer.Request r) throws Exception {
        String redirect = r.query.getOrDefault("redirect", "");
        if ("POST".equals(r.method)) {
            Map<String, String> form = form(r.body);
            JsonObject u = user(s, form.get("username"));
            if (u != null && str(u, "password").equals(form.get("password"))) {
                String target = form.getOrDefault("redirect", redirect);
                StubServer.Response resp = StubServer.Response.text(302, "text/plain", "");
                resp.headers.put("Location", target + (target.contains("?") ? "&" : "?") + "token=" + jwt(u));
                return resp;
            }
            return page(r.path, form.getOrDefault("redirect", redirect), "Incorrect user name or password");
        }
        return page(r.path, redirect, "");
    }

    private static StubServer.Response page(String path, String redirect, String error) {
        String html = "<html><body><h3>Sign in</h3><p style='color:red'>" + error + "</p>"
                + "<form method='post' action='" + path + "'>"
                + "<input type='hidden' name='redirect' value='" + redirect.replace("'", "&#39;") + "'/>"
                + "<input name='username' placeholder='User name'/><br/>"
                + "<input name='password' type='password' placeholder='Password'/><br/>"
                + "<button type='submit'>Sign in</button></form></body></html>";
        return StubServer.Response.text(200, "text/html; charset=utf-8", html);
    }

    /** An unsigned JWT (header.payload.signature, base64url) for the user, valid one hour. */
    static String jwt(JsonObject u) {
        JsonObject claims = new JsonObject();
        claims.addProperty("username", str(u, "username"));
        claims.addProperty("mail", str(u, "mail"));
        claims.addProperty("cmPersonId", str(u, "personId"));
        claims.addProperty("firstName", str(u, "firstName"));
        claims.addProperty("lastName", str(u, "lastName"));
        claims.addProperty("exp", System.currentTimeMillis() / 1000 + 3600);
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // alg none marks an unsecured JWT, which under the JWT rules has an empty third part. Here
        // the third part is instead the base64url of a fixed word.
        return b.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString("stub".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads one claim from the payload without checking the signature or exp, whereas a JWT
     * processor must reject a token past its exp. A token that cannot be split, decoded or parsed
     * gives null.
     */
    private static String claim(String jwt, String name) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
            return o.has(name) ? o.get(name).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** OAuth authorise: GET a sign-in form; POST checks the user and redirects with ?code&state. */
    private static StubServer.Response authorise(StubServer s, StubServer.Request r) throws Exception {
        Map<String, String> q = "POST".equals(r.method) ? form(r.body) : r.query;
        String redirect = q.getOrDefault("redirect_uri", "");
        String state = q.getOrDefault("state", "");
        if ("POST".equals(r.method)) {
            JsonObject u = user(s, q.get("username"));
            if (u != null && str(u, "password").equals(q.get("password"))) {
                String code = UUID.randomUUID().toString();
                CODES.put(code, str(u, "username"));
                StubServer.Response resp = StubServer.Response.text(302, "text/plain", "");
                resp.headers.put("Location", redirect + "?code=" + code + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
                return resp;
            }
        }
        String html = "<html><body><h3>Authorise</h3><form method='post' action='/oauth/authorise'>"
                + "<input type='hidden' name='redirect_uri' value='" + redirect + "'/>"
                + "<input type='hidden' name='state' value='" + state + "'/>"
                + "<input name='username'/><br/><input name='password' type='password'/><br/>"
                + "<button type='submit'>Allow</button></form></body></html>";
        return StubServer.Response.text(200, "text/html; charset=utf-8", html);
    }

    /**
     * OAuth token: grant_type authorization_code (code used once) or refresh_token. The answer
     * carries the token and the user's attributes, result.profiles and messages.
     */
    private static StubServer.Response token(StubServer s, StubServer.Request r) {
        Map<String, String> f = form(r.body);
        // Only the code or refresh token is checked here. client_id, client_secret and
        // redirect_uri are ignored, unlike the OAuth 2.0 code grant, where the server
        // authenticates the client and matches redirect_uri against the authorisation request.
        // Codes never expire, though remove() still makes each code usable once.
        String username = "refresh_token".equals(f.get("grant_type")) ? REFRESH.get(f.getOrDefault("refresh_token", ""))
                : CODES.remove(f.getOrDefault("code", ""));
        JsonObject u = user(s, username);
        if (u == null) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "invalid_grant");
            StubServer.Response resp = StubServer.Response.json(err);
            resp.status = 400;
            return resp;
        }
        String refresh = UUID.randomUUID().toString();
        REFRESH.put(refresh, str(u, "username"));
        JsonObject out = new JsonObject();
        out.addProperty("access_token", UUID.randomUUID().toString());
        out.addProperty("refresh_token", refresh);
        out.addProperty("expires_in", 3600);
        out.addProperty("token_type", "Bearer");
        out.addProperty("scope", f.getOrDefault("scope", "profile"));
        JsonObject attributes = new JsonObject();
        attributes.addProperty("personId", str(u, "personId"));
        attributes.addProperty("password", str(u, "password"));
        attributes.addProperty("emailAddress", str(u, "mail"));
        attributes.addProperty("firstName", str(u, "firstName"));
        attributes.addProperty("surname", str(u, "lastName"));
        out.add("attributes", attributes);
        JsonObject result = new JsonObject();
        JsonArray profiles = new JsonArray();
        if (u.has("profiles")) {
            for (JsonElement p : u.getAsJsonArray("profiles")) {
                JsonObject po = new JsonObject();
                po.addProperty("profileId", p.getAsString());
                profiles.add(po);
            }
        }
        result.add("profiles", profiles);
        out.add("result", result);
        JsonObject messages = new JsonObject();
        messages.addProperty("authFailureMessage", "Your account has no profile in this app");
        out.add("messages", messages);
        return StubServer.Response.json(out);
    }

    private static JsonObject expandAll(StubServer s, JsonObject o) {
        return JsonParser.parseString(s.expand(o.toString())).getAsJsonObject();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (body == null || body.isEmpty()) return map;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.put(k, v);
        }
        return map;
    }
}
