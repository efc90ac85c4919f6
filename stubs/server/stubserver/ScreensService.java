/*
 * Part of the stand-in backend (see StubServer): the screens area's calls, answered from the
 * "screens" object of the data file: feedback, terms page, calendar views and events per user,
 * map live notes, product configs and profile updates.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.dom4j.Document;
import org.dom4j.Element;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class ScreensService {

    private ScreensService() {
    }

    static void register(StubServer s) {
        s.service("feedback", r -> {
            Element req = r.xml();
            String comment = req.elementText("comment");
            if (comment == null || comment.trim().isEmpty()) return StubServer.fault("The comment is empty");
            JsonArray stored = data(s).getAsJsonArray("feedbackReceived");
            JsonObject f = new JsonObject();
            f.addProperty("type", req.elementText("feedbackType"));
            f.addProperty("comment", comment);
            f.addProperty("personId", req.elementText("personId"));
            synchronized (stored) {
                stored.add(f);
            }
            return StubServer.status("feedback", "S", "Thank you");
        });
        s.route("/terms.html", r -> StubServer.Response.text(200, "text/html; charset=utf-8",
                data(s).get("termsPage").getAsString()));
        s.service("calendarViews", r -> {
            Element req = r.xml();
            JsonObject user = user(s, req.elementText("username"));
            if (user == null) return StubServer.status("calendarViews", "E", "Not authorised");
            boolean tokenOk = req.elementText("accessToken") != null && req.elementText("accessToken").equals(str(user, "accessToken"));
            boolean passOk = str(user, "password").equals(req.elementText("password"));
            boolean ssoOk = req.elementText("ssoSession") != null;
            // CMAUTH: the user name is the JWT's claim and the JWT comes in X-CM-Authorization
            String jwt = r.headers.get("x-cm-authorization");
            boolean cmauthOk = jwt != null && req.elementText("username").equals(jwtClaim(jwt, "username"));
            if (!tokenOk && !passOk && !ssoOk && !cmauthOk) {
                String p = req.elementText("password");
                return StubServer.status("calendarViews", "E", p == null || p.isEmpty() ? "password is empty" : "Not authorised");
            }
            Document doc = StubServer.answer("calendarViews");
            Element root = doc.getRootElement();
            JsonArray views = user.getAsJsonArray("calViews");
            // calViews holds one vitem per view (parsed as a list of several, or a map holding one)
            Element cvs = root.addElement("calViews");
            for (JsonElement v : views) {
                Element cv = cvs.addElement("vitem");
                for (String k : new String[]{"order", "desc", "calType"}) cv.addElement(k).setText(str(v.getAsJsonObject(), k));
            }
            return StubServer.Response.xml(doc);
        });
        s.service("calendarEvents", r -> {
            Element req = r.xml();
            JsonObject user = user(s, req.elementText("username"));
            Document doc = StubServer.answer("calendarEvents");
            if (user == null) return StubServer.Response.xml(doc);
            JsonObject events = user.getAsJsonObject("events");
            String calType = req.elementText("calType");
            if (events != null && events.has(calType)) {
                for (JsonElement e : events.getAsJsonArray(calType)) {
                    Element item = doc.getRootElement().addElement("calitem");
                    for (String k : e.getAsJsonObject().keySet()) item.addElement(k).setText(str(e.getAsJsonObject(), k));
                }
            }
            return StubServer.Response.xml(doc);
        });
        s.service("liveNotes", r -> {
            Element req = r.xml();
            JsonObject notes = data(s).getAsJsonObject("liveNotes");
            Document doc = StubServer.answer("liveNotes");
            List<Element> refs = new ArrayList<>(req.elements("locRef"));
            for (Element ref : refs) {
                if (!notes.has(ref.getText())) continue;
                Element n = doc.getRootElement().addElement("liveNote");
                n.addElement("locRef").setText(ref.getText());
                n.addElement("note").setText(notes.get(ref.getText()).getAsString());
            }
            return StubServer.Response.xml(doc);
        });
        s.service("productConfigs", r -> {
            Document doc = StubServer.answer("productConfigs");
            for (JsonElement p : data(s).getAsJsonArray("products")) {
                JsonObject o = p.getAsJsonObject();
                Element e = doc.getRootElement().addElement("product");
                e.addElement("instanceId").setText(str(o, "instanceId"));
                e.addElement("productName").setText(str(o, "productName"));
                e.addElement("config").setText(o.get("config").toString());
            }
            return StubServer.Response.xml(doc);
        });
        s.route("/products/*", r -> StubServer.Response.text(200, "text/html; charset=utf-8",
                data(s).get("productPage").getAsString()));
        s.service("updatePerson", r -> {
            Element req = r.xml();
            JsonObject people = data(s).getAsJsonObject("people");
            JsonObject p = people.getAsJsonObject(String.valueOf(req.elementText("personId")));
            if (p == null) return StubServer.status("updatePerson", "E", "Unknown person");
            if (!str(p, "password").equals(req.elementText("password"))) return StubServer.status("updatePerson", "E", "Not authorised");
            synchronized (p) {
                if (req.elementText("newPassword") != null) p.addProperty("password", req.elementText("newPassword"));
                if (req.elementText("email") != null) p.addProperty("email", req.elementText("email"));
                if (req.elementText("firstName") != null) p.addProperty("firstName", req.elementText("firstName"));
                if (req.elementText("surname") != null) p.addProperty("surname", req.elementText("surname"));
            }
            return StubServer.status("updatePerson", "S", "Updated");
        });
    }

    private static JsonObject data(StubServer s) {
        return s.data().getAsJsonObject("screens");
    }

    private static JsonObject user(StubServer s, String username) {
        JsonObject users = data(s).getAsJsonObject("calendarUsers");
        return username != null && users.has(username) ? users.getAsJsonObject(username) : null;
    }

    private static String jwtClaim(String jwt, String name) {
        try {
            String payload = new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
            JsonObject o = JsonParser.parseString(payload).getAsJsonObject();
            return o.has(name) ? o.get(name).getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
