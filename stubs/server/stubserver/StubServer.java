/*
 * Stand-in for the app's backend, for tests and the start command: a small local HTTP server that
 * does the backend's work from its own data file (stubs/server/data.json). Not the real service.
 * The XML services (namespace http://campusm.gw.com/campusm) are all posted to /services and told
 * apart by the root element of the request; other calls have their own paths.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    public static final String NS = "http://campusm.gw.com/campusm";

    /** A call the server answers. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public Map<String, String> query = new HashMap<>();
        public Map<String, String> headers = new HashMap<>();
        public String body;

        /** The posted XML's root element (the SOAP body's first child when wrapped). */
        public Element xml() throws Exception {
            Element root = DocumentHelper.parseText(body).getRootElement();
            // Answers are never wrapped in an Envelope, even when the request was. A SOAP service,
            // by contrast, replies inside a SOAP Envelope.
            if ("Envelope".equals(root.getName())) {
                root = (Element) root.element("Body").elements().get(0);
            }
            return root;
        }

        /** Text of a child element of the posted XML, or null. */
        public String field(String name) throws Exception {
            Element e = xml().element(name);
            return e == null ? null : e.getTextTrim();
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The user and password of a Basic Authorization header, or null. */
        public String[] basicAuth() {
            String header = headers.get("authorization");
            if (header == null || !header.startsWith("Basic ")) return null;
            String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
        }
    }

    public static class Response {
        public int status = 200;
        public String contentType = "text/xml; charset=utf-8";
        public byte[] body = new byte[0];
        public Map<String, String> headers = new HashMap<>();

        public static Response xml(Document document) {
            Response r = new Response();
            r.body = document.asXML().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response json(Object json) {
            Response r = new Response();
            r.contentType = "application/json; charset=utf-8";
            r.body = json.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Response text(int status, String contentType, String text) {
            Response r = new Response();
            r.status = status;
            r.contentType = contentType;
            r.body = text.getBytes(StandardCharsets.UTF_8);
            return r;
        }
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> services = new ConcurrentHashMap<>();
    private final JsonObject data;
    private HttpServer server;
    private final int requestedPort;

    public StubServer(int port) throws IOException {
        this(port, Paths.get(System.getProperty("stub.data", "stubs/server/data.json")));
    }

    public StubServer(int port, Path dataFile) throws IOException {
        this.requestedPort = port;
        this.data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        route("/services", this::service);
        route("/campusm/*", this::service);
        route("/addon/*", this::service);
        Services.register(this);
    }

    /** The data the server works from; handlers read and change it. */
    public JsonObject data() {
        return data;
    }

    /** Answers calls to this path (a path ending in '*' takes every path below it). */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Answers the XML service whose request root element has this name. */
    public void service(String operation, Handler handler) {
        services.put(operation, handler);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Replaces {server} in data values with this server's address. */
    public String expand(String text) {
        return text == null ? null : text.replace("{server}", url());
    }

    private Response service(Request request) throws Exception {
        String operation = request.xml().getName();
        Handler handler = services.get(operation);
        if (handler == null) return fault("Unknown service " + operation);
        return handler.handle(request);
    }

    /** A returnStatus answer of the given type (E, I or S). */
    public static Response status(String operation, String type, String desc) {
        Document doc = DocumentHelper.createDocument();
        Element status = doc.addElement(operation + "Response", NS).addElement("returnStatus");
        status.addElement("type").setText(type);
        status.addElement("desc").setText(desc);
        return Response.xml(doc);
    }

    /**
     * Writes JSON as XML under parent: an object's members become child elements, an array's
     * items children named by itemName (the array's name less its last letter unless given).
     */
    public static void toXml(Element parent, String name, JsonElement value) {
        Element element = parent.addElement(name);
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                toXml(element, e.getKey(), e.getValue());
            }
        } else if (value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                toXml(element, itemName(name), item);
            }
        } else if (!value.isJsonNull()) {
            element.setText(value.getAsString());
        }
    }

    private static String itemName(String listName) {
        switch (listName) {
            case "matchingRoles":
            case "roleNames":
                return "roleName";
            case "attrs":
                return "attributeitem";
            default:
                return listName.endsWith("s") ? listName.substring(0, listName.length() - 1) : listName + "Item";
        }
    }

    /** An answer document whose root is operation + "Response". */
    public static Document answer(String operation) {
        Document doc = DocumentHelper.createDocument();
        doc.addElement(operation + "Response", NS);
        return doc;
    }

    public static Response fault(String message) {
        // This fault is a bare Fault root, with no Envelope, no namespace and no faultcode. A SOAP
        // 1.1 fault, by contrast, sits in the Envelope's Body and carries a faultcode as well as a
        // faultstring. The 500 status matches SOAP over HTTP.
        Document doc = DocumentHelper.createDocument();
        Element fault = doc.addElement("Fault");
        fault.addElement("faultstring").setText(message);
        Response r = Response.xml(doc);
        r.status = 500;
        return r;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                request.query.put(key, value);
            }
        }
        exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
        request.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Response response;
        try {
            Handler handler = routes.get(request.path);
            if (handler == null) {
                for (Map.Entry<String, Handler> e : routes.entrySet()) {
                    String p = e.getKey();
                    if (p.endsWith("*") && request.path.startsWith(p.substring(0, p.length() - 1))) {
                        handler = e.getValue();
                    }
                }
            }
            response = handler == null ? Response.text(404, "text/plain", "not found") : handler.handle(request);
        } catch (Exception e) {
            response = fault(String.valueOf(e));
        }
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().add("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = new StubServer(port).start();
        System.out.println("stub server at " + server.url());
    }
}
