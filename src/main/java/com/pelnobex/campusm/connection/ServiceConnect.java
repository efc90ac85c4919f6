package com.pelnobex.campusm.connection;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.util.Base64;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONObject;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Posts a request to one of the app's services and parses the answer: XML (dom4j) for the
 * campusM services, JSON for the event log.
 */
public class ServiceConnect {

    public cmApp app;
    public Document dom4jpayload;
    public String url;
    public String basicAuthUser;
    public String basicAuthPassword;
    public String serviceAccessId;
    public String cmAuthToken;
    public String atm2HMAC;
    /** With uniProxy set and a proxyUrl, the request goes through the organisation's proxy. */
    public boolean uniProxy;
    public String proxyUrl;
    public String proxyAddress;
    public String proxyKey;

    public ServiceConnect() {
    }

    public ServiceConnect(cmApp app, String url) {
        this.app = app;
        this.url = url;
    }

    /**
     * Posts dom4jpayload to url. The answer's root element (inside a SOAP body if wrapped) is
     * returned under its own name and its children also at the top level; a failed call returns
     * a map with "faultstring".
     */
    public HashMap<String, Object> callService() {
        HashMap<String, Object> result;
        try {
            HttpURLConnection connection = open("text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(dom4jpayload.asXML().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            result = parsedom4jXMLDoc(read(NetworkHelper.convertStreamToString(in)));
        } catch (Exception e) {
            Dbg.e("ServiceConnect", "callService " + url, e);
            result = new HashMap<>();
            result.put("faultstring", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** Posts a JSON request to url and returns the JSON answer. */
    public JSONObject callJSONService(JSONObject request) throws Exception {
        HttpURLConnection connection = open("application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        return new JSONObject(NetworkHelper.convertStreamToString(in));
    }

    private HttpURLConnection open(String contentType) throws java.io.IOException {
        boolean proxied = uniProxy && proxyUrl != null && !proxyUrl.isEmpty();
        HttpURLConnection connection = HttpClientGenerator.getHttpURLConnection(proxied ? proxyUrl : url, "POST");
        if (proxied) {
            connection.setRequestProperty("X-CM-Proxy-Target", url);
            if (proxyAddress != null) connection.setRequestProperty("X-CM-Proxy-Address", proxyAddress);
            if (proxyKey != null) connection.setRequestProperty("X-CM-Proxy-Key", proxyKey);
        }
        connection.setRequestProperty("Content-Type", contentType);
        String user = basicAuthUser;
        String password = basicAuthPassword;
        if ((user == null || user.isEmpty()) && app != null && app.defaults != null) {
            user = app.defaults.getProperty("authBasicUser");
            password = app.defaults.getProperty("authBasicPass");
        }
        if (user != null && !user.isEmpty()) {
            String pair = user + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes(pair.getBytes(StandardCharsets.UTF_8)));
        }
        if (serviceAccessId != null) connection.setRequestProperty("X-CM-ServiceAccessId", serviceAccessId);
        if (cmAuthToken != null) connection.setRequestProperty("X-CM-Authorization", cmAuthToken);
        if (atm2HMAC != null) connection.setRequestProperty("X-CM-HMAC", atm2HMAC);
        return connection;
    }

    private static Document read(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setMergeAdjacentText(true);
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return reader.read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Turns a service answer into maps: an element with several children of one name becomes an
     * ArrayList of them, other elements with children a HashMap by child name, a leaf its text.
     * The result holds the root under its name and the root's children at the top level.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> parsedom4jXMLDoc(Document document) {
        Element root = document.getRootElement();
        if ("Envelope".equals(root.getName()) && root.element("Body") != null
                && !root.element("Body").elements().isEmpty()) {
            root = root.element("Body").elements().get(0);
        }
        HashMap<String, Object> result = new HashMap<>();
        Object parsed = parseElement(root);
        if (parsed instanceof HashMap) {
            result.putAll((HashMap<String, Object>) parsed);
        }
        result.put(root.getName(), parsed);
        return result;
    }

    private static Object parseElement(Element element) {
        List<Element> children = element.elements();
        if (children.isEmpty()) {
            return element.getText();
        }
        boolean repeated = children.size() > 1;
        for (Element child : children) {
            repeated &= child.getName().equals(children.get(0).getName());
        }
        if (repeated) {
            ArrayList<Object> list = new ArrayList<>();
            for (Element child : children) {
                list.add(parseElement(child));
            }
            return list;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Element child : children) {
            map.put(child.getName(), parseElement(child));
        }
        return map;
    }

    /** A new request document whose root element is in the campusM namespace. */
    public static Document newRequest(String operation) {
        Document document = DocumentHelper.createDocument();
        document.addElement(new org.dom4j.QName(operation, new org.dom4j.Namespace("", "http://campusm.gw.com/campusm")));
        return document;
    }

    /**
     * The `login` call to a profile group's auth endpoint (authEndpoint, authUsername,
     * authPassword and ldapServiceAccess of the group's auth settings), sending a CMAUTH token
     * when one is given.
     */
    public static HashMap<String, Object> login(cmApp app, java.util.Map<String, ?> auth, String user, String password, String token) {
        Document doc = newRequest("login");
        NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "username", user);
        NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "password", password);
        ServiceConnect sc = new ServiceConnect();
        sc.app = app;
        sc.dom4jpayload = doc;
        sc.url = (String) auth.get("authEndpoint");
        sc.basicAuthUser = (String) auth.get("authUsername");
        sc.basicAuthPassword = (String) auth.get("authPassword");
        sc.serviceAccessId = (String) auth.get("ldapServiceAccess");
        sc.cmAuthToken = token;
        return sc.callService();
    }
}
