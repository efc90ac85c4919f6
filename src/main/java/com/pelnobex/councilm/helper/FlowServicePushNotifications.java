/*
 * Finds one startup flow of the current profile, by id or else by native component, and applies
 * the on/off state stored in the app database to its services. tickbox switches the flow on. It
 * subscribes at once, or, for "BINS" with no stored address or a requested change, first opens a
 * PostcodeDialog whose choice is stored, sent and reported to the callback. switchoffservice
 * switches it off. Both write the state to the database and the in-memory FlowService objects,
 * then post an XML request on a background thread.
 */
package com.pelnobex.councilm.helper;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.School;
import com.pelnobex.councilm.object.StartupFlow;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Switches the push notifications of one startup flow on and off. Switching on asks the server to
 * subscribe the user (for "BINS" with the address chosen in a PostcodeDialog); switching off
 * unsubscribes. The on/off state and the address are also kept in the app database.
 */
public class FlowServicePushNotifications {

    private static final String TAG = "FlowServicePush";
    private static final String NS = "http://campusm.gw.com/campusm";

    private final FragmentActivity activity;
    private final FragmentManager fragmentManager;
    private final String flowId;
    private final cmApp app;
    /**
     * Null when no flow of the profile matched; every use in this class checks for that.
     */
    private StartupFlow startupFlow;
    private int flowPos = -1;
    /**
     * Optional; only addressChosen calls it, so it must be set before tickbox opens the dialog.
     */
    private DialogCallback callback;

