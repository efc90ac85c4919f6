/*
 * Part of the stand-in backend (see StubServer): the organisation's profile groups, user setup
 * (anonymous and named), each profile's startup data and the insight hits, from data.json "core".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class CoreService {

    private CoreService() {
    }

    static void register(StubServer server) {
        JsonObject core = server.data().getAsJsonObject("core");
        server.service("getProfileGroups", request -> {
            JsonObject org = core.getAsJsonObject("orgs").getAsJsonObject(String.valueOf(request.field("orgCode")));
            if (org == null) {
                return StubServer.status("getProfileGroups", "E", "Unknown organisation");
            }
            Document doc = StubServer.answer("getProfileGroups");
            for (Map.Entry<String, JsonElement> e : org.entrySet()) {
                StubServer.toXml(doc.getRootElement(), e.getKey(), JsonParser.parseString(server.expand(e.getValue().toString())));
            }
            return StubServer.Response.xml(doc);
        });
        server.service("setupAnonUser", request -> {
            if (profile(core, request.field("profileId")) == null) {
                return StubServer.status("setupAnonUser", "E", "Unknown profile");
            }
            JsonObject person = newPerson(core);
            person.addProperty("email", "anon_" + person.get("personId").getAsString() + "@anonymous.campusm");
            person.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
            person.addProperty("profileId", request.field("profileId"));
            return personAnswer("setupAnonUser", person);
        });
        server.service("setup", request -> {
            if (profile(core, request.field("profileId")) == null) {
                return StubServer.status("setup", "E", "Unknown profile");
            }
            String email = request.field("email");
            JsonObject person = null;
            for (Map.Entry<String, JsonElement> e : core.getAsJsonObject("people").entrySet()) {
                if (email != null && email.equalsIgnoreCase(e.getValue().getAsJsonObject().get("email").getAsString())) {
                    person = e.getValue().getAsJsonObject();
                }
            }
            if (person == null) {
                person = newPerson(core);
                person.addProperty("email", email);
            }
            person.addProperty("firstName", request.field("firstName"));
            person.addProperty("lastName", request.field("lastName"));
            person.addProperty("password", request.field("password"));
            person.addProperty("profileId", request.field("profileId"));
            StubServer.Response answer = personAnswer("setup", person);
            Document doc = DocumentHelper.parseText(new String(answer.body, StandardCharsets.UTF_8));
            addStartup(server, core, request.field("profileId"), doc.getRootElement());
            return StubServer.Response.xml(doc);
        });
        server.service("startup", request -> {
            String profileId = request.field("profileId");
            if (profile(core, profileId) == null) {
                return StubServer.status("startup", "E", "Unknown profile");
            }
            if (!core.getAsJsonObject("people").has(String.valueOf(request.field("personId")))) {
                return StubServer.status("startup", "E", "Not authorised");
            }
            Document doc = StubServer.answer("startup");
            addStartup(server, core, profileId, doc.getRootElement());
            return StubServer.Response.xml(doc);
        });
        server.route("/home/*", request -> {
            String profileId = request.path.substring("/home/".length()).replace(".html", "");
            JsonObject data = core.getAsJsonObject("startupData").getAsJsonObject(profileId);
            String name = data == null ? "" : data.get("appName").getAsString();
            return StubServer.Response.text(data == null ? 404 : 200, "text/html; charset=utf-8",
                    "<html><body><h1>" + name + "</h1><p>" + profileId + "</p></body></html>");
        });
        server.service("insightHits", request -> {
            JsonArray hits = core.has("insightHits") ? core.getAsJsonArray("insightHits") : new JsonArray();
            for (Object hit : request.xml().elements("hit")) {
                JsonObject stored = new JsonObject();
                for (Object field : ((Element) hit).elements()) {
                    stored.addProperty(((Element) field).getName(), ((Element) field).getText());
                }
                hits.add(stored);
            }
            core.add("insightHits", hits);
            return StubServer.status("insightHits", "S", "stored");
        });
    }

    /** The profile's startup data and its language pack. */
    private static void addStartup(StubServer server, JsonObject core, String profileId, Element root) {
        JsonObject data = core.getAsJsonObject("startupData").getAsJsonObject(profileId);
        StubServer.toXml(root, "startupData", JsonParser.parseString(server.expand(data.toString())));
        if (data.has("validValues")) {
            StubServer.toXml(root, "validValues", data.get("validValues"));
        }
        if (data.has("menu")) {
            StubServer.toXml(root, "menu", data.get("menu"));
        }
        JsonElement languageId = data.get("languageId");
        JsonObject packs = core.getAsJsonObject("languagePacks");
        if (languageId != null && packs.has(languageId.getAsString())) {
            JsonArray texts = new JsonArray();
            for (Map.Entry<String, JsonElement> e : packs.getAsJsonObject(languageId.getAsString()).entrySet()) {
                JsonObject text = new JsonObject();
                text.addProperty("key", e.getKey());
                text.add("value", e.getValue());
                texts.add(text);
            }
            StubServer.toXml(root, "languagePack", texts);
        }
    }

    private static JsonObject profile(JsonObject core, String profileId) {
        return profileId == null ? null : core.getAsJsonObject("startupData").getAsJsonObject(profileId);
    }

    private static synchronized JsonObject newPerson(JsonObject core) {
        int id = core.get("nextPersonId").getAsInt();
        core.addProperty("nextPersonId", id + 1);
        JsonObject person = new JsonObject();
        person.addProperty("personId", String.valueOf(id));
        core.getAsJsonObject("people").add(String.valueOf(id), person);
        return person;
    }

    private static StubServer.Response personAnswer(String operation, JsonObject person) {
        Document doc = StubServer.answer(operation);
        Element root = doc.getRootElement();
        root.addElement("personId").setText(person.get("personId").getAsString());
        root.addElement("email").setText(person.get("email").getAsString());
        if (person.has("password") && !person.get("password").isJsonNull()) {
            root.addElement("password").setText(person.get("password").getAsString());
        }
        return StubServer.Response.xml(doc);
    }
}
