package com.pelnobex.councilm.dialog;

import android.app.Activity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Posts a one-field look-up (postcode, school name) to a council service URL with its HTTP
 * credentials, off the UI thread, and hands the repeated result rows back on the UI thread.
 */
final class CouncilLookup {

    interface Result {
        /** rows is null when the call failed. */
        void onRows(ArrayList<HashMap<String, Object>> rows);
    }

    private CouncilLookup() {
    }

    static void run(final Activity activity, String url, String user, String pass, final String operation, String field,
                    String value, final String rowName, final Result result) {
        Document doc = DocumentHelper.createDocument();
        doc.addElement(operation, "http://campusm.gw.com/campusm").addElement(field).setText(value);
        final ServiceConnect connect = new ServiceConnect((cmApp) activity.getApplication(), url);
        connect.dom4jpayload = doc;
        connect.basicAuthUser = user;
        connect.basicAuthPassword = pass;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<HashMap<String, Object>> rows = null;
                try {
                    HashMap<String, Object> reply = connect.callService();
                    // Several rows make the whole answer a list (under the answer's root name).
                    if (!reply.containsKey("faultstring")) {
                        rows = rowsOf(reply.containsKey(rowName) ? reply.get(rowName) : reply.get(operation + "Response"));
                    }
                } catch (Exception e) {
                    Dbg.e("CouncilLookup", "look-up failed", e);
                }
                final ArrayList<HashMap<String, Object>> answer = rows;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result.onRows(answer);
                    }
                });
            }
        }).start();
    }

    /** A parsed child: one row is a map, several are a list of maps, none is null. */
    @SuppressWarnings("unchecked")
    static ArrayList<HashMap<String, Object>> rowsOf(Object value) {
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        if (value instanceof HashMap) {
            rows.add((HashMap<String, Object>) value);
        } else if (value instanceof ArrayList) {
            for (Object o : (ArrayList<Object>) value) {
                if (o instanceof HashMap) rows.add((HashMap<String, Object>) o);
            }
        }
        return rows;
    }

    static String text(HashMap<String, Object> row, String key) {
        Object v = row.get(key);
        return v instanceof String ? (String) v : "";
    }
}
