/*
 * Runs on a worker thread and builds a liveNotes request holding mapCode, locCode and one locRef
 * per position that app.dh lists as shown on the map. It posts the service's answer back to the
 * fragment on the UI thread. A fault string goes to fragment.error; otherwise a locRef-to-note map
 * goes to onSuccessfullUpdate.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.Activity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the live notes (e.g. free PCs) of the list's positions from the liveNotes service and
 * hands locRef → note to the list on the UI thread.
 */
class RealTimeRefreshRunnable implements Runnable {
    final PositionListFragment fragment;

    RealTimeRefreshRunnable(PositionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final Activity activity = fragment.getActivity();
        // A detached fragment has no activity to post results to, so nothing is requested.
        if (activity == null) return;
        cmApp app = fragment.app;
        Document doc = ServiceConnect.newRequest("liveNotes");
        Element root = doc.getRootElement();
        NetworkHelper.createdom4jElementWithContent(root, "mapCode", fragment.mapCode);
        NetworkHelper.createdom4jElementWithContent(root, "locCode", fragment.locCode);
        // Positions without a locRef add no element to the request.
        for (Object o : app.dh.getLocsWithShowOnMap(fragment.mapCode, fragment.locCode, app.profileId)) {
            String locRef = (String) ((HashMap<?, ?>) o).get("locRef");
            if (locRef != null) NetworkHelper.createdom4jElementWithContent(root, "locRef", locRef);
        }
        ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("baseURL") + "/liveNotes");
        connect.dom4jpayload = doc;
        HashMap<String, Object> response = connect.callService();
        if (response.get("faultstring") != null) {
            final String msg = (String) response.get("faultstring");
            activity.runOnUiThread(() -> fragment.error(msg));
            return;
        }
        // several liveNotes: the answer's root holds only them, parsed as a list
        Object items = response.get("liveNotesResponse");
        // The response is normalised into a list. A map is unwrapped to its liveNote entry, which
        // is itself a map for one note or a list for several. A missing entry leaves the list
        // empty, and the fragment still gets an empty map.
        if (items instanceof HashMap) items = ((HashMap<?, ?>) items).get("liveNote");
        ArrayList<Object> list = new ArrayList<>();
        if (items instanceof ArrayList) list.addAll((ArrayList<?>) items);
        else if (items instanceof HashMap) list.add(items);
        final HashMap<String, String> notes = new HashMap<>();
        for (Object o : list) {
            HashMap<?, ?> m = (HashMap<?, ?>) o;
            // If two notes share a locRef, the later one replaces the earlier in the map.
            notes.put((String) m.get("locRef"), (String) m.get("note"));
        }
        activity.runOnUiThread(() -> {
            // Checked again because the fragment may have been detached while the network call
            // ran.
            if (fragment.getActivity() != null) fragment.onSuccessfullUpdate(notes);
        });
    }
}
