/*
 * Part of the stand-in backend (see StubServer): the council calls, worked from the "council" key
 * of the data: address look-up by postcode, school search (both behind the services' Basic
 * credentials), and flow-service subscribe / unsubscribe, kept in "subscriptions".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

final class CouncilService {

    private CouncilService() {
    }

    static void register(StubServer s) {
        StubServer.Handler addresses = r -> addressLookup(s, r);
        StubServer.Handler schools = r -> schoolSearch(s, r);
        s.route("/council/address", addresses);
        s.service("addressLookup", addresses);
        s.route("/council/schools", schools);
        s.service("schoolSearch", schools);
        s.service("flowServiceSubscribe", r -> subscription(s, r, true));
        s.service("flowServiceUnsubscribe", r -> subscription(s, r, false));
    }

    private static JsonObject council(StubServer s) {
        return s.data().getAsJsonObject("council");
    }

    /** A 401 fault when the service has credentials and the request's Basic ones differ, else null. */
    private static StubServer.Response checkAuth(StubServer s, StubServer.Request r) {
        JsonObject c = council(s);
        if (!c.has("serviceUser")) return null;
        String[] auth = r.basicAuth();
        if (auth != null && auth[0].equals(c.get("serviceUser").getAsString())
                && auth[1].equals(c.get("servicePassword").getAsString())) {
            return null;
        }
        StubServer.Response denied = StubServer.fault("Not authorised");
        denied.status = 401;
        return denied;
    }

    private static String norm(String postcode) {
        return postcode == null ? "" : postcode.replaceAll("\\s+", "").toUpperCase();
    }

    private static StubServer.Response addressLookup(StubServer s, StubServer.Request r) throws Exception {
        StubServer.Response denied = checkAuth(s, r);
        if (denied != null) return denied;
        String postcode = norm(r.field("postcode"));
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("addressLookupResponse", StubServer.NS);
        for (JsonElement e : council(s).getAsJsonArray("addresses")) {
            JsonObject a = e.getAsJsonObject();
            if (postcode.isEmpty() || !norm(a.get("postcode").getAsString()).equals(postcode)) continue;
            Element address = root.addElement("address");
            for (String key : new String[]{"propertyId", "postcode", "description", "latitude", "longitude"}) {
                address.addElement(key).setText(a.get(key).getAsString());
            }
            Element roles = address.addElement("roles");
            for (JsonElement role : a.getAsJsonArray("roles")) roles.addElement("roleName").setText(role.getAsString());
        }
        return StubServer.Response.xml(doc);
    }

    private static StubServer.Response schoolSearch(StubServer s, StubServer.Request r) throws Exception {
        StubServer.Response denied = checkAuth(s, r);
        if (denied != null) return denied;
        String text = r.field("searchText");
        text = text == null ? "" : text.toLowerCase();
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("schoolSearchResponse", StubServer.NS);
        for (JsonElement e : council(s).getAsJsonArray("schools")) {
            JsonObject school = e.getAsJsonObject();
            if (!school.get("name").getAsString().toLowerCase().contains(text)) continue;
            Element row = root.addElement("school");
            row.addElement("id").setText(school.get("id").getAsString());
            row.addElement("name").setText(school.get("name").getAsString());
        }
        return StubServer.Response.xml(doc);
    }

    private static StubServer.Response subscription(StubServer s, StubServer.Request r, boolean on) throws Exception {
        Element request = r.xml();
        String operation = request.getName();
        String flowId = request.elementTextTrim("flowId");
        if (flowId == null || flowId.isEmpty()) return StubServer.status(operation, "E", "flowId is missing");
        String key = request.elementTextTrim("personId") + "/" + request.elementTextTrim("profileId") + "/" + flowId;
        JsonObject subscriptions = council(s).getAsJsonObject("subscriptions");
        synchronized (subscriptions) {
            JsonObject sub = subscriptions.has(key) ? subscriptions.getAsJsonObject(key) : new JsonObject();
            sub.addProperty("on", on);
            for (String field : new String[]{"nativeComponent", "serviceId", "deviceToken", "propertyId", "postcode"}) {
                String value = request.elementTextTrim(field);
                if (value != null && !value.isEmpty()) sub.addProperty(field, value);
            }
            Element schools = request.element("schools");
            if (schools != null) {
                JsonArray ids = new JsonArray();
                for (Element id : schools.elements("schoolId")) ids.add(id.getTextTrim());
                sub.add("schools", ids);
            }
            subscriptions.add(key, sub);
        }
        return StubServer.status(operation, "S", on ? "Subscribed" : "Unsubscribed");
    }
}
