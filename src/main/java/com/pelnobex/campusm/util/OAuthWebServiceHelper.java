/*
 * Asks the calendarViews service for a user's calendar views, sending the service's user id and
 * the given access token. The request is built and sent on a worker thread, and the listener hears
 * the outcome from that thread. A fault, or an answer with neither a status nor views, is reported
 * as an error; otherwise the parsed response is passed on.
 */
package com.pelnobex.campusm.util;

import android.content.Context;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.timetable.services.TTWebServiceListener;

import org.dom4j.Document;

import java.util.HashMap;

/**
 * Calendar calls for OAuth services: the request carries the access token. With no token the
 * listener is asked to sign in again; a status answer is left to the listener to judge.
 */
public class OAuthWebServiceHelper {
    private final TTWebServiceListener listener;
    private final cmApp app;

    public OAuthWebServiceHelper(TTWebServiceListener listener, Context context) {
        this.listener = listener;
        this.app = (cmApp) context.getApplicationContext();
    }

    public void callOAuthGetCalendar(final String serviceId, final String token) {
        // A null or empty token never reaches the network; the listener is asked to sign in again
        // on the calling thread.
        if (token == null || token.isEmpty()) {
            listener.onReauthRequired(serviceId);
            return;
        }
        new Thread(() -> {
            HashMap<String, String> details = app.getDetailsForService(serviceId);
            Document doc = ServiceConnect.newRequest("calendarViews");
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "username", details.get("userid"));
            NetworkHelper.createdom4jElementWithContent(doc.getRootElement(), "accessToken", token);
            String url = details.get("serviceURL");
            // A service without its own URL falls back to the app's default baseURL plus
            // "/calendarViews".
            if (url == null || url.isEmpty()) url = app.defaults.getProperty("baseURL") + "/calendarViews";
            ServiceConnect connect = new ServiceConnect(app, url);
            connect.dom4jpayload = doc;
            HashMap<String, Object> response = connect.callService();
            if (response.get("faultstring") != null) {
                listener.handleError((String) response.get("faultstring"), null);
            } else if (response.get("returnStatus") == null && !(response.get("calendarViewsResponse") instanceof HashMap)) {
                listener.handleError("No calendar views", null);
            } else {
                listener.finishedParsingData(response, null);
            }
        }, "oauthCalendar").start();
    }
}
