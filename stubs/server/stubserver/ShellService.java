/*
 * Part of the stand-in backend (see StubServer): the main screen's calls, worked from the "shell"
 * key of the data: NFC/QR touchpoint actions (GET /nfc/beacon?actionid=REF, the app's
 * nfcqrHostDomain + "beacon?actionid="), the profile's alerts (GET /shell/alerts?profileId=ID)
 * and a menu icon image (GET /shell/icon.png, base64 PNG in the data).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

final class ShellService {

    private ShellService() {
    }

    static void register(StubServer s) {
        s.route("/nfc/beacon", r -> touchpoint(s, r));
        s.route("/shell/alerts", r -> alerts(s, r));
        s.route("/shell/icon.png", r -> icon(s));
    }

    private static JsonObject shell(StubServer s) {
        return s.data().getAsJsonObject("shell");
    }

    /** {"actions":[{"description","url"}]} of a touchpoint; an unknown id has no actions. */
    private static StubServer.Response touchpoint(StubServer s, StubServer.Request r) {
        String id = r.query.get("actionid");
        JsonObject touchpoints = shell(s).getAsJsonObject("touchpoints");
        JsonArray actions = id != null && touchpoints.has(id) ? touchpoints.getAsJsonArray(id) : new JsonArray();
        JsonObject out = new JsonObject();
        out.add("actions", JsonParser.parseString(s.expand(actions.toString())));
        return StubServer.Response.json(out);
    }

    /** {"alerts":[{"id","title","description","date"}]} for the profile (or the "default" list). */
    private static StubServer.Response alerts(StubServer s, StubServer.Request r) {
        JsonObject all = shell(s).getAsJsonObject("alerts");
        String profileId = r.query.get("profileId");
        JsonElement list = profileId != null && all.has(profileId) ? all.get(profileId) : all.get("default");
        JsonObject out = new JsonObject();
        out.add("alerts", list != null ? list : new JsonArray());
        return StubServer.Response.json(out);
    }

    private static StubServer.Response icon(StubServer s) {
        StubServer.Response resp = new StubServer.Response();
        resp.contentType = "image/png";
        resp.body = Base64.getDecoder().decode(shell(s).get("iconPng").getAsString());
        return resp;
    }
}