    /** flowId is the flow's id, or its native component when the caller only knows that. */
    public FlowServicePushNotifications(FragmentActivity activity, FragmentManager fragmentManager, String flowId) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.app = (cmApp) activity.getApplication();
        ArrayList<StartupFlow> flows = app.dh.getStartupFlows(app.profileId);
        // All flows are scanned: an id match always takes the flow, a component match only while
        // nothing matched yet (equalsIgnoreCase(null) is false). For flows [A with component
        // "BINS", B with id "BINS"] and flowId "BINS", A is taken at i=0 and replaced by B at i=1.
        for (int i = 0; flows != null && i < flows.size(); i++) {
            StartupFlow flow = flows.get(i);
            if ((flowId != null && flowId.equals(flow.getFlowId())) || (startupFlow == null && flow.getNativeComponent().equalsIgnoreCase(flowId))) {
                startupFlow = flow;
                flowPos = i;
            }
        }
        // Database reads and writes from here on use the flow's real id even when the caller
        // passed a component; if nothing matched, the given value is kept.
        this.flowId = startupFlow != null ? startupFlow.getFlowId() : flowId;
        // A stored choice overrides the on flags from the startup data; null means none was
        // stored.
        Boolean stored = app.dh.getFlowServiceOn(app.profileId, this.flowId);
        if (stored != null && startupFlow != null) {
            for (FlowService service : startupFlow.getFlowServices()) service.setOn(stored);
        }
    }

    public StartupFlow getStartupFlow() {
        return startupFlow;
    }

    /** The flow's position in the profile's startup flows (-1 when not found). */
    public int getFlowPos() {
        return flowPos;
    }

    /** Whether the flow's push notifications are on (stored choice, else the startup data). */
    public boolean isServiceOn() {
        // Only the first service is read; setOn and the constructor set all services alike. A flow
        // with no services reads as off.
        return startupFlow != null && !startupFlow.getFlowServices().isEmpty() && startupFlow.getFlowServices().get(0).isOn();
    }

    public void passInterface(DialogCallback callback) {
        this.callback = callback;
    }

    /** {address line, postcode, property id} chosen for this flow, else the profile's address. */
    public String[] getAddress() {
        // Falls back in order: the flow's own address, then the profile's when its text is
        // non-empty, then a "not set" text with empty postcode and property id.
        String[] address = app.dh.getFlowAddress(app.profileId, flowId);
        if (address != null) return address;
        ProfileAddress profileAddress = app.dh.getProfileAddress(app.profileId);
        if (profileAddress != null && !profileAddress.getAddress().isEmpty()) {
            return new String[]{profileAddress.getAddress(), profileAddress.getPostcode(), profileAddress.getPropertyid()};
        }
        return new String[]{DataHelper.getDatabaseString(activity.getString(R.string.lp_council_not_set)), "", ""};
    }

    /**
     * Switches the flow on. For "BINS" an address is needed: a PostcodeDialog asks for one when
     * isAddressChange is TRUE or none is stored yet; the subscription is sent once one is chosen.
     */
    public void tickbox(String flowComponent, StartupFlow flow, int pos, Boolean isAddressChange) {
        // A null flow or negative position keeps what the constructor found, so passing
        // getFlowPos() of -1 changes nothing.
        if (flow != null) startupFlow = flow;
        if (pos >= 0) flowPos = pos;
        // Boolean.TRUE.equals treats a null isAddressChange as no change. Example: "BINS", FALSE
        // and an address already stored give false, so it subscribes at once and send reads the
        // stored address.
        boolean needsAddress = "BINS".equalsIgnoreCase(flowComponent)
                && (Boolean.TRUE.equals(isAddressChange) || app.dh.getFlowAddress(app.profileId, flowId) == null);
        if (!needsAddress) {
            subscribe(null);
            return;
        }
        final PostcodeDialog dialog = new PostcodeDialog();
        dialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        Bundle args = new Bundle();
        // The first service's look-up URL and HTTP credentials go to the dialog; with no services
        // the arguments stay empty.
        FlowService service = firstService();
        if (service != null) {
            args.putString("_serviceUrl", service.getServiceURL());
            args.putString("_serviceuser", service.getHttpUsername());
            args.putString("_sevicepass", service.getHttpPassword());
        }
        dialog.setArguments(args);
        // Both listeners do the same: store the address, subscribe, tell the callback, then
        // dismiss.
        PostcodeDialog.OnPostcodeSelectedListener chosen = new PostcodeDialog.OnPostcodeSelectedListener() {
            @Override
            public void onPostcodeSelected(CouncilAddress address, String postcode) {
                addressChosen(address);
                dialog.dismiss();
            }
        };
        dialog.setPostcodeSelectedListener(chosen);
        dialog.setOneReturnListener(new PostcodeDialog.OnOnePostcodeReturnListener() {
            @Override
            public void onOnPostcodeReturn(CouncilAddress address, String postcode) {
                addressChosen(address);
                dialog.dismiss();
            }
        });
        // Shows asynchronously, so tickbox returns before any subscription is sent.
        dialog.show(fragmentManager, "_ADDRESSDIALOG");
    }

    private void addressChosen(CouncilAddress address) {
        // Stored before subscribing, so later tickbox calls find it and skip the dialog.
        app.dh.setFlowAddress(app.profileId, flowId, address);
        subscribe(address);
        // Called once the request thread has been started, not after the server replies.
        if (callback != null) callback.setPostcode();
    }

    /** Switches the flow off, here and on the server. */
    public void switchoffservice() {
        // Local state goes off first and is not restored if the server call fails.
        setOn(false);
        send("flowServiceUnsubscribe", null);
    }

    private void subscribe(CouncilAddress address) {
        setOn(true);
        send("flowServiceSubscribe", address);
    }

    private FlowService firstService() {
        return startupFlow == null || startupFlow.getFlowServices().isEmpty() ? null : startupFlow.getFlowServices().get(0);
    }

    /**
     * Later instances for the same flow pick this up from the database in their constructor; this
     * instance's flow objects are updated directly.
     */
    private void setOn(boolean on) {
        app.dh.setFlowServiceOn(app.profileId, flowId, on);
        if (startupFlow != null) {
            for (FlowService service : startupFlow.getFlowServices()) service.setOn(on);
        }
    }

    private void send(String operation, CouncilAddress address) {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement(operation, NS);
        root.addElement("personId").setText(nz(app.personId));
        root.addElement("profileId").setText(nz(app.profileId));
        root.addElement("flowId").setText(nz(flowId));
        root.addElement("nativeComponent").setText(startupFlow == null ? "" : startupFlow.getNativeComponent());
        FlowService service = firstService();
        root.addElement("serviceId").setText(service == null ? "" : nz(service.getServiceId()));
        root.addElement("deviceToken").setText(nz(app.deviceToken));
        if (operation.equals("flowServiceSubscribe")) {
            String[] stored = address == null ? app.dh.getFlowAddress(app.profileId, flowId) : null;
            // Example: address null and a stored array {"line", "PC", "42"} give propertyId "42"
            // and postcode "PC"; with neither, both elements are empty.
            root.addElement("propertyId").setText(address != null ? nz(address.getPropertyId()) : stored != null ? nz(stored[2]) : "");
            root.addElement("postcode").setText(address != null ? nz(address.getPostcode()) : stored != null ? nz(stored[1]) : "");
            // Only a "SCHOOLS" flow carries school ids, one schoolId element per school from
            // getFlowSchools.
            if (startupFlow != null && startupFlow.getNativeComponent().equalsIgnoreCase("SCHOOLS")) {
                Element schools = root.addElement("schools");
                for (School school : app.dh.getFlowSchools()) schools.addElement("schoolId").setText(school.getId());
            }
        }
        final ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("serverUrl", "") + "/services");
        connect.dom4jpayload = doc;
        // The call runs off the calling thread; errors are only logged, and the local on/off state
        // already written is not rolled back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> result = connect.callService();
                    Dbg.d(TAG, "flow service reply: " + result);
                } catch (Exception e) {
                    Dbg.e(TAG, "flow service call failed", e);
                }
            }
        }).start();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
