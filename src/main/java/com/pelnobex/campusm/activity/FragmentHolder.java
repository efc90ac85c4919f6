package com.pelnobex.campusm.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.QRButtonActioner;
import com.pelnobex.campusm.action.AlertActionProvider;
import com.pelnobex.campusm.attendanceV2.ATMV2Insights;
import com.pelnobex.campusm.attendanceV2.AttendanceConfigurationParameters;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarDetailsFragment;
import com.pelnobex.campusm.blendedcalendar.CombiCalendarFragment;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.RecentsPane;
import com.pelnobex.campusm.dialog.FeedbackDialog;
import com.pelnobex.campusm.dialog.FileBrowserDialog;
import com.pelnobex.campusm.dialog.FileImporterDialog;
import com.pelnobex.campusm.dialog.NFCQRMultipleChoiceDialog;
import com.pelnobex.campusm.dialog.ShareDialog;
import com.pelnobex.campusm.fragment.Alerts;
import com.pelnobex.campusm.fragment.AlertsDetail;
import com.pelnobex.campusm.fragment.Browser;
import com.pelnobex.campusm.fragment.CMAUTHAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.fragment.Directory;
import com.pelnobex.campusm.fragment.DirectoryDetail;
import com.pelnobex.campusm.fragment.Downloads;
import com.pelnobex.campusm.fragment.FileViewer;
import com.pelnobex.campusm.fragment.GuideWeb;
import com.pelnobex.campusm.fragment.HomeWeb;
import com.pelnobex.campusm.fragment.ImageCropFragment;
import com.pelnobex.campusm.fragment.ImagePicker;
import com.pelnobex.campusm.fragment.LocationPicker;
import com.pelnobex.campusm.fragment.News;
import com.pelnobex.campusm.fragment.NewsView;
import com.pelnobex.campusm.fragment.NotificationSoundSettting;
import com.pelnobex.campusm.fragment.PostActionBrokerInterface;
import com.pelnobex.campusm.fragment.PreviousDownload;
import com.pelnobex.campusm.fragment.SSOAuthoriseWebFragment;
import com.pelnobex.campusm.fragment.Search;
import com.pelnobex.campusm.fragment.Settings;
import com.pelnobex.campusm.fragment.SettingsAttendance;
import com.pelnobex.campusm.fragment.SettingsDistance;
import com.pelnobex.campusm.fragment.SettingsNotifications;
import com.pelnobex.campusm.fragment.SettingsProfile;
import com.pelnobex.campusm.fragment.UnderMenu;
import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.fragment.beacons.BatteryInfoFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconCheckinHistroyFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconFlagNotAvailableFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterDetailsFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconRegisterRoomFragment;
import com.pelnobex.campusm.fragment.beacons.BeaconWelcomeFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportFinishedFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportIntroFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportSelectionFragment;
import com.pelnobex.campusm.fragment.beacons.report.AttendanceReportTextInputFragment;
import com.pelnobex.campusm.fragment.map.AroundHereFragment;
import com.pelnobex.campusm.fragment.map.CampusMapFragment;
import com.pelnobex.campusm.fragment.map.CatalogListFragment;
import com.pelnobex.campusm.fragment.map.GoogleMapFragment;
import com.pelnobex.campusm.fragment.map.ListMapFavFragment;
import com.pelnobex.campusm.fragment.map.OnLocationPermissionGrantedListener;
import com.pelnobex.campusm.fragment.map.PositionDetailFragment;
import com.pelnobex.campusm.fragment.map.PositionListFragment;
import com.pelnobex.campusm.fragment.pocketguide.GuideList;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.iaap.ProductsFragment;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.listener.OnQRScanListener;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.LaunchExternalAppHelper;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.PersonalizationConfigManager;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.FeedbackType;
import com.pelnobex.campusm.util.FeedbackTypeManager;
import com.pelnobex.campusm.util.ImagePickerUtil;
import com.pelnobex.campusm.util.LocationHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;
import com.pelnobex.campusm.util.TrackEventsHelper;
import com.pelnobex.campusm.util.timetable.main.TTStateManager;
import com.pelnobex.councilm.dialog.NotificationPromptDialog;
import com.pelnobex.councilm.dialog.PostcodeDialog;
import com.pelnobex.councilm.fragment.FlowServiceDetailForSchool;
import com.pelnobex.councilm.fragment.FlowServicesDetail;
import com.pelnobex.councilm.fragment.FlowServicesList;
import com.pelnobex.councilm.fragment.FlowWrapper;
import com.pelnobex.councilm.fragment.ReportProblem;
import com.pelnobex.councilm.object.CouncilAddress;
import com.pelnobex.councilm.object.FlowService;
import com.pelnobex.councilm.object.LocationBeacon;
import com.pelnobex.councilm.object.ProfileAddress;
import com.pelnobex.councilm.object.StartupFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class FragmentHolder extends AppCompatActivity implements OAuthHelper.oAuthRefreshHelperListener,
        OAuthHelper.OAuthLoginListener {


    /**
     * Application object cast from getApplication() in onCreate; many methods read the current
     * profile, startup data, defaults or database through it, so none of them may run before
     * onCreate has assigned it.
     */
    cmApp app;
    // Dialog requests
    public static final int DIALOG_POSTCODE = 0;
    public static final int DIALOG_CAMERA = 1;

    /**
     * PAGE_ codes are the keys that navigate(int, Fragment, Bundle) switches on; a code the switch
     * does not list, such as 2 or 3, leaves the destination null, so the content frame is shown
     * but nothing is pushed and backStackCount stays unchanged.
     */
    public static final int PAGE_HOME = 0;
    public static final int PAGE_CALENDAR_SELECT = 1;

    public static final int PAGE_DIRECTORY = 4;
    public static final int PAGE_DIRECTORY_DETAILS = 5;
    public static final int PAGE_GUIDE_LIST = 6;
    public static final int PAGE_GUIDE_WEB = 7;
    public static final int PAGE_DOWNLOADS = 8;
    public static final int PAGE_SETTINGS = 9;
    public static final int PAGE_SETTINGS_NOTIFICATIONS = 10;
    public static final int PAGE_SETTINGS_PROFILE = 11;
    public static final int PAGE_NEWS = 12;
    public static final int PAGE_NEWS_VIEW = 13;

    public static final int PAGE_ALERTS = 14;
    public static final int PAGE_ALERTS_DETAIL = 15;
    public static final int PAGE_WEBAPP = 16;
    public static final int PAGE_BROWSER = 17;
    public static final int PAGE_SEARCH = 18;
    public static final int PAGE_CAMPUS_MAP = 19;
    public static final int PAGE_CAMPUS_CATALOG = 20;
    public static final int PAGE_CAMPUS_POS = 21;
    public static final int PAGE_CAMPUS_POS_DETAIL = 22;
    public static final int PAGE_CAMPUS_MAP_VIEWER = 23;
    public static final int PAGE_MAP_AROUND_HERE = 24;
    public static final int PAGE_FILE_VIEWER = 25;
    public static final int PAGE_FILE_IMPORTER = 26;
    public static final int PAGE_FILE_DROPPER = 27;
    public static final int PAGE_VIEW_PRE_UPDATE = 28;
    public static final int PAGE_REPORT_IT = 29;
    //Flows
    public static final int PAGE_FLOW_WRAPPER = 30;
    public static final int PAGE_FLOW_LIST = 31;
    public static final int PAGE_SSO_AUTHORISE = 32;
    public static final int PAGE_SETTINGS_DISTANCE = 33;
    public static final int PAGE_FLOW_DETAIL = 34;
    public static final int PAGE_FLOW_DETAIL_SCHOOL = 35;
    public static final int PAGE_LOCATION_PICKER = 36;

    public static final int PAGE_GOOGLE_MAP_VIEWER = 37;

    // beacon view
    public static final int PAGE_BEACON_REGISTER = 38;
    public static final int PAGE_BEACON_REGISTER_DETAILS = 39;
    public static final int PAGE_BEACON_REGISTER_ROOM = 40;
    public static final int PAGE_SETTINGS_ATTENDANCE = 41;

    public static final int PAGE_IMAGE_CROPPER = 42;
    public static final int PAGE_LAUNCH_OTHER_APP = 43;
    public static final int PAGE_BATTERY = 44;

    public static final int PAGE_SOUND_NOTIFICATION_SETTING = 45;
    public static final int PAGE_BEACON_FLAG_NOT_AVAILABLE = 46;

    public static final int PAGE_COMBI_CALENDAR = 47;
    public static final int PAGE_COMBI_CALENDAR_DETAIL = 48;
    public static final int PAGE_BEACON_WELCOME = 49;
    public static final int PAGE_BEACON_CHECKIN_HISTORY = 50;

    public static final int PAGE_ATTENDANCE_REPORT_INTRO = 51;
    public static final int PAGE_ATTENDANCE_REPORT_SELECTION = 52;
    public static final int PAGE_ATTENDANCE_REPORT_TEXT_INPUT = 53;
    public static final int PAGE_ATTENDANCE_REPORT_FINISHED = 54;
    public static final int PAGE_CMAUTH_AUTHORISE = 55;
    public static final int PAGE_ATTENDANCE_V2 = 56;
    public static final int PAGE_IAAP = 57;

    /**
     * Notification category compared in handleNotificationAction; for this category the
     * notification action string is treated as a URL and run through ActionBroker's URL parsers
     * instead of being matched as an intent action.
     */
    public static final String PI_CATEGORY = "PI";
    static final String LOG_TAG = FragmentHolder.class.getSimpleName();

    /**
     * Request code for every runtime permission request made in this class;
     * onRequestPermissionsResult does not inspect the code and hands any result to the single
     * stored permissionListener.
     */
    public static final int INTENT_PERMISSION = 125;
    //QR
    public static final int SCANQR_REQUEST_CODE = 800;
    /**
     * Results with this code are handled by the activity itself: if the returned intent's action
     * is the ZXing scan action, its SCAN_RESULT string is treated as an NFC/QR payload after the
     * recents pane is closed.
     */
    public static final int TOUCHPOINT_QR_REQUEST_CODE = 900;

    public static final int REQUEST_BLUETOOTH_SCAN_PERMISSION = 999;

    /**
     * Static, so it is shared across activity instances and survives recreation; onResume sets it
     * when a CMAUTH profile has no stored token, and while it is true both onResume and a restored
     * onCreate show the startup password prompt and the biometric check is skipped.
     */
    public static boolean notAuthorisingOnStartUp = false;
    /**
     * Set just before the biometric prompt is posted so that later onResume calls, which check it,
     * do not queue a second prompt; onDestroy clears it.
     */
    public static boolean askForBiometricOnResume = false;

    // Extras Keys
    public static final String EXTRA_LAUNCH_LOCREF = "_launchLocref";
    /**
     * Only the presence of this key matters: onCreate then runs app.doStartup on a new background
     * thread.
     */
    public static final String EXTRA_SWITCHED_PROFILES ="_switchedProfiles" ;
    public static final String EXTRA_LAUNCH_CODE = "launchCode";


    // Public Variables
    public static String user_label = "authUsername";
    public static String password_label = "authPassword";
    public static String address_label = "authEndpoint";

    //Beacons
    public static final String EXTRA_BEACON_TYPE = "typeBeacon";
    public static final String EXTRA_BEACON_CB = "cb";
    public static final String EXTRA_BEACON_INCPOS = "includePos";

    //GPS
    public static final String EXTRA_LOCATION_TYPE = "typeLocation";
    public static final String EXTRA_LOCATION_CB = "cb";
    public static final String EXTRA_LOCATION_MAXAGE = "maxAge";
    public static final String EXTRA_LOCATION_REQUIREDACCURACY = "requiredAccuracy";
    public static final String EXTRA_LOCATION_TIMEOUT = "timeout";

    //QR
    public static final String EXTRA_QR_TYPE = "typeScanQR";
    public static final String EXTRA_QR_CB = "cb";

    //Profile Switch
    public static final String EXTRA_PROFILE_ID = "profile_id";
    public static final String EXTRA_PROMPT_CONFIRM = "prompt_confirm";
    public static final String EXTRA_PROMPT_CONFIRM_MESSAGE = "prompt_confirm_message";
    public static final String EXTRA_SHOW_ERROR_MESSAGE = "show_profile_switch_error_message";
    public static final String EXTRA_ERROR_MESSAGE = "profile_switch_error_message";

    //Image picker
    public static final String EXTRA_IMAGE_PARAM_BUNDLE = "image_param_bundle";

    // Private Members
    private Handler handler;
    /**
     * Default shared preferences, holding _appVersion, the promptfor_ and last_runtime_
     * flow-prompt keys and _combiCalActivityPaused; the USER_AUTHENTICATION_SUCCESSFULL flag lives
     * in the separate "cmPrefs" file.
     */
    private SharedPreferences prefs;

    /**
     * View with id root, captured by getRootViewBitmap.
     */
    private View rootView;

    /**
     * Fragment placed in the pane behind the sliding menu; refreshRecents forwards to it.
     */
    private UnderMenu underMenu;
    /**
     * Home web fragment, created in onCreate and placed in the home frame; it is never pushed on
     * the back stack, and both forceHomeScreenOnTop and onBackPressed call its onResume directly
     * after clearing the stack.
     */
    private HomeWeb homeFragment;
    private RecentsPane recentsPane;
    /**
     * Created afresh for each type-15 token request; authComplete uses whichever instance the
     * latest request created.
     */
    private OAuthHelper oAuthHelper;

    // Frames
    private FrameLayout contentFrame;
    private FrameLayout homeFrame;
    /**
     * Name of the web function that OAuth results are sent to; set from a type-15 action's
     * _callback extra and read later by the asynchronous token and refresh callbacks, so each
     * answer goes to the name set by the most recent request.
     */
    private String javascriptCallback;
    /**
     * Listener for the current beacon sampling window, registered with the app when the window
     * opens and removed 7.5 seconds later.
     */
    private OnBeaconInRangeListener beaconRangeListener;
    private TabLayout tabLayout;

    // not private dialog
    DialogFragment dialogFragment;
    FragmentManager fragmentManager;
    Toolbar toolbar;
    private PullToRefreshAttacher pullToRefreshAttacher;

    /**
     * Fragment most recently handed to a navigate transaction; within this class only navigate
     * assigns it. Results, back key presses and web callbacks are routed by testing its type.
     */
    Fragment currentFragment = null;

    /**
     * Count of pages pushed by navigate, kept beside the fragment manager's own stack: navigate
     * adds one, a back key press removes one, voidBackStack and onBackPressed reset it to 0, and
     * the report and importer removal helpers subtract fixed amounts. refreshRootView shows home
     * exactly when it is 0, and the value is saved as numRootFragments across recreation.
     */
    private int backStackCount = 0;
    /**
     * Saved and restored as ISFIRSTRUN; onCreate clears it once the home and under-menu fragments
     * are in place.
     */
    private boolean firstRun = true;
    /**
     * True while the home frame is the visible root; onCreateOptionsMenu uses it to pick the
     * personalised menu and show alerts and search, and updateTitle uses it to show the app name.
     */
    private boolean isRootHome = false;
    /**
     * One-shot switch: when true, the next back key press skips asking a WebApp to go back in its
     * own history, and onKeyDown clears it once that press reaches the stack pop.
     */
    private boolean ignoreWebViewBack = false;
    /**
     * Recomputed on each navigate that has a destination: true when a visible WebApp was found, in
     * which case the new page is added over it instead of replacing it.
     */
    boolean hasVisibleWebApp = false;
    /**
     * Display mode last set on the action bar: DISPLAY_SHOW_CUSTOM after one of the done bars and
     * DISPLAY_SHOW_TITLE after a reset without tabs; updateTitle re-applies the custom mode when
     * the up button is off.
     */
    private int actionBarMode = 0;

    /**
     * Tab index stored by callers and saved in instance state under two keys; this class only
     * reads it back and does not track the tab bar's own selection.
     */
    private int savedTabPosition = 0;


    /**
     * Extras of the last image-picker action; onActivityResult attaches a copy to the next result
     * that lacks the image parameter key and then clears it, so it is used at most once.
     */
    private Bundle pendingResultBundle;

    @Nullable
    private OnPermissionRequestListener permissionListener;

    /**
     * Distinct beacons seen during the current 7.5-second sampling window; cleared when a window
     * opens and serialised when it closes.
     */
    private ArrayList<Beacon> rangedBeacons = new ArrayList<>();

    /**
     * Receivers of every onActivityResult call, in insertion order; a listener that throws is
     * removed from the list.
     */
    ArrayList<OnActivityResultListener> activityResultListeners = new ArrayList<OnActivityResultListener>();

    /**
     * Receivers of notifyMoodleTokenSaved, called in insertion order.
     */
    ArrayList<OnMoodleTokenSavedListener> moodleTokenListeners = new ArrayList<OnMoodleTokenSavedListener>();

    /**
     * Roles appended by getSelectedProfile each time a profile matches; deliverPostcodeAddress
     * clears it before matching a new address.
     */
    private ArrayList<Object> matchedRoles = new ArrayList<Object>();

    /**
     * Choice dialog shown when an NFC/QR payload parses into more than one action.
     */
    private NFCQRMultipleChoiceDialog nfcQrChoiceDialog;

    public static boolean isNotAuthorisingOnStartUp() {
        return notAuthorisingOnStartUp;
    }

    public static void setNotAuthorisingOnStartUp(boolean notAuthorisingOnStartUp) {
        FragmentHolder.notAuthorisingOnStartUp = notAuthorisingOnStartUp;
    }

    /**
     * Only logs the prefixed message under the given tag; the exception is not rethrown, so
     * callers carry on or return their own fallback value.
     */
    private void reportError(Exception ex, String prefix, String tag) {
        Dbg.e(tag, prefix + ex.getMessage());
    }

    public Fragment getCurrentFragment() {

        return currentFragment;
    }

    public HashMap<String, Object> getSelectedProfile(String group) {

        // Returns the first profile in the current profile group whose matchingRoles contains
        // group, compared ignoring case, and records the matched role in matchedRoles; null when
        // no profile matches. Example: group "staff" with profiles [{matchingRoles:"student"},
        // {matchingRoles:["STAFF","admin"]}] returns the second profile and appends "STAFF".
        HashMap<String, Object> matchingProfile = null;
        HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);

        // build an arrayList of profiles
        ArrayList<HashMap<String, Object>> profiles = new ArrayList<HashMap<String, Object>>();
        if (profileGroup.get("profiles") instanceof ArrayList) {
            profiles = (ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
        } else { // only one profile so a hashmap add to an arrayList so this can be reused
            profiles.add((HashMap<String, Object>) profileGroup.get("profiles"));
        }

        // loop through profiles to find one with a matching role
        for (int i = 0; i < profiles.size(); i++) {


            if (profiles.get(i).containsKey("matchingRoles")) {

                // establish an arrayList of matchingRoles
                ArrayList data = new ArrayList<String>();
                if (profiles.get(i).get("matchingRoles") instanceof ArrayList) {
                    data = (ArrayList) profiles.get(i).get("matchingRoles");
                } else { // only one role so a hashmap add to an arrayList so this can be reused

                    // A lone map contributes only its roleName value and a plain string is used as
                    // the role itself; any other shape leaves the list empty, so that profile
                    // cannot match.
                    if (profiles.get(i).get("matchingRoles") instanceof HashMap) {
                        data.add((String) ((HashMap) profiles.get(i).get("matchingRoles")).get("roleName"));
                    } else if (profiles.get(i).get("matchingRoles") instanceof String) {
                        data.add(((String) profiles.get(i).get("matchingRoles")));
                    }
                }

                for (String role : (ArrayList<String>) data) // loop through matching roles
                {
                        // equalsIgnoreCase lets "Staff" match a group of "staff", and the stored
                        // role keeps the profile's own spelling.
                        if (role.equalsIgnoreCase(group))
                        {
                            matchedRoles.add(role);

                            matchingProfile = profiles.get(i);
                            break;
                        }
                }
            }

            // A match stops the outer loop, so the earliest matching profile wins; matchingProfile
            // is only set inside the containsKey branch, so the second test holds whenever the
            // first does.
            if (matchingProfile != null && matchingProfile.containsKey("matchingRoles")) {
                break;
            }

        }

        return matchingProfile;
    }

    /**
     * Counts tabs already added; tabs from setActionBarTabs appear only after its 200 ms delay, so
     * a call made straight after it can see 0.
     */
    public int getTabCount() {
        return tabLayout.getTabCount();
    }

    /**
     * Flattens JSON object text into "key:value" strings by deleting every brace and double quote
     * and splitting on commas; e.g. {"a":"1","b":"2"} gives ["a:1", "b:2"]. Nested objects lose
     * their structure, and a value containing a comma is split in two.
     */
    public static String[] parseBaseJson(String json) {


        // remove the brackets from the json
        String newString = json.replace("{", "");
        newString = newString.replace("}", "");
        // get the key value pairs by splitting the data by commas
        String[] pairs = newString.replace("\"", "").split(",");


        return pairs;
    }


    /**
     * Duplicates are detected with contains, which uses equals, so adding the same listener twice
     * registers it once.
     */
    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if (!activityResultListeners.contains(listener)) {
            activityResultListeners.add(listener);
        }
    }


    /**
     * Implements Serializable; subclasses receive the activity's onActivityResult arguments, with
     * data replaced by an empty Intent when the result carried none.
     */
    public static abstract class OnActivityResultListener implements Serializable {
        public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    }


    public void addOnMoodleTokenSavedListeners(OnMoodleTokenSavedListener listener) {
        if (!moodleTokenListeners.contains(listener)) {
            moodleTokenListeners.add(listener);
        }
    }

    public static abstract class OnMoodleTokenSavedListener {
        public abstract void onMoodleTokenSaved();
    }

    /**
     * Registers a view with the shared pull-to-refresh attacher; the listener fires when the user
     * pulls on that view, and setPullToRefreshComplete ends the indicator.
     */
    public void addRefreshableViewToRefresher(View refreshableView,
                                              PullToRefreshAttacher.OnRefreshListener listener) {
        pullToRefreshAttacher.addRefreshableView(refreshableView, listener);
    }

    public void addRefreshableViewToRefresher(View refreshableView, PullToRefreshAttacher.ViewDelegate delegate, PullToRefreshAttacher.OnRefreshListener listener){
        pullToRefreshAttacher.addRefreshableView(refreshableView, delegate, listener);
    }

    @Override
    public void authComplete(String state, String serviceId) {
        // Login callback from OAuthHelper: looks up the service's oAuthCallbackType and asks the
        // helper created by the latest type-15 request to exchange the returned state for a token,
        // so oAuthHelper must already exist.
        HashMap<String, String> serviceData = app.getDetailsForServiceId(serviceId);
        oAuthHelper.doUpdateTokenWithCode(this, state, serviceId, serviceData.get("oAuthCallbackType"));
    }

    /**
     * Hides the tab bar and drops its tabs; the tab-selected listener added by setActionBarTabs
     * stays attached until the next setActionBarTabs call clears it.
     */
    public void clearActionBarTabs() {
        tabLayout.setVisibility(View.GONE);
        tabLayout.removeAllTabs();
    }

    public void closeSlidingMenu() {
        recentsPane.closePane();
    }

    public void openSlidingMenu() {
        recentsPane.openPane();
    }

    public boolean isSlidingPanelOpen() {
        return recentsPane.isOpen();
    }


    /**
     * method returns bool depending on whether the user is anonymous
     *
     * @return boolean
     */
    public boolean isProfileAnon() {


        // Anonymous means none of the five authenticated profile kinds is the current one, which
        // isCurrentProfile reports as -1 for each; if the check throws, the method answers false.
        boolean isAnon = false;
        try {
            SwitchProfileHelper switchProfile = new SwitchProfileHelper(FragmentHolder.this);

            int profileAUTH = switchProfile.isCurrentProfile("AUTHGROUP");
            int profileSSO = switchProfile.isCurrentProfile("SSOGROUP");
            int profileCMAUTH = switchProfile.isCurrentProfile("CMAUTH");
            int profileOAUTH = switchProfile.isCurrentProfile("OAUTH");
            int profileGROUP = switchProfile.isCurrentProfile("GROUP");

           if (profileCMAUTH == -1 && profileAUTH == -1 && profileSSO == -1 && profileGROUP == -1 && profileOAUTH == -1) {
                isAnon = true;
            }
        } catch (Exception ex) {
            reportError(ex, "", "FragmentHolder : isProfileAnon : ");
            return false;
        }



        return isAnon;
    }

    public void continueOnResumeCallback() {


        // Second half of resume, run directly by onResume: it rebuilds the root view, re-registers
        // app listeners, runs any pending NFC URL and notification action, then handles the
        // launching intent's extras and finally calls app.doResume. Everything sits inside one
        // try, so a failure at any step skips the steps after it.
        try {
            // The size is discarded; the call only fetches the recents list for the current
            // profile, and if it throws, the catch below skips the rest of the resume work.
            app.recentManager.getRecentMenuItemByProfileID(app.profileId).size();

            // Run first so the home or content frame and the up button match backStackCount before
            // any navigation below.
            refreshRootView();

            app.setGoHomeListener(new GoHomeListener(this));

            performNFCAction();

            TrackEventsHelper.setProperties(app, FragmentHolder.this);

            // A notification action stored before this resume is handled now; the listener
            // registered next handles ones that arrive while the activity is in the foreground.
            if (app.getNotificationAction() != null) {
                handleNotificationAction();
            }

            app.setCurrentlyInForeground(true);

            app.addNotificationActionListener(new cmApp.NotificationActionListener() {
                @Override
                public void notificationActionChanged() {
                    handleNotificationAction();
                }
            });

            if (getIntent().getExtras() != null) {

                // Posted so the launch code is acted on after the current main-thread message,
                // once the resume work here has finished.
                handler.post(new Runnable() {
                    public void run() {
                        if (getIntent().getExtras().containsKey(EXTRA_LAUNCH_CODE)) {

                            ActionBroker actionBroker = new ActionBroker(FragmentHolder.this);
                            String launchCode =  getIntent().getExtras().getString(EXTRA_LAUNCH_CODE);

                            String productScreenType = getIntent().getExtras().getString("notificationType");
                            // Handle ATM2 push notification
                            if(launchCode.equals(ActionBroker.MENU_OPTION_ATTENDANCEV2)) {
                                app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_HIT_ATMV2_NOTIFICATION);
                                Dbg.i("FragmentHolder : onResume() : ", "Received intent for ATM2");

                                int pageCode = actionBroker.getFragmentFromMenuCode(launchCode);

                                String productScreenUrl = "";
                                if(productScreenType.equals("student")) {
                                    productScreenUrl = app.startupData.get("webHost") + "/" + app.getResources().getString(R.string.campusmUrlSchemeForProductScreens) + "/" + AttendanceConfigurationParameters.attendanceProductName + "/" + AttendanceConfigurationParameters.attendanceScreenNameForStudent;
                                } else if(productScreenType.equals("lecturer")) {
                                    productScreenUrl = app.startupData.get("webHost") + "/" + app.getResources().getString(R.string.campusmUrlSchemeForProductScreens) + "/" + AttendanceConfigurationParameters.attendanceProductName + "/" + AttendanceConfigurationParameters.attendanceScreenNameForLecturer;

                                }

                                Bundle notificationBundle = new Bundle();
                                notificationBundle.putString("atmUrl", productScreenUrl);
                                notificationBundle.putString("screenType", productScreenType);
                                navigate(pageCode, notificationBundle);
                            } else {
                                int menuIndex = actionBroker.findMenuIndexFromMCode(launchCode);

                                if (menuIndex >= 0) {
                                    // the menu item was found
                                    performAction(actionBroker.doMenuItem(menuIndex, -1));
                                } else {
                                    // check for a fragment
                                    int pageCode = actionBroker.getFragmentFromMenuCode(launchCode);

                                    if (pageCode >= 0) {
                                        // The passed in code was found, navigate to the screen
                                        navigate(pageCode, null);
                                    } else {
                                        String mCodeURL = "campusm://menu?menucode=" + getIntent().getExtras().getString(EXTRA_LAUNCH_CODE);
                                        ActionBroker.ActionInstance actionInstance =
                                                actionBroker.parseUrlAction(mCodeURL, false);
                                        performAction(actionInstance);
                                    }
                                }
                            }

                            // Removed after handling so a later resume with the same intent does
                            // not open the page again.
                            getIntent().removeExtra(EXTRA_LAUNCH_CODE);
                        }

                    }
                });

                // Opens the alerts list at once while alert data and count are refreshed on a
                // separate thread, so the list may first show the alerts stored before that
                // refresh.
                if (getIntent().getAction() != null && getIntent().getAction().equals("com.pelnobex.campusm.SHOWALERTS")) {
                    navigate(PAGE_ALERTS, null);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            app.updateAlerts();
                            app.doRefreshUpdateAlertsCount();

                        }
                    }).start();

                }
                // Poll product-screen URLs arriving as the intent action are parsed with the
                // current URL parser, falling back to the legacy parser when that returns null;
                // PI-category notifications use the same two-step parsing.
                if (getIntent().getAction() != null && getIntent().getAction().startsWith("campusm://productscreen/polls/polls/")) {
                    String url = getIntent().getAction();

                    if (url != null && !url.isEmpty()) {

                        ActionBroker actionBroker = new ActionBroker(FragmentHolder.this);

                        ActionBroker.ActionInstance actionInstance =
                                actionBroker.parseUrlAction(url, true);

                        if (actionInstance != null)
                            performAction(actionInstance);
                        else {
                            ActionBroker.ActionInstance actionInstanceLegacy =
                                    actionBroker.parseUrlActionLegacy(url);
                            performAction(actionInstanceLegacy);
                        }
                    }
                }
            } else {
                Dbg.e("FRAGHOLDER", "No Intent Args (Sad trombone)");
            }

            // Called last, after the intent has been processed and all listeners are in place.
            app.doResume(FragmentHolder.this);
        } catch (Exception ex) {
            reportError(ex, "", "FragmentHolder : continueResumeCallback : ");
        }


    }


    public void doDialogReturnForFileViewController() {

        // Only a current FileViewer receives the dialog return; with any other current page the
        // call does nothing.
        if (currentFragment != null && currentFragment instanceof FileViewer) {

            FileViewer fileViewer = (FileViewer) currentFragment;
            fileViewer.doDialogReturn();
        }
    }


    /**
     * Pops every pushed page and resets backStackCount, then calls the home fragment's onResume
     * directly so its resume logic runs again although it was never removed.
     */
    public void forceHomeScreenOnTop() {
        // just ensure we are on the top of the stack

        voidBackStack();
        homeFragment.onResume();
    }

    /**
     * Re-runs Settings.onResume only when settings is the current page; otherwise nothing happens.
     */
    public void forceSettingFragmentFreshOnMainThread() {
        if (currentFragment instanceof Settings) {
            ((Settings) currentFragment).onResume();
        }
    }


    public String getAuthAccess(String keyName) {
        // Returns the value stored under keyName in the current profile group's authAccess map, or
        // null when the map or key is absent; used for the address, user and password handed to
        // the postcode dialog.
        String value = null;

        HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);

        HashMap<String, String> authData = (HashMap<String, String>) profileGroup.get("authAccess");


        if (authData != null && authData.containsKey(keyName)) {

            value = authData.get(keyName);
        }


        return value;

    }

    public Bitmap getRootViewBitmap() {

        // Destroys and rebuilds the root view's drawing cache so the capture reflects the current
        // screen, then copies it into a new RGB_565 bitmap (no alpha, 2 bytes per pixel) that
        // stays usable after the cache is disabled; the root view's cache is left disabled
        // afterwards although onCreate had enabled it.
        rootView.destroyDrawingCache();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache();
        Bitmap b = rootView.getDrawingCache().copy(Bitmap.Config.RGB_565, false);
        rootView.setDrawingCacheEnabled(false);

        return b;
    }

    public int getSavedTabPosition() {
        return savedTabPosition;
    }

    public void loadBlankHomePage() {

        // Both home-page loaders do nothing until onCreate has created the home fragment.
        if (homeFragment != null) {
            homeFragment.loadBlankPage();

        }
    }

    public void loadHomePage() {

        if (homeFragment != null) {
            homeFragment.loadHomePage();

        }
    }

    /**
     * Shorthand for navigating by page code only, with no prebuilt fragment.
     */
    public void navigate(int pageToGoTo, Bundle data) {
        navigate(pageToGoTo, null, data);
    }

    public void notifyMoodleTokenSaved() {
        // go through moodle token listeners array list and notify each one
        for (int i = 0; i < moodleTokenListeners.size(); i++) {

            moodleTokenListeners.get(i).onMoodleTokenSaved();
        }
    }


    /**
     * function handles the return from an attempted authentication, reporting the values to the client
     *
     * @param serviceId
     */
    @Override
    public void oAuthTokenComplete(String serviceId) {

        // Answers the web page that asked for a token: reads the cached access token for the
        // service and its oAuthScope and sends javascriptCallback("success", {accessToken,
        // expires, type, scope}), or ("error","NO_ACCESS_TOKEN") when none is cached. If the
        // current page is not a PostActionBrokerInterface nothing is sent.
        HashMap<String, String> serviceData = app.getDetailsForServiceId(serviceId);

        HashMap<String, Object> token = app.getToken(serviceId, "accessToken", serviceData.get("oAuthScope"));

        if (token != null) {
            // return the token
            JsonObject returnData = new JsonObject();
            returnData.addProperty("accessToken", (String) token.get("token"));
            // Long.parseLong turns the stored string into a JSON number, e.g. expiryDate "3600"
            // becomes 3600; a missing or non-numeric expiryDate throws here.
            returnData.addProperty("expires", Long.parseLong((String) token.get("expiryDate")));
            returnData.addProperty("type", (String) token.get("type"));
            returnData.addProperty("scope", (String) token.get("scope"));


            // The JSON text is placed directly in the argument list, so the page receives an
            // object literal rather than a quoted string.
            String url = "javascript:" + javascriptCallback + "(\"success\"," + returnData.toString() + ")";


            if (currentFragment instanceof PostActionBrokerInterface) {
                ((PostActionBrokerInterface) currentFragment).loadData(url);
            }
        } else {

            String url = "javascript:" + javascriptCallback + "(\"error\",\"NO_ACCESS_TOKEN\")";

            if (currentFragment instanceof PostActionBrokerInterface) {
                ((PostActionBrokerInterface) currentFragment).loadData(url);
            }

        }


    }

    @Override
    public void oAuthTokenFailed(String serviceId) {

        // Sends the same NO_ACCESS_TOKEN error that oAuthTokenComplete sends when no token is
        // cached.
        String url = "javascript:" + javascriptCallback + "(\"error\",\"NO_ACCESS_TOKEN\")";

        if (currentFragment instanceof PostActionBrokerInterface) {
            ((PostActionBrokerInterface) currentFragment).loadData(url);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result routing: while a WebApp or ProductsFragment is current the last dialog is
        // dismissed and only the two image-picker codes and SCANQR_REQUEST_CODE go on; what goes
        // on reaches every registered listener first, then the touchpoint QR and attendance
        // location checks below.
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment instanceof WebApp || currentFragment instanceof ProductsFragment) {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
            }

            // Returning here keeps every other code, including TOUCHPOINT_QR_REQUEST_CODE, from
            // the listeners and the checks below while those pages are current.
            if (requestCode != ImagePickerUtil.REQUEST_TAKE_PICTURE && requestCode != ImagePickerUtil.REQUEST_USE_EXISTING && requestCode != SCANQR_REQUEST_CODE)
                return;
        }
        // Listeners and the checks below can rely on a non-null Intent.
        if (data == null) {
            data = new Intent();
        }
        // Only the first result after an image-picker action gets the pending bundle, because the
        // field is cleared once a copy is attached.
        if (!data.hasExtra(EXTRA_IMAGE_PARAM_BUNDLE) && pendingResultBundle != null) {
            data.putExtra(EXTRA_IMAGE_PARAM_BUNDLE, new Bundle(pendingResultBundle));
            pendingResultBundle = null;
        }

        for (int i = 0; i < activityResultListeners.size(); i++) {
            final OnActivityResultListener listener = activityResultListeners.get(i);
            try {
                listener.onActivityResult(requestCode, resultCode, data);
            } catch (Exception fe) {
                // remove(i--) drops the failing listener and steps the index back, so the listener
                // that shifted into slot i is not skipped by the loop's i++.
                activityResultListeners.remove(i--);
                Dbg.e(LOG_TAG, "error on parsing photo data", fe);
                fe.printStackTrace();
            }
        }

        // Touchpoint scans are handled here rather than by a listener; a payload is only acted on
        // when the result intent carries the ZXing SCAN action.
        if (requestCode == TOUCHPOINT_QR_REQUEST_CODE) {
            String action = data.getAction();

            if (action != null && action.equals("com.google.zxing.client.android.SCAN")) {
                String payload = data.getStringExtra("SCAN_RESULT");
                Dbg.e("FRAGHOLDER", "Scanned result: " + payload);

                if (recentsPane.isOpen()) {
                    recentsPane.closePane();
                }
                handleNfcQrPayload(payload);
            }
        }

        // Applies only when location settings were declined for the attendance v2 request and GPS
        // check-in validation is switched on; the dialog's OK and Cancel go to
        // LocationSettingsOkListener and LocationSettingsCancelListener.
        if (requestCode == AttendanceV2Fragment.ATM2_LOCATION_SERVICE_REQUEST_CODE && resultCode == RESULT_CANCELED) {
            // The user was asked to change settings, but chose not to

            GPSCheckinSettings gps = new GPSCheckinSettings(app);
            if (gps.getGeolocationValidate()) {

                try {
                    new AlertDialog.Builder(FragmentHolder.this).setTitle(getString(R.string.lp_locationSettingAlertTitle)).setMessage(getString(R.string.lp_locationSetttingsMessage)).setPositiveButton("OK", new LocationSettingsOkListener(FragmentHolder.this)).setNegativeButton("Cancel", new LocationSettingsCancelListener(FragmentHolder.this)).show();

                } catch (Exception ex) {
                    reportError(ex, "", "FragmentHolder : showLocationServiceRequiredAlert : ");
                }


            }
        }
    }

    @Override
    public void onBackPressed() {

        // Unlike the back key in onKeyDown, which pops one page, this pops every page in one
        // inclusive pop, resets backStackCount and re-runs the home fragment's onResume; the
        // toolbar up button and the attendance and products back handling reach home this way.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backStackCount = 0;
        homeFragment.onResume();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Crash and analytics reporting starts before super.onCreate when the crash-report boolean
        // resource is set, and any failure to start it is ignored.
        if (getResources().getBoolean(R.bool.hockeyAppCrashReportsEnabled)) {
            String appId = getString(R.string.HOCKEYAPP_APP_ID);

            try {
                AppCenter.start(getApplication(), appId, Analytics.class, Crashes.class);
                Crashes.setListener(new CrashListener(this));
            } catch (Exception ex) {
                ex.toString();
            }
        }
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below; the toolbar becomes the support
        // action bar, which later methods reach through getSupportActionBar.
        setContentView(R.layout.activity_fragment_holder);
        // use toolBar for actionBar
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tabBar);
        setSupportActionBar(toolbar);
        app = (cmApp) getApplication();
        rootView = findViewById(R.id.root);
        // Drawing cache enabled from the start; getRootViewBitmap rebuilds it on each capture.
        rootView.setDrawingCacheEnabled(true);
        handler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Records the installed versionCode on every creation; refreshRootView records it again
        // whenever home is shown.
        saveAppVersion();


        // assign alert listener to this activity
        app.setAlertUpdateListener(new AlertUpdateListener(this));

        // PullToRefresh attacher to activate the pull to refresh function
        pullToRefreshAttacher = PullToRefreshAttacher.get(this);
        // The pull-to-refresh header uses the default action-bar background drawable.
        pullToRefreshAttacher.getHeaderView().findViewById(R.id.ptr_content).setBackground(getResources().getDrawable(R.drawable.bg_ab_default));

        contentFrame = findViewById(R.id.fvContent);
        homeFrame = findViewById(R.id.fvHome);
        recentsPane = findViewById(R.id.slidingMenu);
        // 200 is the parallax distance passed to the sliding pane; with the shadow drawable and
        // translucent black fade colour it styles the recents pane.
        recentsPane.setParallaxDistance(200);
        recentsPane.setShadowDrawable(getResources().getDrawable(R.drawable.bg_drawer_shadow));
        recentsPane.setSliderFadeColor(getResources().getColor(R.color.black_trans));
        FrameLayout fvBackContent = findViewById(R.id.fvBackContent);
        // The pane behind the sliding content, with all its children, is hidden from accessibility
        // services.
        fvBackContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // FragmentPanelListener receives the recents pane's slide events.
        recentsPane.setPanelSlideListener(new FragmentPanelListener(this));

        final ActionBar ab = getSupportActionBar();

        ActionBarIconUtilKt.setActionBarIcon(this, toolbar);

        fragmentManager = getSupportFragmentManager();

        // Registered before any transaction, so back-stack changes from navigate, voidBackStack
        // and the removal helpers all reach BackStackChangedListener.
        fragmentManager.addOnBackStackChangedListener(new BackStackChangedListener(this));

        // if the app isn't set up yet, do so.
        if (app.startupData == null || app.startupData.isEmpty()) {
            app.loadState();
        }

        // Restores the values saved by onSaveInstanceState; backStackCount comes back from
        // numRootFragments, so the restored count decides below whether home is the root.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ISFIRSTRUN")) {
                firstRun = savedInstanceState.getBoolean("ISFIRSTRUN");
            }

            if (savedInstanceState.containsKey("numRootFragments")) {
                backStackCount = savedInstanceState.getInt("numRootFragments", 0);
            }

            // The saved tab position is re-applied only when the action bar is in tab navigation
            // mode.
            if(ab.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                ab.setSelectedNavigationItem(savedInstanceState.getInt("actionBarTabPosition", 0));
            }

            savedTabPosition = savedInstanceState.getInt("savedTabPosition");
            // An open startup password prompt is dismissed and recreated for this new activity
            // instance.
            if (notAuthorisingOnStartUp) {
                app.dismissPasswordPromptForStartupNotAuthorising();
                app.createPasswordPromptForStartupNotAuthorising(this);
            }
        }


        // The home fragment is created and the home frame replaced on every creation, restored or
        // not.
        if (homeFragment == null) {
            homeFragment = new HomeWeb();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.replace(R.id.fvHome, homeFragment);
        transaction.commit();

        // isRootHome is only set true here; with a restored non-zero count it keeps its default
        // false.
        if (backStackCount == 0) {
            isRootHome = true;
        }

        if (underMenu == null) {
            underMenu = new UnderMenu();
        }

        // commitAllowingStateLoss lets the under-menu commit go ahead even if state has already
        // been saved, accepting that this transaction may not be restored.
        FragmentTransaction transaction2 = fragmentManager.beginTransaction();
        transaction2.replace(R.id.fvBackContent, underMenu);
        transaction2.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        transaction2.commitAllowingStateLoss();

        if (firstRun) {
            firstRun = false;
        }

        // Extras handled at creation: a profile switch restarts startup on a background thread, a
        // location reference becomes an NFC/QR payload, and showAlerts equal to "true" opens the
        // alerts list.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_SWITCHED_PROFILES)) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        app.doStartup(FragmentHolder.this, false, true);
                    }
                }).start();
            }

            if (getIntent().getExtras().containsKey(EXTRA_LAUNCH_LOCREF)) {
                handler.post(new Runnable() {
                    public void run() {
                        String nfcUrl = app.defaults.getProperty("nfcqrHostDomain") + "beacon?actionid=" + getIntent().getStringExtra(EXTRA_LAUNCH_LOCREF);
                        handleNfcQrPayload(nfcUrl);
                    }
                });
            }
            if(getIntent().getExtras().containsKey("showAlerts")){
                if(getIntent().getExtras().getString("showAlerts").equals("true"))
                    navigate(PAGE_ALERTS,null);
            }
        }
        // Reports the app open to RateUsManager, with a RateUsHost wrapping this activity.
        com.pelnobex.campusm.util.RateUsManager.appOpened(this, new com.pelnobex.campusm.fragment.RateUsHost(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On the home root with personalisation enabled the personalised menu is used and its
        // arrange item is titled; otherwise the basic menu is used and its download item gets the
        // count appended, e.g. "Downloads (3)" when app.getNumberOfDownload() returns 3.
        if (PersonalizationConfigManager.INSTANCE.getEnabled() && isRootHome) {
            getMenuInflater().inflate(R.menu.generic_basic_personalised, menu);
            MenuItem arrangeItem = menu.findItem(R.id.action_arrange);
            // Each item title is passed through DataHelper.getDatabaseString, starting from the
            // title in the menu resource.
            arrangeItem.setTitle(DataHelper.getDatabaseString(arrangeItem.getTitle().toString()));
        } else {
            getMenuInflater().inflate(R.menu.generic_basic, menu);
            MenuItem downloadItem = menu.findItem(R.id.action_download);
            downloadItem.setTitle(DataHelper.getDatabaseString(downloadItem.getTitle().toString()));
            int numberOfDownload = app.getNumberOfDownload();
            if (numberOfDownload > 0) {
                downloadItem.setTitle(downloadItem.getTitle() + " (" + numberOfDownload + ")");
            }
        }
        MenuItem alertItem = menu.findItem(R.id.action_alert);
        alertItem.setTitle(DataHelper.getDatabaseString(alertItem.getTitle().toString()));
        MenuItem searchItem = menu.findItem(R.id.action_global_search);
        searchItem.setTitle(DataHelper.getDatabaseString(searchItem.getTitle().toString()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            searchItem.setContentDescription(DataHelper.getDatabaseString("search box"));
        }
        MenuItem alertStaticItem = menu.findItem(R.id.action_alert_static);
        alertStaticItem.setTitle(DataHelper.getDatabaseString(alertStaticItem.getTitle().toString()));
        MenuItem scanItem = menu.findItem(R.id.action_scan);
        scanItem.setTitle(DataHelper.getDatabaseString(scanItem.getTitle().toString()));
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setTitle(DataHelper.getDatabaseString(shareItem.getTitle().toString()));
        MenuItem feedbackItem = menu.findItem(R.id.action_feedback);
        feedbackItem.setTitle(DataHelper.getDatabaseString(feedbackItem.getTitle().toString()));
        feedbackItem.setVisible(FeedbackTypeManager.INSTANCE.shouldShowInMenu());
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        settingsItem.setTitle(DataHelper.getDatabaseString(settingsItem.getTitle().toString()));

        // Alerts and search only appear on the home root: alerts as an always-shown action when
        // app.alertCount is above 0, search always shown there; on any other page both are hidden.
        if (isRootHome) {
            MenuItem alertMenuItem = menu.findItem(R.id.action_alert);
            if (app.alertCount > 0) {
                alertMenuItem.setVisible(true);
                MenuItemCompat.setShowAsAction(alertMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                alertMenuItem.setVisible(false);
            }
            menu.findItem(R.id.action_global_search).setVisible(true);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.action_global_search), MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.findItem(R.id.action_alert).setVisible(false);
            menu.findItem(R.id.action_global_search).setVisible(false);
        }

        // The scan item is hidden only when showNFCQR is exactly "N".
        if (app.defaults.getProperty("showNFCQR").equals("N")) {
            menu.findItem(R.id.action_scan).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is prepared, a click on the alert action view is set to open the
        // alerts list; the provider is only present when the alert item uses AlertActionProvider.
        AlertActionProvider alertActionProvider = (AlertActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_alert));
        if (alertActionProvider != null) {
            alertActionProvider.setOnClickAction(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigate(PAGE_ALERTS, null);
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, ends by closing the sliding menu and reporting the event
        // consumed; the up button goes through onBackPressed, which returns to home in one step.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_alert_static:
                navigate(PAGE_ALERTS, null);
                break;
            case R.id.action_arrange:
                if (homeFragment != null) {
                    homeFragment.toggleConfigureMode();
                }
                break;
            case R.id.action_download:
                navigate(PAGE_DOWNLOADS, null);
                break;
            case R.id.action_feedback:
                app.removeGoHomeListener();
                showFeedbackOptionDialog();
                break;
            case R.id.action_global_search:
                navigate(PAGE_SEARCH, null);
                break;
            case R.id.action_scan:
                handleQRAction();
                break;
            case R.id.action_settings:
                navigate(PAGE_SETTINGS, null);
                break;
            case R.id.action_share:
                DialogFragment shareDialog = new ShareDialog();
                shareDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
                shareDialog.show(getSupportFragmentManager(), "_SHAREDIALOG");
                break;
            default:
                break;
        }
        closeSlidingMenu();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key priority: close an open recents pane; let an attendance v2 or products page
        // consume it, or go home when they do not; let a WebApp go back in its own history unless
        // ignoreWebViewBack is set; otherwise pop one page. An exception in these checks falls
        // through to the single pop.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (recentsPane.isOpen()) {
                    recentsPane.closePane();
                    return true;
                }
                if (currentFragment instanceof AttendanceV2Fragment) {
                    if (!((AttendanceV2Fragment) currentFragment).onKeyDown()) {
                        onBackPressed();
                        return false;
                    }
                    return true;
                }
                if (currentFragment instanceof ProductsFragment) {
                    if (!((ProductsFragment) currentFragment).onKeyDown()) {
                        onBackPressed();
                        return false;
                    }
                    return true;
                }
                if (currentFragment instanceof WebApp && !ignoreWebViewBack && ((WebApp) currentFragment).onBackPressed()) {
                    return true;
                }
            } catch (Exception ex) {
                reportError(ex, "", "FragmentHolder : onKeyDown");
            }
            // The counter is lowered before the pop so it matches the stack once
            // super.onBackPressed removes one entry.
            ignoreWebViewBack = false;
            backStackCount--;
            super.onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Timetable state is persisted on every pause; for a CMAUTH profile the home page is
        // blanked, and onResume decides whether to load it again.
        TTStateManager.INSTANCE.persist(getApplicationContext());
        if (new SwitchProfileHelper(this).isCurrentProfile("CMAUTH") >= 0) {
            loadBlankHomePage();
        }
        try {
            app.removeGoHomeListener();
        } catch (Exception ex) {
            Dbg.e("PROFILE", "isChangingProfile: " + ex.toString());
            ex.printStackTrace();
        }
        app.setCurrentlyInForeground(false);
        try {
            // Insight records are uploaded on a named background thread, so the pause does not
            // wait for the upload.
            Runnable uploadInsights = new Runnable() {
                @Override
                public void run() {
                    app.uploadInsightRecords();
                }
            };
            new Thread(null, uploadInsights, "uploadInsightBackground").start();
        } catch (Exception ex) {
            Dbg.e("FragmentHolder: onPause", "error uploading insight hits", ex);
            ex.printStackTrace();
        }
        // Pause time is stored twice: _combiCalActivityPaused in default preferences, and the
        // biometric background timestamp that onResume compares with the startup biometric
        // timeout.
        prefs.edit().putLong("_combiCalActivityPaused", System.currentTimeMillis()).apply();
        BiometricActivity.saveBiometricBackgroundTimestamp(app, System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Home page choice: offline always loads it; for a CMAUTH profile, a token about to expire
        // forces a logout dialog, a missing token (when not already flagged) sets the
        // startup-not-authorising flag and blanks the page, and otherwise the page loads; other
        // profiles load it directly.
        if (!NetworkHelper.isNetworkConnected(this)) {
            loadHomePage();
        } else if (new SwitchProfileHelper(this).isCurrentProfile("CMAUTH") >= 0) {
            HashMap<String, Object> profileGroup = app.getProfileGroupByProfileID(app.profileId);
            String ldapServiceAccess = app.getAuthInfoFromProfileGroup(profileGroup).get("ldapServiceAccess");
            if (app.isCMAUTHTokenAboutToExpire(app.getCMAUTHToken(ldapServiceAccess))) {
                String title = DataHelper.getDatabaseString(getString(R.string.lp_forcelogout));
                String message = DataHelper.getDatabaseString(getString(R.string.lp_forcelogout_message));
                DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        app.doLogout(FragmentHolder.this);
                    }
                };
                // setCancelable(false) stops back presses and outside taps from dismissing the
                // dialog, key events also go to ForceLogoutKeyListener, and the OK button logs the
                // user out.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title).setMessage(message)
                        .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), logoutListener)
                        .setCancelable(false)
                        .setOnKeyListener(new ForceLogoutKeyListener(this));
                builder.create().show();
            } else if (ldapServiceAccess != null && app.getCMAUTHToken(ldapServiceAccess) == null && !isNotAuthorisingOnStartUp()) {
                setNotAuthorisingOnStartUp(true);
                loadBlankHomePage();
            } else {
                loadHomePage();
            }
        } else {
            loadHomePage();
        }

        // While the flag is set the startup password prompt is created on each resume and the
        // biometric path below is skipped in favour of continueOnResumeCallback.
        if (notAuthorisingOnStartUp) {
            app.createPasswordPromptForStartupNotAuthorising(this);
        }

        if (!notAuthorisingOnStartUp) {
            KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(KEYGUARD_SERVICE);
            // A biometric prompt is considered only when startup biometrics are set to 1, the
            // device has a secure lock screen, the profile is not anonymous, no prompt is already
            // pending and the user is not already marked authenticated; failing any of these
            // resumes normally.
            if (BiometricActivity.getStartupBiometricSetting(app) == 1 && keyguardManager.isKeyguardSecure()
                    && !isProfileAnon() && !askForBiometricOnResume
                    && !BiometricActivity.getUserAuthenticationStatus(app)) {
                int userBiometricSetting = BiometricActivity.getUserBiometricSetting(app);
                int startupBiometricSetting = BiometricActivity.getStartupBiometricSetting(app);
                // Only user settings 101 and 102 lead to a prompt; other values resume without
                // one.
                if (startupBiometricSetting == 1 && (userBiometricSetting == 101 || userBiometricSetting == 102)) {
                    int startupBiometricTimeout = BiometricActivity.getStartupBiometricTimeout(app);
                    long backgroundTimestamp = BiometricActivity.getBiometricBackgroundTimestamp(app);
                    // skip the biometric prompt if the app was only in the background for a short time
                    if (startupBiometricTimeout > 0 && backgroundTimestamp > 0
                            && System.currentTimeMillis() - backgroundTimestamp < startupBiometricTimeout * 1000) {
                        // Example: timeout 30 and the app backgrounded 20000 ms ago gives 20000 <
                        // 30 * 1000, so resume continues without a prompt; at 45000 ms the prompt
                        // is shown. A timeout or timestamp of 0 turns this shortcut off.
                        continueOnResumeCallback();
                        return;
                    }
                    try {
                        askForBiometricOnResume = true;
                        // Posted with no delay, so the prompt runnable runs after onResume
                        // returns; this method does not call continueOnResumeCallback on this
                        // path.
                        new Handler(Looper.getMainLooper()).postDelayed(new BiometricPromptRunnable(this), 0);
                    } catch (Exception ex) {
                        reportError(ex, "", "FragmentHolder : handleBiometricAuthentication : ");
                    }
                } else {
                    continueOnResumeCallback();
                }
            } else {
                continueOnResumeCallback();
            }
        } else {
            continueOnResumeCallback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result reaches the stored listener 200 ms later on the main thread, whatever the
        // request code; the slot is cleared after delivery, so a listener hears at most one
        // result.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (permissionListener != null) {
                    permissionListener.onRequestPermissionsResult(permissions, grantResults);
                }
                permissionListener = null;
            }
        }, 200);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the values onCreate restores; actionBarTabPosition is written only while the tab
        // bar is visible, and both tab keys carry savedTabPosition rather than the tab bar's
        // current selection.
        outState.putBoolean("ISFIRSTRUN", firstRun);
        outState.putInt("numRootFragments", backStackCount);
        if (tabLayout.getVisibility() == View.VISIBLE) {
            outState.putInt("actionBarTabPosition", getSavedTabPosition());
        }
        outState.putInt("savedTabPosition", getSavedTabPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the USER_AUTHENTICATION_SUCCESSFULL flag in cmPrefs whenever the activity stops;
        // onDestroy clears it again.
        SharedPreferences.Editor editor = getApplication().getSharedPreferences("cmPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("USER_AUTHENTICATION_SUCCESSFULL", false);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resetting the static flag lets the next activity instance post a biometric prompt again.
        askForBiometricOnResume = false;
        SharedPreferences.Editor editor = getApplication().getSharedPreferences("cmPrefs", MODE_PRIVATE).edit();
        editor.putBoolean("USER_AUTHENTICATION_SUCCESSFULL", false);
        editor.apply();
    }

    private void handleNotificationAction(){
        // Acts once on the pending notification: a SHOWALERTS action refreshes alerts in the
        // background and opens the alert whose title equals the notification data, or the alert
        // list when none matches; a PI-category notification has its action run as a URL action.
        // Both fields are then reset to empty strings so the same notification is not handled
        // twice.
        if (app.getNotificationAction().equals("com.pelnobex.campusm.SHOWALERTS")) {
            // run this on a new thread so it does not disturb the UI operation.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    app.updateAlerts();
                    app.doRefreshUpdateAlertsCount();
                }
            }).start();

            boolean isAlertDetailsAvailable = false;

            if (app.getNotificationData() != null) {
                Dbg.i("app.getNotificationData()", "" + app.getNotificationData());
                // The lookup reads alerts already stored while the refresh thread may still be
                // running, so an alert not yet stored is not found and the list opens instead.
                Alert alert = app.dh.getAlertByTitle(app.getNotificationData());
                if (alert != null) {
                    isAlertDetailsAvailable = true;
                    Bundle alertDataExtra = new Bundle();
                    alertDataExtra.putSerializable("alert", alert);
                    navigate(FragmentHolder.PAGE_ALERTS_DETAIL, alertDataExtra);
                }

            }
            if (!isAlertDetailsAvailable)
                navigate(PAGE_ALERTS, null);
        }

        // Handle the push notification for the PI category
        if (app.getNotificationCategory().equals(PI_CATEGORY)) {
            String url = app.getNotificationAction();

            // An empty action string is ignored.
            if (!url.isEmpty()) {

                ActionBroker actionBroker = new ActionBroker(FragmentHolder.this);
                ActionBroker.ActionInstance actionInstance =
                        actionBroker.parseUrlAction(url, true);

                if (actionInstance != null)
                    performAction(actionInstance);
                else {
                    ActionBroker.ActionInstance actionInstanceLegacy =
                            actionBroker.parseUrlActionLegacy(url);
                    performAction(actionInstanceLegacy);
                }
            }
        }
        app.setNotificationCategory("");
        app.setNotificationAction("");
    }

    private void saveAppVersion() {
        SharedPreferences.Editor edit = prefs.edit();
        PackageManager pm = this.getPackageManager();
        // Stays -1 if the package lookup fails, and that -1 is still saved under _appVersion.
        int appVersion = -1;

        // read current app version
        try {
            appVersion = pm.getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        edit.putInt("_appVersion", appVersion);
        edit.apply();
    }

    private void handleNfcQrPayload(String payload) {
        ActionBroker actionBroker = new ActionBroker(FragmentHolder.this);
        // The parser reports through a callback: one action runs straight away, several open a
        // choice dialog whose selection runs, and none shows the doNotRunNonAppQRMsg text from
        // startup data.
        actionBroker.parseNFCQRAction(payload, new ActionBroker.OnActionParsedListener() {
            @Override
            public void onParsed(ArrayList<ActionBroker.ActionInstance> actionInstances) {
                Dbg.e("FRAGHOLDER", "NFC/QR Action");
                if (actionInstances.size() == 1) {
                    performAction(actionInstances.get(0));
                } else if (actionInstances.size() > 1) {

                    nfcQrChoiceDialog = new NFCQRMultipleChoiceDialog();
                    nfcQrChoiceDialog.setItems(actionInstances);
                    nfcQrChoiceDialog.setListener(new NFCQRMultipleChoiceDialog.OnActionSelectedListener() {
                        @Override
                        public void onActionSelected(ActionBroker.ActionInstance actionInstance) {
                            performAction(actionInstance);
                        }
                    });
                    nfcQrChoiceDialog.show(getSupportFragmentManager(), "_NFCQRCHOICE");
                } else if (actionInstances.size() == 0) {
                    new AlertDialog.Builder(FragmentHolder.this).setMessage(app.startupData.get("doNotRunNonAppQRMsg")).setPositiveButton("OK", null).show();
                    Dbg.e("FRAGHOLDER", "No items.");
                }
            }
        });
    }

    private void setHomeUpEnabled(boolean enabled) {

        // The up indicator is the home icon; enabling up removes the toolbar logo and disabling it
        // puts the app icon back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        getSupportActionBar().setHomeButtonEnabled(enabled);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_home);
        if (enabled) {
            toolbar.setLogo(null);
        } else {
            ActionBarIconUtilKt.setActionBarIcon(this, toolbar);
        }
    }

    private void showFragmentContainer() {

        // Marks home as no longer the root; refreshRootView or onCreate sets it true again when
        // backStackCount is 0.
        contentFrame.setVisibility(View.VISIBLE);
        homeFrame.setVisibility(View.GONE);
        isRootHome = false;
    }

    /**
     * If there are screens in the stack use the fragment container,
     * otherwise show the home screen.
     * On the home screen home up is disabled,
     * otherwise it is enabled and shows the back arrow.
     */
    final void refreshRootView() {

        // Each time home becomes the root it also re-saves the app version, sets the title to the
        // app name and logs a page hit for the menu label.
        Dbg.d("HOMEWEB", "NumRootFragments: " + backStackCount);


        if (backStackCount == 0) {
            isRootHome = true;
            saveAppVersion();
            homeFrame.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
            getSupportActionBar().setTitle(app.appName);
            app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(getString(R.string.lp_menu)));


            setHomeUpEnabled(false);

        } else {
            showFragmentContainer();
            setHomeUpEnabled(true);
        }

        // Invalidating the menu makes onCreateOptionsMenu run again with the new isRootHome value.
        supportInvalidateOptionsMenu();
    }

    // Updates the toolbar title; on the home screen the app name is shown
    static void updateTitle(FragmentHolder fragmentHolder, boolean homeUpEnabled, String title) {
        // With up enabled, resetActionBar(true) keeps tabs but runs refreshRootView, and the title
        // is set afterwards so it is the one shown; without up, a custom bar mode is restored
        // before the title is set.
        if (fragmentHolder.toolbar != null) {
            if (homeUpEnabled) {
                fragmentHolder.resetActionBar(true);
                fragmentHolder.toolbar.setTitle(title);
            } else {
                if (fragmentHolder.actionBarMode == ActionBar.DISPLAY_SHOW_CUSTOM) {
                    fragmentHolder.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                }
                fragmentHolder.toolbar.setTitle(fragmentHolder.isRootHome ? fragmentHolder.app.appName : title);
            }
            fragmentHolder.setHomeUpEnabled(homeUpEnabled);
            fragmentHolder.supportInvalidateOptionsMenu();
        }
    }

    public void refreshAlerts() {
        // Runs the RefreshAlerts task: alerts are updated off the main thread, then the count and
        // menu are refreshed on it.
        new RefreshAlerts().execute();
    }

    /**
     * function handles the return from an attempted refresh, reporting the values to the client
     *
     * @param serviceId
     */
    @Override
    public void refreshComplete(String serviceId) {


        // Same result shape and error as oAuthTokenComplete, for the refresh flow: the cached
        // token for the service's oAuthScope is sent as "success", otherwise NO_ACCESS_TOKEN.
        HashMap<String, String> serviceData = app.getDetailsForServiceId(serviceId);

        HashMap<String, Object> token = app.getToken(serviceId, "accessToken", serviceData.get("oAuthScope"));

        if (token != null) {
            // return the token
            JsonObject returnData = new JsonObject();
            returnData.addProperty("accessToken", (String) token.get("token"));
            returnData.addProperty("expires", Long.parseLong((String) token.get("expiryDate")));
            returnData.addProperty("type", (String) token.get("type"));
            returnData.addProperty("scope", (String) token.get("scope"));


            String url = "javascript:" + javascriptCallback + "(\"success\"," + returnData.toString() + ")";
            if (currentFragment instanceof PostActionBrokerInterface) {
                ((PostActionBrokerInterface) currentFragment).loadData(url);
            }
        } else {

            String url = "javascript:" + javascriptCallback + "(\"error\",\"NO_ACCESS_TOKEN\")";
            if (currentFragment instanceof PostActionBrokerInterface) {
                ((PostActionBrokerInterface) currentFragment).loadData(url);
            }

        }

    }

    @Override
    public void refreshFailed(String serviceId, int failureMode) {


        // failureMode 2 maps to REFRESH_TOKEN_ERROR and 1 to NO_REFRESH_TOKEN; any other mode
        // leaves url null and the page gets no answer.
        String url = null;
        if (failureMode == 2) {
            url = "javascript:" + javascriptCallback + "(\"error\",\"REFRESH_TOKEN_ERROR\")";

        } else if (failureMode == 1) {
            url = "javascript:" + javascriptCallback + "(\"error\",\"NO_REFRESH_TOKEN\")";

        }

        if (currentFragment instanceof PostActionBrokerInterface && url != null) {
            ((PostActionBrokerInterface) currentFragment).loadData(url);
        }
    }

    public void refreshHomeViewFragment() {


        // The three home refresh methods forward to the home fragment and do nothing before it
        // exists.
        if (homeFragment != null) {
            homeFragment.refreshHomeWebView();
        }
    }

    public void refreshHomeViewFragmentForceUpgradeAndLogout() {
        if (homeFragment != null) {
            homeFragment.refreshHomeViewFragmentForceUpgradeAndLogout();
        }
    }

    // Notify HomeWebView to reload web content
    public void refreshHomeViewFragmentWebContent() {
        if (homeFragment != null) {
            homeFragment.refreshHomeViewFragmentWebContent();
        }
    }

    public void refreshRecents() {
        if (underMenu != null) {
            underMenu.refreshRecents();
        }
    }

    public void removeAllReportAttendanceFragment() {
        // Pops the report-flow entries by the tags navigate gave them, last page first; each
        // inclusive pop also removes anything above that tag. The counter drops by a fixed four,
        // one per report page.
        getSupportFragmentManager().popBackStackImmediate(AttendanceReportFinishedFragment.BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStackImmediate(AttendanceReportTextInputFragment.BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStackImmediate(AttendanceReportSelectionFragment.BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStackImmediate(AttendanceReportIntroFragment.BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backStackCount = backStackCount - 4;
    }

    public void removeFileImporterInstances() {
        getSupportFragmentManager().popBackStackImmediate("FILE_EXPORTER", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().popBackStackImmediate("FILE_DROPPER", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backStackCount = backStackCount - 3;
    }

    public void removeMoodleTokenSavedListeners(OnMoodleTokenSavedListener listener) {
        // Matches by identity, whereas addOnMoodleTokenSavedListeners rejects duplicates with
        // equals.
        for (int i = 0; i < moodleTokenListeners.size(); i++) {
            if (moodleTokenListeners.get(i) == listener) {
                moodleTokenListeners.remove(i);
            }
        }
    }

    public void removeOnActivityResultListener(OnActivityResultListener listener) {
        for (int i = 0; i < activityResultListeners.size(); i++) {
            if (activityResultListeners.get(i) == listener) {
                activityResultListeners.remove(i);
            }
        }
    }

    public void removeRefreshableViewFromRefresher(View refreshableView) {
        pullToRefreshAttacher.removeRefreshableView(refreshableView);
    }

    public void requestPermissions(@NonNull final String[] requestedPermissions,
                                   final String rationale,
                                   @Nullable OnPermissionRequestListener listener) {

        // The list is first adjusted by PermissionsHelper.modifyPermissionList, and every result
        // reported to the listener uses that adjusted list.
        final String[] permissions = PermissionsHelper.modifyPermissionList(requestedPermissions);

        boolean shouldShowRationale = false;
        boolean shouldRequestPermission = false;
        // Stops at the first permission not yet granted; whether to show the rationale is decided
        // for that permission alone.
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                shouldRequestPermission = true;
                shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                break;
            }
        }

        if (!shouldRequestPermission) {
            // No permissions to request, all have been granted
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            if (listener != null) {
                listener.onRequestPermissionsResult(permissions, grantResults);
            }
        } else {
            // The listener is stored before any dialog so the system result can reach it; choosing
            // cancel in the rationale dialog sends no request, so this request produces no
            // callback.
            permissionListener = listener;
            if (shouldShowRationale && rationale != null) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.permission_request_title))
                        .setMessage(rationale)
                        .setPositiveButton(getString(R.string.permission_continue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(FragmentHolder.this, permissions, INTENT_PERMISSION);
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, INTENT_PERMISSION);
            }
        }
    }

    public void requestLocationPermissionsForATM2(@NonNull OnPermissionRequestListener resultListener, DialogInterface.OnClickListener cancelListener) {
        // Only fine location is checked; when it is granted the listener gets a single-entry
        // result right away. Otherwise the listener is stored and both location permissions are
        // requested, behind an explanatory dialog with texts from the geo-notification settings
        // when the system asks for a rationale; that dialog appears only if GPS or crowd-source
        // check-in validation is on, and if neither is, no request is made.
        final String[] permissionsArray = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        try {
            GPSCheckinSettings gpsCheckinSettings = new GPSCheckinSettings(app);
            CrowdSourceCheckinSettings crowdSourceCheckinSettings = new CrowdSourceCheckinSettings(app);
            ContentValues contentValues = gpsCheckinSettings.getGeoNotificationSettings();
            boolean permissionMissing = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);

            if (!permissionMissing) {
                int[] grantResults = {PackageManager.PERMISSION_GRANTED};
                // Permission is ok here, just complete the callback and return.
                resultListener.onRequestPermissionsResult(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, grantResults);
                return;
            } else {
                permissionListener = resultListener;
                if (showRationale) {
                    if (gpsCheckinSettings.getGeolocationValidate() || crowdSourceCheckinSettings.getCrowdSourceValidate()) {


                        new AlertDialog.Builder(this).setTitle(contentValues.getAsString("geoMessageTitle")).setMessage(contentValues.getAsString("geoMessage")).setPositiveButton(contentValues.getAsString("geoMessageSettingsLabel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(FragmentHolder.this, permissionsArray, INTENT_PERMISSION);
                            }
                        }).setNegativeButton(contentValues.getAsString("geoMessageCancelLabel"), cancelListener).show();
                    }

                } else {
                    ActivityCompat.requestPermissions(this, permissionsArray, INTENT_PERMISSION);
                }
            }
        } catch(Exception ex) {
            reportError(ex, "", "FragmentHolder : requestLocationPermissionsForATM2 : ");
        }
    }

    public void resetActionBar() {
        resetActionBar(false);
    }

    public void resetActionBar(boolean keepTabs) {
        // Returns the bar to title-only display and re-runs refreshRootView; unless keepTabs is
        // true the tab bar is cleared and actionBarMode goes back to title mode.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        refreshRootView();
        if(!keepTabs) {
            clearActionBarTabs();
            actionBarMode = ActionBar.DISPLAY_SHOW_TITLE;
        }
    }

    public void sendFeedsBackHome() {
        // Feeds are refreshed on a new thread and the method returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.updateFeeds();
            }
        }).start();
    }

    /**
     * Sets up tabs for mobile, supports dynamic tabs and programmatic changing of tabs.
     * @param tabTitles titles of tabs
     * @param listener listener to detect when a tab changes
     * @param activeTabIndex the starting tab
     */
    public void setActionBarTabs(final String[] tabTitles, final TabLayout.OnTabSelectedListener listener, final int activeTabIndex) {

        // The listener is attached before any tab exists and the tabs are added 200 ms later, so
        // adding the tab at activeTabIndex with setSelected true makes the listener receive that
        // selection. Titles double as content descriptions; null titles leave a visible, empty tab
        // bar.
        if (toolbar != null && tabLayout != null) {
            tabLayout.removeAllTabs();
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(listener);
            tabLayout.setVisibility(TabLayout.VISIBLE);

            // Delaying by 200ms to allow the UI to update
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    if(tabTitles != null) {
                        for (int i = 0; i < tabTitles.length; i++) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setText(tabTitles[i]);
                            tab.setContentDescription(tabTitles[i]);

                            tabLayout.addTab(tab, i, (activeTabIndex == i));
                        }
                    }
                }
            }, 200);

        }
    }

    public void setActionBarTabs(String[] tabTitles, ActionBar.TabListener listener) {
    }

    public void setDoneActionBar(View.OnClickListener doneClickListener) {

            // Replaces the bar content with the done-only layout and wires its done view;
            // actionBarMode records the custom mode so updateTitle can restore it.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done);
            getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(doneClickListener);
            actionBarMode = ActionBar.DISPLAY_SHOW_CUSTOM;



    }


    public void setDoneDiscardActionBar(View.OnClickListener doneClickListener, View.OnClickListener cancelClickListener) {

        // Same as setDoneActionBar with a cancel view added; the done and cancel labels come from
        // resource strings passed through DataHelper.getDatabaseString.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_custom_view_done_cancel);
        getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).setOnClickListener(doneClickListener);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvDone)).setText(DataHelper.getDatabaseString(getString(R.string.lp_done)));
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvCancel)).setText(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)));
        getSupportActionBar().getCustomView().findViewById(R.id.actionbar_cancel).setOnClickListener(cancelClickListener);
        actionBarMode = ActionBar.DISPLAY_SHOW_CUSTOM;
    }


    public void setIgnoreWebViewBackRequest(boolean ignoreWebViewBack) {
        this.ignoreWebViewBack = ignoreWebViewBack;
    }

    public void setPullToRefreshComplete() {
        pullToRefreshAttacher.setRefreshComplete();
    }

    public void setPullToRefreshRefreshing() {
        pullToRefreshAttacher.setRefreshing(true);
    }

    public void setRecentMenuActive(boolean enabled) {

        recentsPane.setSlidingEnabled(enabled);

    }

    public void setSavedTabPosition(int savedTabPosition) {
        this.savedTabPosition = savedTabPosition;
    }

    public void setSelectedTabIndex(int tabPosition)
    {
        // getTabAt returns null for an index outside the current tabs, and the call is made at
        // once, so tabs still waiting on setActionBarTabs's delay are not yet there.
        tabLayout.selectTab(tabLayout.getTabAt(tabPosition));
    }

    public void showFeedbackOptionDialog() {

        // The chosen label is matched back against the label of each FeedbackType to set
        // feedbackType 0, 1 or 2 with its title; a label matching none of them opens no dialog.
        final CharSequence[] items = FeedbackTypeManager.INSTANCE.getItemsLabelsForToolbar(FragmentHolder.this);

        AlertDialog.Builder builder = new AlertDialog.Builder(FragmentHolder.this);

        builder.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_select_feedback_type)));

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FeedbackDialog feedbackDialog = new FeedbackDialog();
                feedbackDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);

                Bundle feedbackParams = new Bundle();

                if(items[which].equals(FeedbackTypeManager.INSTANCE.getTypeLabel(getBaseContext(),FeedbackType.FEEDBACK))){
                    feedbackParams.putInt("feedbackType",0);
                    feedbackParams.putString("feedbackTitle", DataHelper.getDatabaseString(getString(R.string.lp_send_feedback)));
                }
                else if(items[which].equals(FeedbackTypeManager.INSTANCE.getTypeLabel(getBaseContext(),FeedbackType.ERROR))){
                    feedbackParams.putInt("feedbackType",1);
                    feedbackParams.putString("feedbackTitle", DataHelper.getDatabaseString(getString(R.string.lp_report_problem)));
                }
                else if(items[which].equals(FeedbackTypeManager.INSTANCE.getTypeLabel(getBaseContext(),FeedbackType.IDEAS))){
                    feedbackParams.putInt("feedbackType",2);
                    feedbackParams.putString("feedbackTitle", DataHelper.getDatabaseString(getString(R.string.lp_send_suggestion)));
                }

                if (feedbackParams.containsKey("feedbackType")) {
                    feedbackDialog.setArguments(feedbackParams);
                    feedbackDialog.show(FragmentHolder.this.getSupportFragmentManager(), "_FEEDBACKDIALOG");
                }
            }
        });
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), null);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Method is used to show prompt for flow component
     * @param actionInstance
     */
    public void showFlowComponentPrompt(final ActionBroker.ActionInstance actionInstance) {

        // Uses the first startup flow for the component in the current profile for title and
        // message. Yes opens the flow wrapper with the action's extras plus the target page code
        // under "action"; No stores app.startupTime under last_runtime_<component> and opens the
        // page; Never stores 2 under promptfor_<component>_<profileId> and opens the page.
        // performAction reads both keys to stop further prompts.
        Dbg.d("Dialog", "Show Flow dialog...");
        ArrayList<StartupFlow> sflows = app.dh.getStartupFlows(app.profileId, actionInstance.getExtras().getString("flowcomponent"));
        StartupFlow sflow = sflows.get(0);
        final NotificationPromptDialog promptDialog = new NotificationPromptDialog();
        promptDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);

        final Bundle dialogParams = new Bundle();
        dialogParams.putString("_dialogtitle", sflow.getMenuDescription());
        dialogParams.putString("_dialogmessage", sflow.getStepPrompt());

        promptDialog.setArguments(dialogParams);

        final Bundle flowExtras = actionInstance.getExtras();
        flowExtras.putInt("action", (int) actionInstance.getAction());

        promptDialog.setOnYesClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(PAGE_FLOW_WRAPPER, flowExtras);

                promptDialog.dismiss();
            }
        });

        promptDialog.setOnNoClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("last_runtime_" + actionInstance.getExtras().getString("flowcomponent"), app.startupTime);
                editor.apply();
                navigate((int) actionInstance.getAction(), actionInstance.getExtras());
                promptDialog.dismiss();
            }
        });

        promptDialog.setOnNeverClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putInt("promptfor_" + actionInstance.getExtras().getString("flowcomponent") + "_" + app.profileId, 2).apply();
                navigate((int) actionInstance.getAction(), actionInstance.getExtras());
                promptDialog.dismiss();
            }
        });
        promptDialog.show(getSupportFragmentManager(), "_FLOWPROMPT");
    }

    public void showReportProblemDialog(String preSelectType, String preSelectOption, String preSetComment) {
        // Unlike showFeedbackOptionDialog, which offers types 0 to 2, this opens type 3 directly
        // with the given type, option and comment preset.
        FeedbackDialog feedbackDialog = new FeedbackDialog();
        feedbackDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);

        Bundle feedbackParams = new Bundle();
        feedbackParams.putInt("feedbackType", 3);
        feedbackParams.putString("feedbackTitle",  DataHelper.getDatabaseString(getString(R.string.lp_report_problem)));
        feedbackParams.putString("preSelectType", preSelectType);
        feedbackParams.putString("preSelectOption", preSelectOption);
        feedbackParams.putString("preSetComment", preSetComment);

        feedbackDialog.setArguments(feedbackParams);
        feedbackDialog.show(FragmentHolder.this.getSupportFragmentManager(), "_FEEDBACKDIALOG");
    }

    public void voidBackStack() {

        // Clears every page in one inclusive pop and zeroes the counter; unlike
        // forceHomeScreenOnTop it does not call the home fragment's onResume.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        backStackCount = 0;

    }
    public void navigate(final int pageToGoTo, Fragment fragmentToShow, final Bundle data) {

        // Builds one transaction: pick or create the destination, attach the bundle, pause a
        // visible WebApp and stack the new page over it, tag the back-stack entry, commit, then
        // record currentFragment and increment backStackCount. The content frame is shown first,
        // even for codes that push nothing.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment destinationFragment = null;
        showFragmentContainer();
        if (fragmentToShow == null) {
            switch (pageToGoTo) {
                case PAGE_HOME:
                    // going home so ensure we force the page to the top of the stack
                    forceHomeScreenOnTop();
                    break;
                case PAGE_CALENDAR_SELECT:
                    destinationFragment = new CalendarSelect();
                    break;
                case PAGE_DIRECTORY:
                    destinationFragment = new Directory();
                    break;
                case PAGE_DIRECTORY_DETAILS:
                    destinationFragment = new DirectoryDetail();
                    break;
                case PAGE_GUIDE_LIST:
                    destinationFragment = new GuideList();
                    break;
                case PAGE_GUIDE_WEB:
                    destinationFragment = new GuideWeb();
                    break;
                case PAGE_DOWNLOADS:
                    destinationFragment = new Downloads();
                    break;
                case PAGE_SETTINGS:
                    destinationFragment = new Settings();
                    break;
                case PAGE_SETTINGS_NOTIFICATIONS:
                    destinationFragment = new SettingsNotifications();
                    break;
                case PAGE_SETTINGS_PROFILE:
                    destinationFragment = new SettingsProfile();
                    break;
                case PAGE_NEWS:
                    destinationFragment = new News();
                    break;
                case PAGE_NEWS_VIEW:
                    destinationFragment = new NewsView();
                    break;
                case PAGE_ALERTS:
                    destinationFragment = new Alerts();
                    break;
                case PAGE_ALERTS_DETAIL:
                    destinationFragment = new AlertsDetail();
                    break;
                case PAGE_WEBAPP:
                    destinationFragment = new WebApp();
                    break;
                case PAGE_BROWSER:
                    destinationFragment = new Browser();
                    break;
                case PAGE_SEARCH:
                    destinationFragment = new Search();
                    break;
                case PAGE_CAMPUS_MAP:
                    destinationFragment = new ListMapFavFragment();
                    break;
                case PAGE_CAMPUS_CATALOG:
                    destinationFragment = new CatalogListFragment();
                    break;
                case PAGE_CAMPUS_POS:
                    destinationFragment = new PositionListFragment();
                    break;
                case PAGE_CAMPUS_POS_DETAIL:
                    destinationFragment = new PositionDetailFragment();
                    break;
                case PAGE_CAMPUS_MAP_VIEWER:
                    destinationFragment = new CampusMapFragment();
                    break;
                case PAGE_MAP_AROUND_HERE:
                    destinationFragment = new AroundHereFragment();
                    break;
                case PAGE_FILE_VIEWER:
                    destinationFragment = new FileViewer();
                    break;
                case PAGE_FILE_IMPORTER:
                    destinationFragment = new FileBrowserDialog();
                    break;
                case PAGE_FILE_DROPPER:
                    destinationFragment = new FileImporterDialog();
                    break;
                case PAGE_VIEW_PRE_UPDATE:
                    destinationFragment = new PreviousDownload();
                    break;

                case PAGE_REPORT_IT:
                    destinationFragment = new ReportProblem();
                    break;
                //Flows
                case PAGE_FLOW_WRAPPER:
                    destinationFragment = new FlowWrapper();
                    break;
                case PAGE_FLOW_LIST:
                    destinationFragment = new FlowServicesList();
                    break;
                case PAGE_SSO_AUTHORISE:
                    destinationFragment = new SSOAuthoriseWebFragment();
                    break;
                case PAGE_SETTINGS_DISTANCE:
                    destinationFragment = new SettingsDistance();
                    break;
                case PAGE_FLOW_DETAIL:
                    destinationFragment = new FlowServicesDetail();
                    break;
                case PAGE_FLOW_DETAIL_SCHOOL:
                    destinationFragment = new FlowServiceDetailForSchool();
                    break;
                case PAGE_LOCATION_PICKER:
                    destinationFragment = new LocationPicker();
                    break;
                case PAGE_GOOGLE_MAP_VIEWER:
                    destinationFragment = new GoogleMapFragment();
                    break;
                case PAGE_BEACON_REGISTER:
                    // The welcome page is shown instead of registration until the app's
                    // hasShowAttendanceWelcomePage flag is set.
                    if (!app.hasShowAttendanceWelcomePage) {
                        destinationFragment = new BeaconWelcomeFragment();
                    } else {
                        destinationFragment = new BeaconRegisterFragment();
                    }
                    break;
                case PAGE_BEACON_REGISTER_DETAILS:
                    destinationFragment = new BeaconRegisterDetailsFragment();
                    break;
                case PAGE_BEACON_REGISTER_ROOM:
                    destinationFragment = new BeaconRegisterRoomFragment();
                    break;
                case PAGE_SETTINGS_ATTENDANCE:
                    destinationFragment = new SettingsAttendance();
                    break;
                case PAGE_IMAGE_CROPPER:
                    destinationFragment = new ImageCropFragment();
                    break;
                case PAGE_LAUNCH_OTHER_APP:
                    // Launching another app pushes no page, so the method returns before the
                    // transaction is used and backStackCount is unchanged.
                    performLaunchOtherAppAction(data);
                    return;
                case PAGE_BATTERY:
                    destinationFragment = new BatteryInfoFragment();
                    break;
                case PAGE_BEACON_FLAG_NOT_AVAILABLE:
                    destinationFragment = new BeaconFlagNotAvailableFragment();
                    break;
                case PAGE_SOUND_NOTIFICATION_SETTING:
                    destinationFragment = new NotificationSoundSettting();
                    break;
                case PAGE_COMBI_CALENDAR:
                    destinationFragment = new CombiCalendarFragment();
                    break;
                case PAGE_COMBI_CALENDAR_DETAIL:
                    destinationFragment = new CombiCalendarDetailsFragment();
                    break;
                case PAGE_BEACON_WELCOME:
                    destinationFragment = new BeaconWelcomeFragment();
                    break;
                case PAGE_BEACON_CHECKIN_HISTORY:
                    destinationFragment = new BeaconCheckinHistroyFragment();
                    break;
                case PAGE_ATTENDANCE_REPORT_INTRO:
                    destinationFragment = new AttendanceReportIntroFragment();
                    break;
                case PAGE_ATTENDANCE_REPORT_SELECTION:
                    destinationFragment = new AttendanceReportSelectionFragment();
                    break;
                case PAGE_ATTENDANCE_REPORT_TEXT_INPUT:
                    destinationFragment = new AttendanceReportTextInputFragment();
                    break;
                case PAGE_ATTENDANCE_REPORT_FINISHED:
                    destinationFragment = new AttendanceReportFinishedFragment();
                    break;
                case PAGE_CMAUTH_AUTHORISE:
                    destinationFragment = new CMAUTHAuthoriseWebFragment();
                    break;
                case PAGE_ATTENDANCE_V2:
                    destinationFragment = new AttendanceV2Fragment();
                    if (data != null) {
                        destinationFragment.setArguments(data);
                    }
                    break;

                case PAGE_IAAP:
                    destinationFragment = new ProductsFragment();
                    if (data != null) {
                        destinationFragment.setArguments(data);
                    }
                    break;
            }
        } else {
            destinationFragment = fragmentToShow;
        }

        if (destinationFragment != null) {

            // Any non-null bundle becomes the arguments here, including for the attendance v2 and
            // products pages that already received it above.
            if(data != null) {
                destinationFragment.setArguments(data);
            }

            if(destinationFragment instanceof LocationPicker) {
                transaction.setCustomAnimations(R.anim.slide_right, R.anim.exit_left, R.anim.slide_left, R.anim.exit_right);
            }


            hasVisibleWebApp = false;

            for (Fragment f : fragmentManager.getFragments()) {

                // if the fragment is a webapp then pause, as it will still run where not on top
                if (f instanceof WebApp && f.isVisible()) {
                    f.onPause();
                    hasVisibleWebApp = true;
                }
            }

            // With a WebApp visible the new page is added on top, so the WebApp fragment stays in
            // the container under it; otherwise the current content is replaced.
            if (!hasVisibleWebApp) {

                transaction.replace(R.id.fvContent, destinationFragment);
            } else {
                transaction.add(R.id.fvContent, destinationFragment);
            }

            // Report-flow pages get fixed tags so removeAllReportAttendanceFragment can pop them
            // by name; every other page is tagged with the fragment's toString.
            if (fragmentManager.getFragments() != null) {
                if (pageToGoTo == PAGE_ATTENDANCE_REPORT_INTRO) {
                    transaction.addToBackStack(AttendanceReportIntroFragment.BACKSTACK_TAG);
                } else if (pageToGoTo == PAGE_ATTENDANCE_REPORT_FINISHED) {
                    transaction.addToBackStack(AttendanceReportFinishedFragment.BACKSTACK_TAG);
                } else if (pageToGoTo == PAGE_ATTENDANCE_REPORT_SELECTION) {
                    transaction.addToBackStack(AttendanceReportSelectionFragment.BACKSTACK_TAG);
                } else if (pageToGoTo == PAGE_ATTENDANCE_REPORT_TEXT_INPUT) {
                    transaction.addToBackStack(AttendanceReportTextInputFragment.BACKSTACK_TAG);
                } else {
                    transaction.addToBackStack(destinationFragment.toString());
                }
            }
            // commitAllowingStateLoss lets navigation run even after state has been saved, such as
            // from a posted runnable or dialog callback, at the cost of this entry not being
            // restored.
            transaction.commitAllowingStateLoss();

            if (isRootHome) {
                showFragmentContainer();
            }

            // Recorded right after the commit is scheduled; commits run asynchronously, so the
            // fragment may not be attached yet when callers next use currentFragment.
            currentFragment = destinationFragment;

            backStackCount++;

        }

    }

    public void performAction(ActionBroker.ActionInstance action) {
        // The fragment that receives web callbacks: the current page when it implements
        // PostActionBrokerInterface, the home fragment when no page has been opened yet, and null
        // when the current page does not implement the interface.
        performAction(action, currentFragment instanceof PostActionBrokerInterface ? currentFragment : currentFragment == null ? homeFragment : null);
    }

    public void performAction(ActionBroker.ActionInstance action, final Fragment returnFragment) {
        Dbg.d(LOG_TAG, "starting with performAction");

        // Dispatches on action.getType(): 5 goes home, 16 opens the feedback chooser, 17 search, 1
        // starts the Intent held in the action, 0 navigates to a page code, 6 opens the browser, 9
        // image or postcode dialogs, 10 beacon, location, QR or stored-address requests, 11
        // another app, 12 a profile switch and 15 an OAuth token request. Other types and a null
        // action do nothing.
        if (action != null) {
            // Let's go home!
            if (action.getType() == 5) {

                forceHomeScreenOnTop();

            } else if (action.getType() == 16) {
                showFeedbackOptionDialog();
            } else if (action.getType() == 17) {
                navigate(FragmentHolder.PAGE_SEARCH, null);
            } else if (action.getType() == 1) {

                Dbg.d(LOG_TAG, "the action is of type intent");

                // The go-home listener is removed before leaving for another activity; the action
                // value is cast to Intent, and a failure to start it is only logged.
                app.removeGoHomeListener();
                try {
                    startActivity((Intent) action.getAction());
                } catch (Exception iex) {
                    Dbg.e(LOG_TAG, "Error starting intent: " + iex.toString());
                }
            } else if (action.getType() == 0) {

                // Actions carrying a menu code start from a cleared stack and are recorded as a
                // recent item for the current profile before the page opens.
                if (action.getMenuCode() != null) {
                    voidBackStack();
                    app.recentManager.insertRecentMenuItem(app.profileId, action.getMenuCode());
                    refreshRecents();
                }
                if (action.getAction() != null) {

                    boolean promptUser = false; // Prompt user before running flow component?
                    // check if is flow component.
                    if (action.getExtras() != null && action.getExtras().containsKey("flowcomponent")) {
                        // The component counts as on when the first flow service of the first flow
                        // whose native component matches is on; a prompt is wanted when it is off
                        // and the user has not answered Never, which is stored as 2.
                        ArrayList<StartupFlow> flows = app.dh.getStartupFlows(app.profileId);
                        boolean componentOn = false;

                        for (StartupFlow flow : flows) {
                            if (flow.getNativeComponent().equalsIgnoreCase(action.getExtras().getString("flowcomponent"))) {
                                ArrayList<FlowService> fservice = flow.getFlowServices();
                                if (fservice != null) componentOn = fservice.get(0).isOn();
                                break;
                            }
                        }
                        int choice = prefs.getInt("promptfor_" + action.getExtras().getString("flowcomponent") + "_" + app.profileId, -1);
                        if (!componentOn && choice != 2) {
                            promptUser = true;
                        }
                    }

                    // Eligible for a prompt when the component name is non-empty and its
                    // last_runtime_ value is older than app.startupTime. Example: startupTime 5000
                    // and a stored 4000 allow a prompt; after No stores 5000, 5000 >= 5000
                    // suppresses it until startupTime changes.
                    boolean firstTimeTodayForComponent = false;
                    if (action.getExtras() != null && action.getExtras().containsKey("flowcomponent")) {
                        if (action.getExtras().getString("flowcomponent") != null && !action.getExtras().getString("flowcomponent").equals("")) {
                            firstTimeTodayForComponent = true;
                        }
                        long dt = prefs.getLong("last_runtime_" + action.getExtras().getString("flowcomponent"), 0);
                        if (dt >= app.startupTime) firstTimeTodayForComponent = false;
                    }

                    if (firstTimeTodayForComponent && promptUser) {
                        showFlowComponentPrompt(action);
                    } else {
                        // The action value is a page code here, cast to int for navigate.
                        navigate((int) action.getAction(), action.getExtras());
                    }
                }
            } else if (action.getType() == 6) {

                // Browser pages receive the URL plus up to four optional string extras, each
                // copied only when present in the action.
                Bundle browserExtras = new Bundle();
                browserExtras.putString("url", (String) action.getAction());

                // post parameters
                if(action.getExtras() != null && action.getExtras().containsKey("post_params")) {
                    browserExtras.putString("post_params", action.getExtras().getString("post_params"));

                }

                // hide the Android toolbar
                if(action.getExtras() != null && action.getExtras().containsKey("noAndroidToolbar")) {
                    browserExtras.putString("noAndroidToolbar", action.getExtras().getString("noAndroidToolbar"));
                }

                // hide the loading spinner
                if(action.getExtras() != null && action.getExtras().containsKey("hideLoadingSpinner")) {
                    browserExtras.putString("hideLoadingSpinner", action.getExtras().getString("hideLoadingSpinner"));
                }

                if(action.getExtras() != null && action.getExtras().containsKey(ActionBroker.SET_USE_WIDE_VIEW_PORT)) {
                    browserExtras.putString(ActionBroker.SET_USE_WIDE_VIEW_PORT, action.getExtras().getString(ActionBroker.SET_USE_WIDE_VIEW_PORT));
                }

                navigate(PAGE_BROWSER, browserExtras);
            }
            else
            if (action.getType() == 9) {
                // Action value 1 opens the image picker, with separate camera and gallery
                // permission flows; value 0 opens the postcode address dialog.
                if (action.getAction().equals(1)) {
                    dialogFragment = new ImagePicker();
                    final Bundle extras = action.getExtras();
                    // Kept so onActivityResult can attach these extras to the camera or gallery
                    // result.
                    pendingResultBundle = extras;
                    final OnPermissionRequestListener cameraPermissionListener =
                            new OnPermissionRequestListener() {
                                @Override
                                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                                    // Once the system has answered, the check flag is stored as
                                    // false; the take-picture path below shows its own denied
                                    // dialog only when this flag reads false.
                                    SharedPreferencesHelper.saveBoolean(FragmentHolder.this, PermissionsHelper.ARG_SHOULD_CHECK_CAMERA_AND_STORAGE, false);

                                    // Both entries must be granted, and both permissions are
                                    // re-checked directly before the camera starts.
                                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                                        if (ContextCompat.checkSelfPermission(FragmentHolder.this,
                                                Manifest.permission.CAMERA)
                                                == PackageManager.PERMISSION_GRANTED
                                                && ContextCompat.checkSelfPermission(FragmentHolder.this, cmApp.IMAGE_PERMISSION)
                                                == PackageManager.PERMISSION_GRANTED) {

                                            ImagePickerUtil.INSTANCE.startCameraIntent(FragmentHolder.this, extras);
                                        }
                                    } else {
                                        new androidx.appcompat.app.AlertDialog.Builder(FragmentHolder.this)
                                                .setTitle(getString(R.string.permission_denied))
                                                .setMessage(getString(R.string.permission_camera__failure))
                                                .setPositiveButton(getString(R.string.permissions_settings),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                launchAppSettingsIntent();
                                                                dialog.dismiss();
                                                                // Going to settings also closes the image picker,
                                                                // not just this dialog.
                                                                dialogFragment.dismiss();
                                                            }
                                                        })
                                                .setNegativeButton(getString(R.string.generic_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .show();
                                    }
                                }
                            };
                    ((ImagePicker) dialogFragment).setTakePictureListener(new ImagePicker.OnImagePickerTakePictureListener() {
                        String[] cameraPermissions = new String[]{
                                Manifest.permission.CAMERA,
                                cmApp.IMAGE_PERMISSION
                        };

                        @Override
                        public void onImagePickerReturn() {
                            // When PermissionsHelper reports the camera and image permissions
                            // available the camera starts at once; otherwise
                            // cameraPermissionListener has been handed over for the request, and
                            // the denied dialog shows only when the stored flag reads false.
                            if (PermissionsHelper.checkMultiplePermissions(FragmentHolder.this, cameraPermissions,
                                    PermissionsHelper.ARG_SHOULD_CHECK_CAMERA_AND_STORAGE,
                                    getString(R.string.camera_and_storage_default_permission_rationale),
                                    cameraPermissionListener)) {
                                ImagePickerUtil.INSTANCE.startCameraIntent(FragmentHolder.this, extras);
                            } else {
                                if (!SharedPreferencesHelper.getBoolean(FragmentHolder.this, PermissionsHelper.ARG_SHOULD_CHECK_CAMERA_AND_STORAGE)) {
                                    new androidx.appcompat.app.AlertDialog.Builder(FragmentHolder.this)
                                            .setTitle(getString(R.string.permission_denied))
                                            .setMessage(getString(R.string.permission_camera__failure))
                                            .setPositiveButton(getString(R.string.permissions_settings),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            launchAppSettingsIntent();
                                                            dialog.dismiss();
                                                            dialogFragment.dismiss();
                                                        }
                                                    })
                                            .setNegativeButton(getString(R.string.generic_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .show();
                                }
                            }
                        }
                    });
                    final OnPermissionRequestListener storagePermissionListener =
                            new OnPermissionRequestListener() {
                                @Override
                                public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                                    SharedPreferencesHelper.saveBoolean(FragmentHolder.this, PermissionsHelper.ARG_SHOULD_CHECK_STORAGE, false);
                                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        // At API level TIRAMISU and above the image-permission
                                        // recheck is skipped and the gallery opens on the first
                                        // grant alone.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                                                ContextCompat
                                                        .checkSelfPermission(FragmentHolder.this, cmApp.IMAGE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            photoPickerIntent.setType("image/*");
                                            // The gallery result comes back with
                                            // REQUEST_USE_EXISTING, one of the codes
                                            // onActivityResult passes on while a WebApp is
                                            // current.
                                            startActivityForResult(photoPickerIntent, ImagePickerUtil.REQUEST_USE_EXISTING);
                                        }
                                    } else {
                                        new androidx.appcompat.app.AlertDialog.Builder(FragmentHolder.this)
                                                .setTitle(getString(R.string.permission_denied))
                                                .setMessage(getString(R.string.permissions_file_failure))
                                                .setPositiveButton(getString(R.string.permissions_settings),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                launchAppSettingsIntent();
                                                                dialog.dismiss();
                                                                dialogFragment.dismiss();
                                                            }
                                                        })
                                                .setNegativeButton(getString(R.string.generic_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        })
                                                .show();
                                    }
                                }
                            };
                    ((ImagePicker) dialogFragment).setUseExistingListener(new ImagePicker.OnImagePickerUseExistingListener() {
                        @Override
                        public void onImagePickerReturn() {
                            if (PermissionsHelper.checkPermissions(FragmentHolder.this,
                                    cmApp.IMAGE_PERMISSION,
                                    PermissionsHelper.ARG_SHOULD_CHECK_STORAGE, getString(R.string.file_default_permission_rationale), storagePermissionListener)) {
                                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                photoPickerIntent.setType("image/*");
                                startActivityForResult(photoPickerIntent, ImagePickerUtil.REQUEST_USE_EXISTING);
                            } else {
                                if (!SharedPreferencesHelper.getBoolean(FragmentHolder.this, PermissionsHelper.ARG_SHOULD_CHECK_STORAGE)) {
                                    new androidx.appcompat.app.AlertDialog.Builder(FragmentHolder.this)
                                            .setTitle(getString(R.string.permission_denied))
                                            .setMessage(getString(R.string.permissions_file_failure))
                                            .setPositiveButton(getString(R.string.permissions_settings),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            launchAppSettingsIntent();
                                                            dialog.dismiss();
                                                            dialogFragment.dismiss();
                                                        }
                                                    })
                                            .setNegativeButton(getString(R.string.generic_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .show();
                                }
                            }
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "_IMAGEPICKER");
                } else if (action.getAction().equals(0)) {
                    // Credentials for the address lookup come from the current profile group's
                    // authAccess map; the dialog's target fragment is the return fragment.
                    String address = getAuthAccess(address_label);
                    String user = getAuthAccess(user_label);
                    String pass = getAuthAccess(password_label);

                    dialogFragment = new PostcodeDialog();
                    dialogFragment.setTargetFragment(returnFragment, 0);

                    dialogFragment.setStyle(R.style.DialogTheme, R.style.DialogTheme);

                    Bundle args = new Bundle();
                    args.putString("_serviceUrl", address);
                    args.putString("_serviceuser", user);
                    args.putString("_sevicepass", pass);
                    dialogFragment.setArguments(args);

                    // Callback name for the web page, read from the LocationPicker extra-params
                    // key; both selection listeners hand the chosen address to
                    // deliverPostcodeAddress with it.
                    final String callbackName = action.getExtras().getString(LocationPicker.TAG_EXTRA_PARAMS);

                    ((PostcodeDialog) dialogFragment)
                            .setPostcodeSelectedListener(new PostcodeDialog.OnPostcodeSelectedListener() {
                                @Override
                                public void onPostcodeSelected(CouncilAddress postcodeAddress,
                                                               String postcode) {
                                    deliverPostcodeAddress(FragmentHolder.this, postcodeAddress, postcode, returnFragment,
                                                    callbackName);
                                }
                            });

                    ((PostcodeDialog) dialogFragment)
                            .setOneReturnListener(new PostcodeDialog.OnOnePostcodeReturnListener() {

                                @Override
                                public void onOnPostcodeReturn(CouncilAddress postcodeAddress,
                                                               String postcode) {
                                    deliverPostcodeAddress(FragmentHolder.this, postcodeAddress, postcode, returnFragment,
                                                    callbackName);
                                }
                            });

                    ((PostcodeDialog) dialogFragment)
                            .setOnDialogDismissedListener(new PostcodeDialog.OnDialogDismissedListener() {

                                @Override
                                public void onDialogDismissed() {
                                    // Dismissing without choosing sends callbackName("cancel") to
                                    // the return fragment.
                                    String url = "javascript:" + callbackName + "(\"cancel\")";
                                    ((PostActionBrokerInterface) returnFragment).loadData(url);
                                }
                            });

                    dialogFragment.show(getSupportFragmentManager(), "_ADDRESSDIALOG");

                }

            } else if (action.getType() == 10) {
                // Type-10 requests pick one branch by boolean extras in this order: beacon
                // ranging, GPS location, QR scan, and otherwise the stored profile address.
                if (action.getExtras().getBoolean(EXTRA_BEACON_TYPE, false)) {

                    final String cbName = action.getExtras().getString(EXTRA_BEACON_CB, "");
                    final Boolean includePos = action
                            .getExtras()
                            .getString(EXTRA_BEACON_INCPOS, "N")
                            .equalsIgnoreCase("Y");
                    beaconRangeListener =
                            new OnBeaconInRangeListener() {
                                @Override
                                public void onBeaconInRange(Collection<Beacon> beacons, Region region) {
                                    // Each beacon is kept once by Beacon.equals, so a beacon seen
                                    // repeatedly keeps the rssi of its first sighting in this
                                    // window.
                                    Iterator<Beacon> i = beacons.iterator();
                                    while (i.hasNext()) {
                                        Beacon tmpBeacon = i.next();
                                        boolean newBeacon = true;
                                        for (Iterator<Beacon> iterator = rangedBeacons.iterator();
                                             iterator.hasNext();) {
                                            Beacon seenBeacon = iterator.next();
                                            if (seenBeacon.equals(tmpBeacon)) {
                                                newBeacon = false;
                                                break;
                                            }
                                        }
                                        if (newBeacon) {
                                            rangedBeacons.add(tmpBeacon);
                                        }
                                    }
                                }
                            };
                    // The list is emptied before ranging starts so the report covers only this
                    // window; GPS is started too, and both stop when the window closes.
                    rangedBeacons.clear();
                    app.addOnBeaconInRangeListener(beaconRangeListener);
                    LocationHelper.startGPS(this, null, cmApp.useBackgroundLocation(app));
                    app.startRangingImmediately();

                    // After 7500 ms ranging and GPS stop and cbName("data", {"beacons":[...]}) is
                    // sent, each entry holding uuid, major, minor and rssi, e.g.
                    // {"major":"1","minor":"2","rssi":-70} besides the uuid, plus positions when
                    // includePos is "Y"; with no beacons the array is empty.
                    new Handler()
                            .postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            LocationHelper.stopGPS(FragmentHolder.this);
                                            app.removeOnBeaconInRangeListener(beaconRangeListener);
                                            app.stopRangingImmediately();
                                            JsonObject results = new JsonObject();
                                            JsonArray beaconsArray = new JsonArray();
                                            results.add("beacons", beaconsArray);
                                            Iterator<Beacon> i = rangedBeacons.iterator();
                                            while (i.hasNext()) {
                                                Beacon beacon = i.next();
                                                JsonObject beaconObject = new JsonObject();
                                                beaconObject.addProperty("uuid", beacon.getId1().toString());
                                                beaconObject.addProperty("major", beacon.getId2().toString());
                                                beaconObject.addProperty("minor", beacon.getId3().toString());
                                                beaconObject.addProperty("rssi", beacon.getRssi());

                                                if (includePos) {
                                                    JsonArray posArray = new JsonArray();
                                                    // Positions come from the database: every stored
                                                    // location beacon with this uuid, major and minor is
                                                    // resolved by its position code into the listed
                                                    // location fields.
                                                    ArrayList<LocationBeacon> lbs =
                                                            app.dh.getBeacons(
                                                                    app.profileId,
                                                                    beacon.getId1().toString(),
                                                                    beacon.getId2().toString(),
                                                                    beacon.getId3().toString());
                                                    for (LocationBeacon lb : lbs) {
                                                        HashMap<String, String> loc =
                                                                app.dh.getLocFromPosCode(lb.getPosCode(), app.profileId);

                                                        JsonObject position = new JsonObject();
                                                        position.addProperty("posCode", loc.get("posCode"));
                                                        position.addProperty("locRef", loc.get("locRef"));
                                                        position.addProperty("desc", loc.get("desc"));
                                                        position.addProperty("note", loc.get("note"));
                                                        position.addProperty("img", loc.get("img"));
                                                        position.addProperty("mapCode", loc.get("mapCode"));
                                                        position.addProperty("locCode", loc.get("locCode"));
                                                        position.addProperty("locCatDesc", loc.get("locCatDesc"));
                                                        position.addProperty("houseName", loc.get("houseName"));
                                                        position.addProperty("flat", loc.get("flat"));
                                                        position.addProperty("streetName", loc.get("streetName"));
                                                        position.addProperty("district", loc.get("district"));
                                                        position.addProperty("town", loc.get("town"));
                                                        position.addProperty("county", loc.get("county"));
                                                        position.addProperty("postCode", loc.get("postCode"));
                                                        position.addProperty("longitude", loc.get("longitude"));
                                                        position.addProperty("latitude", loc.get("latitude"));

                                                        posArray.add(position);
                                                    }
                                                    beaconObject.add("positions", posArray);
                                                }
                                                beaconsArray.add(beaconObject);
                                            }

                                            String url = "javascript:" + cbName + "(\"data\"," + results.toString() + ")";
                                            // returnFragment is null when the requesting page was
                                            // not a PostActionBrokerInterface, and then the
                                            // results are discarded.
                                            if (returnFragment != null) {
                                                ((PostActionBrokerInterface) returnFragment).loadData(url);
                                            }
                                        }
                                    },
                                    7500);

                } else if (action.getExtras().getBoolean(EXTRA_LOCATION_TYPE, false)) {

                    try {
                        final String cbName = action.getExtras().getString(EXTRA_LOCATION_CB, "");
                        final int maxAge =
                                Integer.parseInt(
                                        action.getExtras().getString(EXTRA_LOCATION_MAXAGE, "60")); // Not used
                        final int requiredAccuracy =
                                Integer.parseInt(
                                        action.getExtras().getString(EXTRA_LOCATION_REQUIREDACCURACY, "100"));
                        final int timeout =
                                Integer.parseInt(action.getExtras().getString(EXTRA_LOCATION_TIMEOUT, "15"));
                        // runtime marks the start of the request; the timeout is measured from it,
                        // while a fix's freshness is measured from the moment of each check.
                        final long runtime = System.currentTimeMillis();
                        final Handler retryHandler = new Handler();

                        Runnable checkRunnable =
                                new Runnable() {
                                    public void run() {
                                        Location currentLocation = cmApp.currentLocation;
                                        // Do we have a good fix?
                                        if (currentLocation != null
                                                && currentLocation.hasAccuracy()
                                                && currentLocation.getAccuracy() < requiredAccuracy
                                                && currentLocation.getTime()
                                                > System.currentTimeMillis() - (timeout * 1000)) {
                                            // A fix qualifies when its accuracy is below
                                            // requiredAccuracy metres and it was taken within the
                                            // last timeout seconds. Example with defaults 100 and
                                            // 15: a 40 m fix from 5 s ago is sent at once; a 150 m
                                            // fix keeps the check retrying each second until 15 s
                                            // after the request, then a timeout error is sent.
                                            LocationHelper.stopGPS(FragmentHolder.this);
                                            JsonObject results = new JsonObject();

                                            // Latitude and longitude are sent as strings, the
                                            // optional accuracy, altitude, bearing and speed as
                                            // numbers; vertical accuracy needs API level O.
                                            results.addProperty("latitude", Double.toString(currentLocation.getLatitude()));
                                            results.addProperty(
                                                    "longitude", Double.toString(currentLocation.getLongitude()));
                                            if (currentLocation.hasAccuracy()) {
                                                results.addProperty(
                                                        "horizontalAccuracy", currentLocation.getAccuracy());
                                            }
                                            if (currentLocation.hasAltitude()) {
                                                results.addProperty("altitude", currentLocation.getAltitude());
                                            }
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                if (currentLocation.hasVerticalAccuracy()) {
                                                    results.addProperty(
                                                            "verticalAccuracy",
                                                            currentLocation.getVerticalAccuracyMeters());
                                                }
                                            }
                                            if (currentLocation.hasBearing()) {
                                                results.addProperty("bearing", currentLocation.getBearing());
                                            }
                                            if (currentLocation.hasSpeed()) {
                                                results.addProperty("speed", currentLocation.getSpeed());
                                            }

                                            String url =
                                                    "javascript:" + cbName + "(\"location\"," + results.toString() + ")";

                                            if (returnFragment != null) {
                                                ((PostActionBrokerInterface) returnFragment).loadData(url);
                                            }
                                        } else if (System.currentTimeMillis() - runtime > timeout * 1000) {
                                            LocationHelper.stopGPS(FragmentHolder.this);
                                            JsonObject results = new JsonObject();
                                            results.addProperty("errorType", "timeout");
                                            results.addProperty(
                                                    "errorDescription",
                                                            DataHelper.getDatabaseString("A suitable location could not be obtained in the time available."));

                                            String url =
                                                    "javascript:" + cbName + "(\"error\"," + results.toString() + ")";

                                            if (returnFragment != null) {
                                                ((PostActionBrokerInterface) returnFragment).loadData(url);
                                            }
                                        } else {
                                            // Re-posts this same runnable, so checks repeat every
                                            // second until a fix qualifies or the timeout passes.
                                            retryHandler.postDelayed(this, 1000);
                                        }
                                    }
                                };
                        // A granted permission starts the check loop; denial stops GPS and sends a
                        // permission error to the page.
                        OnLocationPermissionGrantedListener locationPermissionGrantedListener = new OnLocationPermissionGrantedListener() {
                            @Override
                            public void onRequestGranted() {
                                checkRunnable.run();
                            }

                            @Override
                            public void onPermissionDenied() {
                                LocationHelper.stopGPS(FragmentHolder.this);
                                JsonObject results = new JsonObject();
                                results.addProperty("errorType", "permission");
                                results.addProperty("errorDescription", DataHelper.getDatabaseString("User has not granted location permission."));

                                String url =
                                        "javascript:" + cbName + "(\"error\"," + results.toString() + ")";

                                if (returnFragment != null) {
                                    ((PostActionBrokerInterface) returnFragment).loadData(url);
                                }
                            }
                        };
                        LocationHelper.startGPS(FragmentHolder.this, locationPermissionGrantedListener, false);
                        // When fine location is already granted the check starts at once;
                        // otherwise it waits for the granted callback from LocationHelper.
                        if (PermissionsHelper
                                .checkPermissionsNoPrompt(FragmentHolder.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            checkRunnable.run();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (action.getExtras().getBoolean(EXTRA_QR_TYPE, false)) {

                    // Scans start only when OnQRScanListener recognises the action as a QR
                    // request; the result returns through onActivityResult with
                    // SCANQR_REQUEST_CODE.
                    if (OnQRScanListener.Companion.isQRScanObject(action)) {
                        IntentIntegrator integrator = new IntentIntegrator(FragmentHolder.this);
                        Intent intent = integrator.createScanIntent();
                        startActivityForResult(intent, SCANQR_REQUEST_CODE);
                    }

                } else {
                    ProfileAddress postcodeAddress =
                            app.dh.getProfileAddress(app.profileId);
                    // Without a stored address for the current profile no callback is sent.
                    if (postcodeAddress != null) {
                        JsonObject address = new JsonObject();
                        address.addProperty("propertyID", postcodeAddress.getPropertyid());
                        address.addProperty("postcode", postcodeAddress.getPostcode());
                        address.addProperty("description", postcodeAddress.getAddress());
                        final String callbackName =
                                action.getExtras().getString(LocationPicker.TAG_EXTRA_PARAMS);
                        ArrayList<Object> matchingRoles = new ArrayList<Object>(app.userAppRoles);


                        // Role names from app.userAppRoles are quoted by hand into a JSON array,
                        // e.g. roles staff and student give ["staff","student"] and no roles give
                        // []; Gson then parses the text into roleNames.
                        StringBuilder jsonInput = new StringBuilder("[");


                        for (int i = 0; i < matchingRoles.size(); i++)
                        {
                            // add commas for just one string
                            if (i < matchingRoles.size() - 1) {
                                jsonInput.append("\"" + matchingRoles.get(i) + "\",");
                            } else {
                                jsonInput.append("\"" + matchingRoles.get(i) + "\"");
                            }
                        }

                        jsonInput.append("]");

                        address.add("roleNames", new JsonParser().parse(jsonInput.toString()));
                        String url = "javascript:" + callbackName + "(\"success\"," + address.toString() + ")";
                        ((PostActionBrokerInterface) returnFragment).loadData(url);
                    }
                }
            }
            else if (action.getType() == 11) {
                // Type 11 takes its package, URL and prompt settings from the action's extras.
                performLaunchOtherAppAction(action.getExtras());
            } else if (action.getType() == 12) {

                if (action.getExtras() != null) {

                    // Each profile-switch extra is read only if present; without profile_id
                    // nothing happens.
                    String profileId = null;
                    String promptConfirm = null;
                    String promptConfirmMessage = null;
                    String showErrorMessage = null;
                    String errorMessage = null;

                    if (action.getExtras().containsKey(EXTRA_PROFILE_ID)) {
                        profileId = action.getExtras().getString(EXTRA_PROFILE_ID);
                    }

                    if (action.getExtras().containsKey(EXTRA_PROMPT_CONFIRM)) {
                        promptConfirm = action.getExtras().getString(EXTRA_PROMPT_CONFIRM);
                    }

                    if (action.getExtras().containsKey(EXTRA_PROMPT_CONFIRM_MESSAGE)) {
                        promptConfirmMessage = action.getExtras().getString(EXTRA_PROMPT_CONFIRM_MESSAGE);
                    }

                    if (action.getExtras().containsKey(EXTRA_SHOW_ERROR_MESSAGE)) {
                        showErrorMessage = action.getExtras().getString(EXTRA_SHOW_ERROR_MESSAGE);
                    }

                    if (action.getExtras().containsKey(EXTRA_ERROR_MESSAGE)) {
                        errorMessage = action.getExtras().getString(EXTRA_ERROR_MESSAGE);
                    }

                    SwitchProfileHelper pSwitch = new SwitchProfileHelper(FragmentHolder.this);

                    if (profileId != null) {
                        pSwitch.switchProfile(profileId, promptConfirm, promptConfirmMessage, showErrorMessage, errorMessage);
                    }
                }

            } else if (action.getType() == 15) {
                if (action.getExtras().containsKey("_callback")) {
                    // The callback name is stored in a field because token answers can arrive
                    // later through the OAuth listener methods.
                    javascriptCallback = action.getExtras().getString("_callback");
                }

                String internalName = null;
                String profileGroup = null;
                String callService = null;
                String refresh = null;
                String allowLogin = null;
                String authGroup = null;

                if (action.getExtras().containsKey("_sname")) {
                    internalName = action.getExtras().getString("_sname");
                }
                if (action.getExtras().containsKey("_pgid")) {
                    profileGroup = action.getExtras().getString("_pgid");
                }
                if (action.getExtras().containsKey("_allowrenew")) {
                    allowLogin = action.getExtras().getString("_allowrenew");
                }
                if (action.getExtras().containsKey("_refresh")) {
                    refresh = action.getExtras().getString("_refresh");
                }

                if (action.getExtras().containsKey("_authid")) {
                    authGroup = action.getExtras().getString("_authid");
                }


                // The service id is resolved from the inputs in order, a later source overriding
                // an earlier one: _authid, then the profile group's ldapServiceAccess, then the
                // named service's userid. A profile group without an authAccess map sets it to
                // null even if _authid was given.
                if (authGroup != null) {
                    callService = authGroup;
                }


                if (profileGroup != null) {
                    HashMap<String, Object> profile = app.getProfileGroupByGroupID(profileGroup);

                    HashMap<String, String> authData;

                    if (profile != null && profile.containsKey("authAccess") && profile.get("authAccess") instanceof HashMap) {
                        authData = (HashMap<String, String>) profile.get("authAccess");
                    } else {
                        authData = new HashMap<String, String>();
                    }

                    if (authData != null) {
                        // for cmauth it uses ldapServiceAccess
                        callService = authData.get("ldapServiceAccess");
                    }
                }

                if (internalName != null) {
                    HashMap<String, String> serviceData;
                    serviceData = app.getDetailsForService(internalName);

                    if (serviceData != null && serviceData.containsKey("userid")) {
                        callService = serviceData.get("userid");
                    }
                }

                // With no service id the error code names the first input given, checked in the
                // order _authid, _pgid, _sname, or INVALID_REQUEST when none was.
                if (callService == null) {
                    String url = null;

                    if (authGroup != null) {
                        url = "javascript:" + javascriptCallback + "(\"error\",\"INVALID_AUTH_GROUP\")";
                    } else if (profileGroup != null) {
                        url = "javascript:" + javascriptCallback + "(\"error\",\"INVALID_PROFILE_GROUP\")";
                    } else if (internalName != null) {
                        url = "javascript:" + javascriptCallback + "(\"error\",\"INVALID_SERVICE_NAME\")";
                    } else {
                        url = "javascript:" + javascriptCallback + "(\"error\",\"INVALID_REQUEST\")";
                    }

                    if (url != null) {
                        ((PostActionBrokerInterface) returnFragment).loadData(url);
                    }
                    return;
                }

                HashMap<String, String> serviceData = app.getDetailsForServiceId(callService);
                // A fresh helper is made per request, with this activity as both refresh and login
                // listener; their answers go to javascriptCallback.
                oAuthHelper = new OAuthHelper();
                oAuthHelper.setRefreshListener(FragmentHolder.this);
                oAuthHelper.setLoginListener(FragmentHolder.this);

                // When _refresh is absent or "false", a cached token is returned at once and
                // reauthentication runs only when none exists; "true" always reauthenticates, and
                // any other value does nothing. Login is allowed during reauthentication only when
                // _allowrenew is "true".
                if (refresh == null || refresh.equals("false")) {

                    HashMap<String, Object> token = app.getToken(callService, "accessToken", serviceData.get("oAuthScope"));

                    if (token != null) {
                        // there is a valid token to return
                        JsonObject results = new JsonObject();
                        results.addProperty("accessToken", (String) token.get("token"));
                        results.addProperty("expires", Long.parseLong((String) token.get("expiryDate")));
                        results.addProperty("type", (String) token.get("type"));
                        results.addProperty("scope", (String) token.get("scope"));

                        String url = "javascript:" + javascriptCallback + "(\"success\"," + results.toString() + ")";

                        ((PostActionBrokerInterface) returnFragment).loadData(url);

                    } else {
                        if (allowLogin != null && allowLogin.equals("true")) {
                            oAuthHelper.doReauthentication(callService, true, FragmentHolder.this);
                        } else {
                            oAuthHelper.doReauthentication(callService, false, FragmentHolder.this);
                        }


                    }


                } else {
                    if (refresh.equals("true")) {
                        if (allowLogin != null && allowLogin.equals("true")) {
                            oAuthHelper.doReauthentication(callService, true, FragmentHolder.this);
                        } else {
                            oAuthHelper.doReauthentication(callService, false, FragmentHolder.this);
                        }
                    }
                }


            }
        }
    }

    /**
     * Sends the selected address together with the role names of the single matching profile
     * back to the web callback and closes the address dialog.
     */
    static void deliverPostcodeAddress(FragmentHolder fragmentHolder,
                                               CouncilAddress postcodeAddress,
                                               String postcode,
                                               Fragment returnFragment,
                                               String callbackName) {

        // Collects role names from the address's roleName entry, which may be a string, a list of
        // strings or a map holding its own roleName, then finds each role's profile with
        // getSelectedProfile, skipping duplicates. Only a single distinct profile produces an
        // answer; zero or several send nothing and leave the dialog open.
        ArrayList<String> matchingRoles = new ArrayList<String>();
        if (postcodeAddress.getRoles() != null
                && postcodeAddress.getRoles().containsKey("roleName")) {
            if (postcodeAddress.getRoles().get("roleName") instanceof String) {
                matchingRoles.add((String) postcodeAddress.getRoles().get("roleName"));
            } else if (postcodeAddress.getRoles().get("roleName") instanceof ArrayList) {
                for (String role :
                        (ArrayList<String>) postcodeAddress.getRoles().get("roleName")) {
                    matchingRoles.add(role);
                }
            } else if (postcodeAddress.getRoles().get("roleName") instanceof HashMap) {
                matchingRoles.add(
                        (String)
                                ((HashMap) postcodeAddress.getRoles().get("roleName"))
                                        .get("roleName"));
            }
        }
        ArrayList<HashMap<String, Object>> profiles =
                new ArrayList<HashMap<String, Object>>();
        // Cleared so matchedRoles lists only the roles matched for this address.
        fragmentHolder.matchedRoles.clear();
        for (String role : matchingRoles) {
            HashMap<String, Object> profile =
                    fragmentHolder.getSelectedProfile(role);
            if (profile != null) {
                if (!profiles.contains(profile)) {
                    profiles.add(profile);
                }
            }
        }

        if (profiles.size() == 0) {
            // if there are no matching roles do nothing
        }else if (profiles.size() == 1) {

            HashMap<String, Object> profile = profiles.get(0);
            JsonObject address = new JsonObject();
            address.addProperty(
                    "propertyID", postcodeAddress.getPropertyId());
            address.addProperty(
                    "postcode", postcodeAddress.getPostcode());
            // X=Latitude  and Y=longitude
            address.addProperty("X", postcodeAddress.getLatitude());
            address.addProperty("Y", postcodeAddress.getLongitude());
            address.addProperty("description", postcodeAddress.getAddress());

            String data = null;

            try {
                // roleNames comes from the matched profile's matchingRoles: a map gives a
                // one-element array of its roleName; if that cast throws, the value is treated as
                // a list of strings and quoted by hand, e.g. ["staff","admin"].
                data = (String)
                        ((HashMap) profile.get("matchingRoles")).get("roleName");
                data = "[\"" + data + "\"]";
            } catch (Exception ex) {
            }

            if (data == null) {
                StringBuilder jsonInput = new StringBuilder("[");
                ArrayList<String> roleList =
                        (ArrayList<String>) profile.get("matchingRoles");
                for (int i = 0; i < roleList.size(); i++) {
                    // add commas for just one string
                    if (i < roleList.size() - 1) {
                        jsonInput.append("\"" + roleList.get(i) + "\",");
                    } else {
                        jsonInput.append("\"" + roleList.get(i) + "\"");
                    }
                }
                jsonInput.append("]");
                data = jsonInput.toString();
            }
            address.add("roleNames", new JsonParser().parse(data));

            // single member so sends data back straight away
            String url = "javascript:" + callbackName + "(\"complete\"," + address.toString() + ")";

            // The address is saved for the current profile before the page is told "complete", so
            // a later stored-address request returns it.
            fragmentHolder.app.dh.saveProfileAddress(fragmentHolder.app.profileId, postcodeAddress);
            ((PostActionBrokerInterface) returnFragment).loadData(url);

            fragmentHolder.dialogFragment.dismiss();
        }
    }

    public void performLaunchOtherAppAction(Bundle data) {

        // Launch order: the android_app_url through ACTION_VIEW when some activity can handle it,
        // then the package's launch intent; if neither starts, or an exception is thrown, a
        // redirect dialog offers the store URL unless prompt is set to something other than "Y".
        // Example: prompt "N" with the app missing does nothing, while an absent prompt shows the
        // dialog.
        try {

            PackageManager packageManager = this.getPackageManager();
            String packageName = null;
            if (data.containsKey("android_package_name")) {
                packageName = data.getString("android_package_name");
            }

            if (data.containsKey("android_app_url")) {
                Uri uri = Uri.parse(data.getString("android_app_url"));

                if (uri == null || uri.toString().isEmpty()) {
                    // There is no URL ref.
                } else {
                    Intent launchWithURL = new Intent(Intent.ACTION_VIEW, uri);

                    if (launchWithURL.resolveActivity(packageManager) != null) {
                        startActivity(launchWithURL);
                        return;
                    }
                }
            }

            if (packageName != null) {

                Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

                if (launchIntent != null) {
                    startActivity(launchIntent);
                    return;
                }
            }

        } catch (Exception e) {
            Dbg.e(LOG_TAG, e.getMessage());
        }

        String prompt = data.getString("prompt");
        if (prompt == null || prompt.equalsIgnoreCase("Y")) {
            LaunchExternalAppHelper.showRedirectDialog(this,
                    data.getString("app_name"),
                    data.getString("android_store_url"));
        }
    }

    public void performNFCAction() {

        // Handles a URL left in cmApp.nfcUrl only when showNFCQR is "Y": URLs under the non-empty
        // nfcqrHostDomain are parsed as in-app NFC/QR payloads, others are opened with ACTION_VIEW
        // and this activity is finished. The field is cleared afterwards whether or not it was
        // used, so each URL is handled once.
        boolean isValidNFCUrl = false;
        boolean isNFCEnabled = false;
        if (cmApp.nfcUrl != null) {
            String hostDomain = app.defaults.getProperty("nfcqrHostDomain");

            if (!hostDomain.equals("") && ((cmApp.nfcUrl).startsWith(hostDomain)))
                isValidNFCUrl = true;

            if (app.defaults.containsKey("showNFCQR") && "Y".equals(app.defaults.getProperty("showNFCQR"))) {
                isNFCEnabled = true;
            }

            if (isNFCEnabled) {
                if (isValidNFCUrl)
                    handleNfcQrPayload(cmApp.nfcUrl);
                else {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(cmApp.nfcUrl));
                    startActivity(i);
                    finish();
                }
            }
            cmApp.nfcUrl = null;
        }

    }


    public void handleQRAction() {

        // The QR reader is started through QRButtonActioner as if the recents pane had been
        // clicked.
        if (!ActivityManager.isUserAMonkey()) {
            QRButtonActioner qrInstance = new QRButtonActioner(FragmentHolder.this);
            qrInstance.onClick(recentsPane);
        } else {
            Dbg.i("FRAGHOLDER", "User is a UIMonkey, do not show the QR Code reader. This is because it can access things that normal users cannot.");
        }

    }

    public void launchAppSettingsIntent() {
        // Opens this app's system details page, addressed by a package: URI; the permission-denied
        // dialogs' settings button leads here.
        Intent intent = new Intent();

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        // define Uri with the app package
        Uri uri = Uri.fromParts("package", getApplication().getPackageName(), null);

        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Background alert refresh: doInBackground updates alerts and only prints a failure, and
     * onPostExecute then refreshes the count and invalidates the menu so onCreateOptionsMenu
     * re-reads app.alertCount, even when the update failed.
     */
    public class RefreshAlerts extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                app.updateAlerts();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            app.doRefreshUpdateAlertsCount();
            supportInvalidateOptionsMenu();

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
