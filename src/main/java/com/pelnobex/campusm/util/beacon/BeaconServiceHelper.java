/*
 * Sends one queued attendance check-in to the server and tells the caller what to do with it next.
 * The request is a beaconCheckInRequest document built from the queue item's fields and the app's
 * stored password, posted to the addonURL default plus "/beaconCheckIn". The reply's returnStatus
 * decides the result. No network, no usable status or any exception all give STATUS_QUEUE, so the
 * item is kept for a later try rather than dropped.
 */
package com.pelnobex.campusm.util.beacon;

import android.content.Context;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.Element;

import java.util.HashMap;

/**
 * Sends a beacon attendance check-in: POST addonURL/beaconCheckIn (beaconCheckInRequest).
 */
public final class BeaconServiceHelper {
    /**
     * The three results of sendCheckInOutServicePayload: taken, keep for retry, refused.
     */
    public static final int STATUS_OK = 1;
    public static final int STATUS_QUEUE = 2;
    public static final int STATUS_REFUSED = 3;

    /**
     * Only static members, so the class is never instantiated.
     */
    private BeaconServiceHelper() {
    }

    /** 1 when the server took it, 2 when it must be retried later (offline, no answer), 3 when refused. */
    public static int sendCheckInOutServicePayload(Context context, AttendanceQueueItem item) {
        cmApp app = (cmApp) context.getApplicationContext();
        // With no connection it returns before building anything, so nothing is sent.
        if (!NetworkHelper.isNetworkConnected(context)) return STATUS_QUEUE;
        try {
            Document request = ServiceConnect.newRequest("beaconCheckInRequest");
            Element root = request.getRootElement();
            NetworkHelper.createdom4jElementWithContent(root, "personId", item.getPersonId());
            NetworkHelper.createdom4jElementWithContent(root, "password", app.password);
            NetworkHelper.createdom4jElementWithContent(root, "orgCode", item.getOrgCode());
            // Numeric fields go into the request as their String.valueOf text.
            NetworkHelper.createdom4jElementWithContent(root, "checkType", String.valueOf(item.getCheckType()));
            NetworkHelper.createdom4jElementWithContent(root, "eventRef", item.getEventRef());
            NetworkHelper.createdom4jElementWithContent(root, "locRef", item.getLocRef());
            NetworkHelper.createdom4jElementWithContent(root, "deviceId", item.getDeviceId());
            NetworkHelper.createdom4jElementWithContent(root, "deviceLat", String.valueOf(item.getLatitude()));
            NetworkHelper.createdom4jElementWithContent(root, "deviceLong", String.valueOf(item.getLongitude()));
            NetworkHelper.createdom4jElementWithContent(root, "devicePrecision", String.valueOf(item.getAccuracy()));
            NetworkHelper.createdom4jElementWithContent(root, "timeStamp", String.valueOf(item.getTimestamp()));
            ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("addonURL") + "/beaconCheckIn");
            connect.dom4jpayload = request;
            HashMap<String, Object> response = connect.callService();
            Object status = response.get("returnStatus");
            // Only a returnStatus map decides between taken and refused: type "S" gives 1, and any
            // other or missing type gives 3.
            if (status instanceof HashMap) {
                return "S".equals(((HashMap<?, ?>) status).get("type")) ? STATUS_OK : STATUS_REFUSED;
            }
            // A reply without a returnStatus map is treated as no answer, so the item is retried.
            return STATUS_QUEUE;
        } catch (Exception e) {
            // A fault while building or calling is logged and queued, never reported as refused.
            Dbg.e("BeaconServiceHelper", "sendCheckInOutServicePayload failed", e);
            return STATUS_QUEUE;
        }
    }
}
