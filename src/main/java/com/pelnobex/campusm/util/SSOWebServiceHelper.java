/*
 * Sends a calendarViews request for a service signed in through SSO. The request carries the user
 * id, an empty password and, when the service names an SSO host that has a cookie, that cookie as
 * the session. The call runs on a worker thread with the service's basic-auth credentials, and
 * report sorts the answer into an error or parsed data for the listener.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import org.dom4j.Document;

import java.util.HashMap;

/**
 * Calendar calls for services signed in through a single-sign-on host: the request carries the
 * user id and the SSO session cookie; the parsed answer goes to the listener from a worker thread.
 */
public class SSOWebServiceHelper {
    private final TTWebServiceListener listener;
    private final cmApp app;

    public SSOWebServiceHelper(TTWebServiceListener listener, Context context) {
        this.listener = listener;
        this.app = (cmApp) context.getApplicationContext();
    }

    public void callSSOGetCalendar(final String serviceId) {
        new Thread(() -> {
            HashMap<String, String> details = app.getDetailsForService(serviceId);
            Document doc = ServiceConnect.newRequest("calendarViews");
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "username", details.get("userid"));
            // The password element is always sent empty.
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "password", "");
            String ssoHost = details.get("ssoHost");
            // With no SSO host, or no cookie stored for it, the ssoSession element is left out.
            String cookie = ssoHost == null ? null : CookieManager.getInstance().getCookie(ssoHost);
            if (cookie != null) NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "ssoSession", cookie);
            String url = details.get("serviceURL");
            // A service without its own URL falls back to the app's default baseURL plus
            // "/calendarViews".
            if (url == null || url.isEmpty()) url = app.defaults.getProperty("baseURL") + "/calendarViews";
            ServiceConnect connect = new ServiceConnect(app, url);
            connect.dom4jpayload = doc;
            connect.basicAuthUser = details.get("authUser");
            connect.basicAuthPassword = details.get("authPass");
            HashMap<String, Object> response = connect.callService();
            report(listener, response, ssoHost);
        }, "ssoCalendar").start();
    }

    /**
     * Checks in order for a fault string, then an error status, then a missing
     * calendarViewsResponse map; the listener gets the data only when none of these applies.
     */
    static void report(TTWebServiceListener listener, HashMap<String, Object> response, String ssoHost) {
        if (response.get("faultstring") != null) {
            listener.handleError((String) response.get("faultstring"), null);
            return;
        }
        Object status = response.get("returnStatus");
        // Only a returnStatus map whose type is "E" is an error; any other status falls through to
        // the views check.
        if (status instanceof HashMap && "E".equals(((HashMap<?, ?>) status).get("type"))) {
            String desc = (String) ((HashMap<?, ?>) status).get("desc");
            // A "Not authorised" error passes the SSO host to the listener before the error
            // itself, and only when the service names a host.
            if (ssoHost != null && "Not authorised".equals(desc)) listener.setSSOUrl(ssoHost);
            listener.handleError(desc, null);
            return;
        }
        if (!(response.get("calendarViewsResponse") instanceof HashMap)) {
            listener.handleError("No calendar views", null);
            return;
        }
        listener.finishedParsingData(response, null);
    }
}
