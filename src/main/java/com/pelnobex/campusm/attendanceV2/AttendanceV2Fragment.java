/*
 * Hosts the attendance web screen and ranges nearby beacons while the fragment lives. onCreate
 * binds the BeaconManager, and its onBeaconServiceConnect callback starts ranging in a region
 * matching any beacon and attaches rangeNotifier; onListUpdated replaces that notifier whenever
 * BeaconUUIDList publishes a new list. stopRangingBeacons undoes the ranging from onDestroy or on
 * a broadcast. Each onResume rebuilds the WebView settings and an AttendanceV2WebViewClient and
 * loads the atmUrl argument, while attendanceReceiver forwards data-change and student-list
 * broadcasts to that client. Static fields hold the beacon list and fetch flags, so their values
 * outlive and are shared across fragment instances.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.CheckinHistoryCacher;
import com.pelnobex.campusm.attendanceV2.util.BeaconDataModel;
import com.pelnobex.campusm.attendanceV2.util.BeaconUUIDList;
import com.pelnobex.campusm.attendanceV2.util.BeaconUUIDListener;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.LocationUtil;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;

import com.pelnobex.campusm.ErrorLogger;

public class AttendanceV2Fragment extends Fragment implements BeaconConsumer, BeaconUUIDListener {
    /**
     * Broadcast actions matched in attendanceReceiver. Senders must use these exact strings for
     * the receiver to react.
     */
    public static final String ACTION_ATTENDANCEV2_DATA_CHANGED = "com.pelnobex.campusm.ATTENDANCE_DATA_CHANGED";
    public static final String ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE = "come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOADED";
    public static final String ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR = "come.pelnobex.campusm.ATTENDANCE_STUDENT_LIST_DOWNLOAD_ERROR";
    public static final String DEVICE_PLATFORM = "android";
    public static final int ATM2_LOCATION_SERVICE_REQUEST_CODE = 5003;
    public static String EXTRA_SCREEN_TYPE_STUDENT = "student";
    public static String EXTRA_SCREEN_TYPE_LECTURER = "lecturer";
    static final String TAG = AttendanceV2Fragment.class.getSimpleName();
    /**
     * SharedPreferences keys read and written through SharedPreferencesHelper in onCreate.
     */
    public static final String PERMISSION_TO_CAPTURE_LOCATION = "_permission_to_capture_location";
    public static final String CHECK_LOCATION_SETTING_FOR_GPSCAPTURE = "check_location_setting_for_gpscapture";
    public static final String ACTION_LOCATION_PERMISSION_GRANTED = "com.pelnobex.campusm.ACTION_LOCATION_PERMISSION_GRANTED";
    public static final String ACTION_STOP_RANGING_BEACONS = "com.pelnobex.campusm.ACTION_STOP_RANGING_BEACONS";

    private View rootView;
    private WebView webView;
    cmApp app;
    /**
     * Filled from the screenType argument in onResume and handed to the web view client.
     * onCreateView resets it to empty.
     */
    String screenType = "";

    /**
     * Null until setupAndStartBeaconRanging assigns the application-wide instance in onCreate.
     */
    private BeaconManager beaconManager = null;

    /**
     * Cleared when the student list download completes and on each view creation.
     */
    public static boolean studentsFetching = false;
    /**
     * Becomes SERVERERROR on the download-error broadcast and is reset to empty in onCreateView.
     */
    public static String studentsFetchError = "";
    /**
     * Replaced with a fresh empty list in onCreate and on every service connection. A reference
     * obtained earlier through getBeaconsList then no longer points at the current list.
     */
    public static ArrayList<BeaconDataModel> beaconsToSend = new ArrayList<>();

    /**
     * Starts with an empty identifier array and is replaced by onListUpdated. The attached
     * instance must stay in this field so removeRangeNotifier can detach it.
     */
    private RangeNotifier rangeNotifier = new BeaconRangeListener(new String[]{});

    /**
     * Registered with one filter per action, and a single unregisterReceiver in onPause removes
     * all those registrations. The branches are independent ifs. Any exception, including a null
     * action or a broadcast arriving before onResume has created webViewClient, is caught and
     * logged.
     */
    private final BroadcastReceiver attendanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Dbg.i("attendanceReceiverV2 : onReceive :", " Inside onReceive()");
                if(intent == null)
                    return;

                cmApp receiverApp = (cmApp)context.getApplicationContext();
                String action = intent.getAction();

                // Student data changes refresh the screen only when the client was built for a
                // student user.
                if(action.equals(ACTION_ATTENDANCEV2_DATA_CHANGED) && webViewClient.userType.equals("student")) {
                    webViewClient.updateStudentScreen();
                }
                if(action.equals(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE)) {
                    //students list is fetched
                    studentsFetching = false;
                    webViewClient.updateLecturerScreen();
                }
                // The error is recorded before the lecturer screen refreshes; studentsFetching is
                // not cleared on this path.
                if(action.equals(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR)){
                    studentsFetchError = "SERVERERROR";
                    webViewClient.updateLecturerScreen();
                }
                if(action.equals(ACTION_STOP_RANGING_BEACONS)){
                    stopRangingBeacons();
                }
            } catch (Exception e) {
                Dbg.e("attendanceReceiverV2 : onReceive : ", e.getMessage());
            }

        }
    };

    AttendanceV2WebViewClient webViewClient;

    /**
     * Returns the static list itself rather than a copy, so callers share the list the fragment
     * holds.
     */
    public static ArrayList<BeaconDataModel> getBeaconsList(){
        return beaconsToSend;
    }

    /**
     * BeaconConsumer hooks used by BeaconManager bind and unbind. Each one delegates to the host
     * activity, so it throws if the fragment is detached.
     */
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return getActivity().bindService(intent, serviceConnection, i);
    }

    /**
     * Called by the beacon library once bind has connected its service. The region has null
     * identifiers, so it matches every beacon the parsers decode. A RemoteException from starting
     * ranging is printed, and the notifier is still added.
     */
    @Override
    public void onBeaconServiceConnect() {
        try {
            beaconsToSend = new ArrayList<>();
            Region region = new Region("myBeaons", null, null, null);
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            beaconManager.addRangeNotifier(rangeNotifier);
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceFragmentV2 : onBeaconServiceConnect : ");
        }
    }

    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getActivity().unbindService(serviceConnection);
    }


    public AttendanceV2Fragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (cmApp) getActivity().getApplication();
        // The cacher task is started only when NetworkHelper reports a connection.
        if (NetworkHelper.isNetworkConnected(getApplicationContext())) {
            new CheckinHistoryCacher(app).execute();
        }
        // Only the bind is issued here; ranging begins later in onBeaconServiceConnect.
        setupAndStartBeaconRanging();
        beaconsToSend = new ArrayList<>();

        if (SharedPreferencesHelper.getBoolean(app, PERMISSION_TO_CAPTURE_LOCATION)) {
            SharedPreferencesHelper.saveBoolean(app, PERMISSION_TO_CAPTURE_LOCATION, true);
        }
        if (SharedPreferencesHelper.getBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE)) {
            SharedPreferencesHelper.saveBoolean(app, CHECK_LOCATION_SETTING_FOR_GPSCAPTURE, true);
        }

        // One filter per action is registered on the same receiver.
        IntentFilter intentFilter = new IntentFilter(ACTION_ATTENDANCEV2_DATA_CHANGED);
        getActivity().registerReceiver(attendanceReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(attendanceReceiver, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR);
        getActivity().registerReceiver(attendanceReceiver, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter(AttendanceV2Fragment.ACTION_LOCATION_PERMISSION_GRANTED);
        getActivity().registerReceiver(attendanceReceiver, intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter(AttendanceV2Fragment.ACTION_STOP_RANGING_BEACONS);
        getActivity().registerReceiver(attendanceReceiver, intentFilter5);


        // Paired with removeRetrieveCalendarListeners in onDestroy. Both callbacks of
        // calendarListener have empty bodies.
        app.addOnRetrieveCalendarRequestListeners(calendarListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle();
        app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE);
        // Static fetch flags and screenType are reset on each view creation so values from an
        // earlier instance do not carry over. onResume sets screenType again from the arguments.
        eventsFetching = false;
        studentsFetching = false;
        studentsFetchError = "";
        screenType = "";
        // Inflated without a parent. webView stays null until this runs, which is the case
        // onKeyDown checks for.
        rootView = inflater.inflate(R.layout.fragment_attendance_fragment_v2, null);
        webView = rootView.findViewById(R.id.webView_attendance);
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        app.removeRetrieveCalendarListeners(calendarListener);
        // Ranging stops here rather than in onPause, so beacons keep being ranged while the
        // fragment is only paused.
        stopRangingBeacons();
    }

    /**
     * Returns true only when the WebView had history and stepped back. With no history it returns
     * false without navigating; with no WebView it asks the activity to go back and still returns
     * false. A logged exception also yields false.
     */
    public boolean onKeyDown(){
        boolean success = false;
        try {
            if(webView != null){
                boolean canGoBack = webView.canGoBack();
                if(canGoBack){
                    webView.goBack();
                    success = true;
                }
            } else {
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceFragmentV2 : onKeyDown : ");
        }

        return success;
    }


    /**
     * Removes the old notifier before adding one built from the new list, so each update leaves a
     * single notifier attached. This relies on beaconManager having been set in onCreate.
     */
    @Override
    public void onListUpdated(@NonNull String[] list) {
        beaconManager.removeRangeNotifier(rangeNotifier);
        rangeNotifier = new BeaconRangeListener(list);
        beaconManager.addRangeNotifier(rangeNotifier);
    }


    /**
     * Undoes the onResume registrations: the receiver, the UUID-list listener and LocationUtil
     * scanning all stop. webView.onPause pairs with the webView.onResume call at the end of
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(attendanceReceiver);
        webView.onPause();
        BeaconUUIDList.INSTANCE.removeListener(this);
        LocationUtil.INSTANCE.stopScanning(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is visible, each list update reaches onListUpdated, which swaps the
        // range notifier.
        BeaconUUIDList.INSTANCE.addListener(this);
        IntentFilter intentFilter = new IntentFilter(ACTION_ATTENDANCEV2_DATA_CHANGED);
        getActivity().registerReceiver(attendanceReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter(ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE);
        getActivity().registerReceiver(attendanceReceiver, intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter(ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR);
        getActivity().registerReceiver(attendanceReceiver, intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter(AttendanceV2Fragment.ACTION_LOCATION_PERMISSION_GRANTED);
        getActivity().registerReceiver(attendanceReceiver, intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter(AttendanceV2Fragment.ACTION_STOP_RANGING_BEACONS);
        getActivity().registerReceiver(attendanceReceiver, intentFilter5);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        String atmUrl = "";
        // Without arguments, atmUrl stays empty and screenType keeps its current value. A bundle
        // lacking a key yields null for that value.
        Bundle bundle = getArguments();
        if(bundle != null) {
            atmUrl = bundle.getString("atmUrl");
            screenType = bundle.getString("screenType");
        }

        Context context = getActivity().getApplicationContext();
        String appCachePath = context.getCacheDir().getAbsolutePath();
        // JavaScript, DOM storage and a private databases directory are enabled for the attendance
        // page, with DatabaseQuotaChromeClient attached. clearCache(true) drops cached resources
        // so each resume fetches the page again.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDatabasePath(getActivity().getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new DatabaseQuotaChromeClient());
        webView.clearCache(true);


        // A new client is built on every resume with the current screenType. attendanceReceiver
        // calls whichever instance is stored here.
        webViewClient = new AttendanceV2WebViewClient(webView, app, getActivity(),screenType);
        webView.setWebViewClient(webViewClient);

        // Loaded after the client is attached so that its callbacks see this navigation.
        webView.loadUrl(atmUrl);
        webView.onResume();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Static, so the value survives fragment recreation; null means no time has been recorded.
     */
    public static Long eventsLastUpdated = null;
    public static Long getEventsLastUpdated(){
        return eventsLastUpdated;
    }
    public static void setEventsLastUpdated(Long val){
        eventsLastUpdated = val;
    }
    public static boolean eventsFetching = false;

    cmApp.OnRetrieveCalendarRequestComplete calendarListener = new cmApp.OnRetrieveCalendarRequestComplete() {
        @Override
        public void onRetrieveCalendarComplete() {

        }

        @Override
        public void onRetrieveCalendarStarted() {

        }
    };

    /**
     * This will set the title of the screen from the config data
     */
    public void setScreenTitle(){
        String atm2Configuration = null;
        try {

            //Attendance product name
            AttendanceV2DataHelper helper = new AttendanceV2DataHelper(getApplicationContext());
            // The configuration is looked up by app.profileId; when none is stored, the title is
            // left unchanged.
            atm2Configuration = helper.getConfigDataForATM2(app.profileId);

            if (atm2Configuration != null) {
                JSONObject configurations = new JSONObject(atm2Configuration);
                // getString throws when screenTitle is missing, which ends in the catch with the
                // title unchanged. An empty value falls back to the ATM2_PRODUCT_NAME preference,
                // whose default is Attendance.
                String atmProductName = configurations.getString("screenTitle");
                if(atmProductName == null || atmProductName.equals("")) {
                    SharedPreferences sharedpreferences = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
                    atmProductName = sharedpreferences.getString("ATM2_PRODUCT_NAME", "Attendance");
                    // Upper-cases only the first letter and lower-cases the rest: a stored value
                    // of cHECK IN becomes Check in. An empty stored value makes substring throw,
                    // and the catch leaves the title as it was, as it does if the activity is not
                    // a FragmentHolder.
                    atmProductName = atmProductName.substring(0, 1).toUpperCase() + atmProductName.substring(1).toLowerCase();
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(atmProductName);
                } else {
                    ((FragmentHolder) getActivity()).getSupportActionBar().setTitle(atmProductName);
                }
            }
        } catch (Exception e) {

            ErrorLogger.logError(e, "AttendanceFragmentV2 : stopRangingBeacons : ");
        }
    }

    /**
     * Gets the application-wide BeaconManager and adds a parser for the given layout before bind,
     * since ranging reports only beacons that a registered parser decodes.
     */
    public void setupAndStartBeaconRanging() {
        try {
            beaconManager = BeaconManager.getInstanceForApplication(getActivity());
            beaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.bind(this);
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceFragmentV2 : setupBeaconRanging : ");
        }
    }

    /**
     * Uses a region with the same unique id as onBeaconServiceConnect, so the stop call targets
     * the region that was started. It then detaches rangeNotifier and unbinds. It is reached from
     * onDestroy and from the stop broadcast, so it can run more than once; any failure is caught
     * and logged.
     */
    public void stopRangingBeacons(){
        try {
            Region region = new Region("myBeaons", null, null, null);
            try {
                beaconManager.stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            beaconManager.removeRangeNotifier(rangeNotifier);
            beaconManager.unbind(this);
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceFragmentV2 : stopRangingBeacons : ");
        }
    }

}
