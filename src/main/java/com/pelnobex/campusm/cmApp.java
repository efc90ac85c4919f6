/*
 * Holds the app-wide state and services of one process: the server settings from the assets file,
 * the signed-in profile and user, startup data, profile groups, sign-in credentials and tokens,
 * main-screen listeners, beacon ranging and background download flags. onCreate loads the
 * settings, builds the DataHelper and restores the saved state from cmPrefs; the server calls that
 * change state write it back through saveState. Each server call builds a dom4j request and posts
 * it through callService. The parsed answer is read as nested HashMap, ArrayList and String
 * values, and asList and entryMaps turn the one-child shape into a list. Sign-in data lives apart
 * in cmSignIn so clearSignInData can wipe it in one step.
 */
package com.pelnobex.campusm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evernote.android.job.JobManager;
import com.pelnobex.campusm.activity.AlertUpdateListener;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.GoHomeListener;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.filemanager.FileManager;
import com.pelnobex.campusm.fragment.CalendarSelect;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.iaap.ProductsDataHelper;
import com.pelnobex.campusm.listener.OnBeaconInRangeListener;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.Alert;
import com.pelnobex.campusm.object.HttpClientGenerator;
import com.pelnobex.campusm.recent.RecentManager;
import com.pelnobex.campusm.scheduledjobs.CampusmJobCreator;
import com.pelnobex.campusm.scheduledjobs.LocationUpdateAndroidJob;
import com.pelnobex.campusm.scheduledjobs.PocketGuideUpdateAndroidJob;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.universalApp.MinionOrg;
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.MyProfileManager;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.OAuthHelper;
import com.pelnobex.campusm.util.Utils;
import com.pelnobex.campusm.util.jwt.JWT;

import com.squareup.picasso.Picasso;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.dom4j.Document;
import org.dom4j.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's Application: its state, settings, server calls and shared services.
 */
public class cmApp extends Application {

    /**
     * Preferences file of the state read by loadState and written by saveState; numberOfDownloads
     * is also read from it.
     */
    private static final String PREFS = "cmPrefs";
    private static final String DEFAULTS_FILE = "defaults.properties";

    /**
     * Hit types passed as the first argument of addHitToInsight.
     */
    public static final String INSIGHT_HIT_PAGE = "PAGE";
    public static final String INSIGHT_HIT_SESSION = "SESSION";

    /** Set once a tutorial has been shown (or skipped); waiters lock this object and are notified. */
    public static Boolean hasShowTutorialPage = Boolean.FALSE;
    /**
     * The activity last passed to doResume. It is static, so code without a context can reach it.
     */
    public static Activity currentActivity;
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static cmApp instance;
    /**
     * Random and made once per process, so every start of the app's process yields a new session
     * id.
     */
    private static final String clientSessionId = UUID.randomUUID().toString();

    /**
     * Settings from defaults.properties with {serverUrl} already replaced. baseURL is the root
     * that callService posts to.
     */
    public Properties defaults = new Properties();
    public DataHelper dh;
    public RecentManager recentManager;

    /**
     * Current profile id, null when signed out. Startup data, the language pack, menus and insight
     * hits are all keyed by it.
     */
    public String profileId;
    public String personId;
    /**
     * Sent with the startup request. It is set by doSetup, doSetupAnonUser or a saved state.
     */
    public String password;
    public String email;
    public String firstName;
    public String surname;
    public String appName;
    public String appIcon;
    public String welcomeMessage;
    public String rolesLastUpdated;
    /**
     * Milliseconds since the epoch as text, set when doGetProfileGroups succeeds.
     */
    public String profilesLastUpdated;
    /**
     * Groups from getProfileGroups, each a map whose profiles value has been made a list. Null
     * until fetched.
     */
    public ArrayList<Object> profileGroups;
    /** The organisation whose profile groups are held. */
    public String profileGroupsOrg;
    /**
     * Only the string values of the current profile's startup answer. It is also kept in the
     * database per profile.
     */
    public HashMap<String, String> startupData = new HashMap<>();
    /**
     * Profile ids whose startup finished. Saved as JSON, so after loadState the value reads back
     * as the string "true" because toPlain turns JSON primitives into strings.
     */
    public HashMap<String, Object> profileDoneStartup = new HashMap<>();
    /**
     * Group id mapped to the profile id whose startup finished in that group.
     */
    public HashMap<String, Object> doneStartup = new HashMap<>();
    @SuppressWarnings("rawtypes")
    public List userAppRoles = new ArrayList();
    /**
     * Set-up screens that clearHistoryList finishes, under whatever keys the callers choose.
     */
    public HashMap<String, Activity> screensToFinish = new HashMap<>();
    public ArrayList<HashMap<String, String>> availableFeeds;
    public long availableFeedsLUD;
    public boolean hasShowAttendanceWelcomePage;
    /** Seconds since the epoch of the last startup. */
    public long startupTime;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        loadDefaults();
        dh = new DataHelper(this);
        recentManager = new RecentManager(dh);
        // dh must exist first, because loadState reads the startup data and the language pack
        // through it.
        loadState();
        MyProfileManager.INSTANCE.init(this);
        // setSingletonInstance throws when a singleton already exists. That case is ignored and
        // the existing instance stays.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // one instance per process
        }
        // Registers the job creator so JobManager can build the app's scheduled jobs, such as the
        // location and pocket guide updates.
        JobManager.create(this).addJobCreator(new CampusmJobCreator());
    }

    /** The settings file shipped in assets; {serverUrl} in a value stands for the server's address. */
    private void loadDefaults() {
        // A missing or unreadable file is only logged. defaults then holds nothing but the
        // serverUrl set below.
        try (InputStream in = getAssets().open(DEFAULTS_FILE)) {
            defaults.load(in);
        } catch (IOException e) {
            Dbg.e("cmApp", "no " + DEFAULTS_FILE, e);
        }
        // The system property campusm.serverUrl, when set, wins over the file's serverUrl. With
        // neither, the server is the empty string.
        String server = System.getProperty("campusm.serverUrl", defaults.getProperty("serverUrl", ""));
        defaults.setProperty("serverUrl", server);
        // Example: with server S, a value {serverUrl}/services becomes S/services. Every key is
        // rewritten, so no later reader sees the placeholder.
        for (String key : defaults.stringPropertyNames()) {
            defaults.setProperty(key, defaults.getProperty(key).replace("{serverUrl}", server));
        }
    }

    public static cmApp getInstance() {
        return instance;
    }

    public DataHelper getDataHelper() {
        return dh;
    }

    public RecentManager getRecentManager() {
        return recentManager;
    }

    // ---- saved state ----

    public void loadState() {
        // Absent keys give null (appName falls back to the app_name string), so a first run starts
        // signed out.
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        profileId = prefs.getString("profileId", null);
        personId = prefs.getString("personId", null);
        password = prefs.getString("password", null);
        email = prefs.getString("email", null);
        firstName = prefs.getString("firstName", null);
        surname = prefs.getString("surname", null);
        appName = prefs.getString("appName", getString(R.string.app_name));
        appIcon = prefs.getString("appIcon", null);
        welcomeMessage = prefs.getString("welcomeMessage", null);
        rolesLastUpdated = prefs.getString("rolesLastUpdated", null);
        profilesLastUpdated = prefs.getString("profilesLastUpdated", null);
        startupTime = prefs.getLong("startupTime", 0);
        // The push token is stored encrypted and decrypted on load; null is passed when none was
        // saved.
        deviceToken = EncryptionHelper.decryptText(prefs.getString("deviceToken", null));
        hasShowAttendanceWelcomePage = prefs.getBoolean("hasShowAttendanceWelcomePage", false);
        profileGroupsOrg = prefs.getString("profileGroupsOrg", null);
        // profileGroups round-trips as JSON; any value other than a JSON array restores null.
        Object groups = fromJson(prefs.getString("profileGroups", null));
        profileGroups = groups instanceof ArrayList ? castGroups(groups) : null;
        // Missing or non-object JSON gives a new empty map, so these two maps are never null after
        // loading.
        profileDoneStartup = mapFromJson(prefs.getString("profileDoneStartup", null));
        doneStartup = mapFromJson(prefs.getString("doneStartup", null));
        Object roles = fromJson(prefs.getString("userAppRoles", null));
        userAppRoles = roles instanceof ArrayList ? (ArrayList<?>) roles : new ArrayList<>();
        // Startup data is kept per profile in the database rather than in the preferences.
        startupData = profileId == null ? new HashMap<>() : dh.getStartupData(profileId);
        // The language pack depends on the profile just restored, so this runs last.
        switchLanguagePack();
    }

    public void saveState() {
        Gson gson = new Gson();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("profileId", profileId)
                .putString("personId", personId)
                .putString("password", password)
                .putString("email", email)
                .putString("firstName", firstName)
                .putString("surname", surname)
                .putString("appName", appName)
                .putString("appIcon", appIcon)
                .putString("welcomeMessage", welcomeMessage)
                .putString("rolesLastUpdated", rolesLastUpdated)
                .putString("profilesLastUpdated", profilesLastUpdated)
                .putLong("startupTime", startupTime)
                .putBoolean("hasShowAttendanceWelcomePage", hasShowAttendanceWelcomePage)
                .putString("profileGroupsOrg", profileGroupsOrg)
                .putString("profileGroups", profileGroups == null ? null : gson.toJson(profileGroups))
                .putString("profileDoneStartup", gson.toJson(profileDoneStartup))
                .putString("doneStartup", gson.toJson(doneStartup))
                .putString("userAppRoles", gson.toJson(userAppRoles))
                .apply();
        // Only non-empty startup data is stored, so an empty map never overwrites a profile's
        // stored data.
        if (profileId != null && startupData != null && !startupData.isEmpty()) {
            dh.saveStartupData(profileId, startupData);
        }
    }

    /** Re-reads what depends on the current profile: its startup data and language pack. */
    public void refreshState() {
        if (profileId != null) {
            HashMap<String, String> stored = dh.getStartupData(profileId);
            // The stored copy replaces the in-memory data only when it is non-empty; otherwise the
            // current startupData stays.
            if (!stored.isEmpty()) {
                startupData = stored;
            }
        }
        switchLanguagePack();
    }

    private static Object fromJson(String json) {
        // A null string gives null. Otherwise the JSON tree becomes plain maps, lists and strings.
        return json == null ? null : toPlain(JsonParser.parseString(json));
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> mapFromJson(String json) {
        Object value = fromJson(json);
        return value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object> castGroups(Object groups) {
        return (ArrayList<Object>) groups;
    }

    @SuppressWarnings("unchecked")
    private ArrayList<HashMap<String, Object>> groups() {
        ArrayList<HashMap<String, Object>> groups = new ArrayList<>();
        if (profileGroups != null) {
            for (Object group : profileGroups) {
                groups.add((HashMap<String, Object>) group);
            }
        }
        return groups;
    }

    /** JSON as the HashMap / ArrayList / String values the rest of the app reads. */
    private static Object toPlain(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toPlain(item));
            }
            return list;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                map.put(e.getKey(), toPlain(e.getValue()));
            }
            return map;
        }
        // Any primitive, numbers and booleans included, comes back as its text: true becomes
        // "true" and 3 becomes "3".
        return element.getAsString();
    }

    // ---- server calls ----

    /** Posts an XML request to the campusM services (defaults baseURL + "/" + its operation). */
    private HashMap<String, Object> callService(Document request) {
        // Example: a request whose root element is getProfileGroups goes to baseURL +
        // "/getProfileGroups".
        ServiceConnect connect = new ServiceConnect(this, defaults.getProperty("baseURL") + "/" + request.getRootElement().getName());
        connect.dom4jpayload = request;
        return connect.callService();
    }

    /**
     * A response counts as failed when it has a faultstring, or a returnStatus map whose type is
     * E. Any other returnStatus passes.
     */
    private static boolean failed(HashMap<String, Object> response) {
        if (response.get("faultstring") != null) {
            return true;
        }
        Object status = response.get("returnStatus");
        return status instanceof HashMap && "E".equals(((HashMap<?, ?>) status).get("type"));
    }

    /** Fetches the organisation's profile groups and its name, icon and welcome text. */
    public boolean doGetProfileGroups() {
        Document request = ServiceConnect.newRequest("getProfileGroups");
        // getOrgCode gives the universal app's chosen organisation when there is one.
        NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "orgCode", getOrgCode(this));
        HashMap<String, Object> response = callService(request);
        // On failure, or without profileGroups, nothing is changed and no state is saved.
        if (failed(response) || response.get("profileGroups") == null) {
            return false;
        }
        appName = (String) response.get("appName");
        appIcon = (String) response.get("appIcon");
        welcomeMessage = (String) response.get("welcomeMessage");
        profilesLastUpdated = String.valueOf(System.currentTimeMillis());
        ArrayList<Object> groups = new ArrayList<>();
        // Groups, each group's profiles and each profile's matchingRoles are all made lists, so
        // readers never meet the one-child shape. Example: a single group arriving as
        // {profileGroup: G} becomes [G].
        for (Object group : asList(response.get("profileGroups"), "profileGroup")) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> map = (HashMap<String, Object>) group;
            map.put("profiles", asList(map.get("profiles"), "profile"));
            for (Object profile : (ArrayList<?>) map.get("profiles")) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> profileMap = (HashMap<String, Object>) profile;
                if (profileMap.containsKey("matchingRoles")) {
                    profileMap.put("matchingRoles", asList(profileMap.get("matchingRoles"), "roleName"));
                }
            }
            groups.add(map);
        }
        profileGroups = groups;
        // Records the organisation these groups belong to, taken at saving time.
        profileGroupsOrg = getOrgCode(this);
        saveState();
        return true;
    }

    /** A parsed XML list: several children arrive as a list, one as a map holding its child. */
    private static ArrayList<Object> asList(Object value, String childName) {
        if (value instanceof ArrayList) {
            // A shallow copy: the list is new, but its elements are the parsed answer's own maps.
            return new ArrayList<>((ArrayList<?>) value);
        }
        ArrayList<Object> list = new ArrayList<>();
        if (value instanceof HashMap && ((HashMap<?, ?>) value).get(childName) != null) {
            list.add(((HashMap<?, ?>) value).get(childName));
        }
        return list;
    }

    /** Registers the user of the current profile with the server; false when the call fails. */
    public boolean doSetup(Activity activity, String first, String last, String mail, String pass, boolean force, boolean rolesLoadFailed) {
        Document request = ServiceConnect.newRequest("setup");
        Element root = request.getRootElement();
        NetworkHelper.createdom4jElementWithContent(root, "profileId", profileId);
        NetworkHelper.createdom4jElementWithContent(root, "email", mail);
        NetworkHelper.createdom4jElementWithContent(root, "firstName", first);
        NetworkHelper.createdom4jElementWithContent(root, "lastName", last);
        NetworkHelper.createdom4jElementWithContent(root, "password", pass);
        NetworkHelper.createdom4jElementWithContent(root, "rolesLoadFailed", String.valueOf(rolesLoadFailed));
        HashMap<String, Object> response = callService(request);
        // Success needs a personId. The entered details, not values from the server, then become
        // the user's.
        if (failed(response) || response.get("personId") == null) {
            return false;
        }
        personId = (String) response.get("personId");
        email = mail;
        firstName = first;
        surname = last;
        password = pass;
        // State is saved before the startup part is handled, so the new user is already stored
        // when applyStartup runs.
        saveState();
        // the setup answer carries the profile's startup (the login screens open home after setup)
        if (response.get("startupData") instanceof HashMap) {
            // done is false, so the startup data is applied but the profile is not recorded in
            // profileDoneStartup or doneStartup.
            applyStartup(response, false);
        }
        return true;
    }

    /** Registers an anonymous user for the current profile; the server gives it a new person id. */
    public boolean doSetupAnonUser(Activity activity) {
        Document request = ServiceConnect.newRequest("setupAnonUser");
        NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "profileId", profileId);
        HashMap<String, Object> response = callService(request);
        if (failed(response) || response.get("personId") == null) {
            return false;
        }
        personId = (String) response.get("personId");
        password = (String) response.get("password");
        email = (String) response.get("email");
        // An anonymous user has no names. Email and password both come from the server's answer.
        firstName = null;
        surname = null;
        saveState();
        return true;
    }

    /** Fetches the current profile's startup data and language pack; false when the call fails. */
    public boolean doStartup(Activity activity, boolean firstTime, boolean force) {
        Document request = ServiceConnect.newRequest("startup");
        Element root = request.getRootElement();
        NetworkHelper.createdom4jElementWithContent(root, "profileId", profileId);
        NetworkHelper.createdom4jElementWithContent(root, "personId", personId);
        NetworkHelper.createdom4jElementWithContent(root, "password", password);
        HashMap<String, Object> response = callService(request);
        // The answer must carry startupData as a map; anything else fails without changing state.
        if (failed(response) || !(response.get("startupData") instanceof HashMap)) {
            return false;
        }
        // done is true, so this profile's startup is recorded as finished.
        applyStartup(response, true);
        return true;
    }

    /**
     * Takes in a startup answer: the profile's startup data, services, flows, texts and menu;
     * done records the profile's startup as done.
     */
    private void applyStartup(HashMap<String, Object> response, boolean done) {
        // Only string values are kept. Nested parts such as services and flows are read separately
        // below.
        HashMap<String, String> data = new HashMap<>();
        for (Map.Entry<?, ?> e : ((HashMap<?, ?>) response.get("startupData")).entrySet()) {
            if (e.getValue() instanceof String) {
                data.put((String) e.getKey(), (String) e.getValue());
            }
        }
        startupData = data;
        // services is rebuilt from scratch, so services absent from this answer are dropped. Each
        // value is cast to String.
        services = new ArrayList<>();
        for (Object service : asList(((HashMap<?, ?>) response.get("startupData")).get("services"), "service")) {
            HashMap<String, String> details = new HashMap<>();
            for (Map.Entry<?, ?> e : ((HashMap<?, ?>) service).entrySet()) {
                details.put((String) e.getKey(), (String) e.getValue());
            }
            services.add(details);
        }
        // Flows are passed to the database in their parsed shape.
        dh.saveStartupFlows(profileId, ((HashMap<?, ?>) response.get("startupData")).get("flows"));
        for (Object entry : asList(response.get("languagePack"), "text")) {
            HashMap<?, ?> text = (HashMap<?, ?>) entry;
            // Texts are stored under the languageId of this startup's data.
            dh.saveLanguageText(data.get("languageId"), (String) text.get("key"), (String) text.get("value"));
        }
        dh.saveMenuAndValidValues(profileId, asList(response.get("menu"), "menuItem"), asList(response.get("validValues"), "validValue"));
        // The group is found among the profile groups already held. Without them, doneStartup is
        // left unchanged.
        HashMap<String, Object> group = getProfileGroupByProfileID(profileId);
        if (done) {
            profileDoneStartup.put(profileId, Boolean.TRUE);
            if (group != null && group.get("groupId") != null) {
                doneStartup.put((String) group.get("groupId"), profileId);
            }
        }
        // Seconds since the epoch, unlike profilesLastUpdated, which holds milliseconds.
        startupTime = System.currentTimeMillis() / 1000;
        saveState();
        // Runs after startupData is replaced, because the language lookup can fall back to
        // startupData's languageId for the current profile.
        switchLanguagePack();
        // Products download on their own thread, so this method does not wait for them.
        new Thread(() -> new ProductsDataHelper(this).downloadProducts(), "downloadProducts").start();
        // Both background jobs are scheduled after every applied startup.
        LocationUpdateAndroidJob.scheduleJob(this);
        PocketGuideUpdateAndroidJob.scheduleJob(this);
    }

    /** Downloads the startup data's images (preSeedImages, comma separated) into the cache. */
    public void doPreSeedImages(Context context, ProgressDialog dialog) {
        String list = startupData == null ? null : startupData.get("preSeedImages");
        // Example: "a.png, b.png" gives two URLs, trimmed below. An empty or absent value gives
        // none.
        String[] urls = list == null || list.isEmpty() ? new String[0] : list.split(",");
        File dir = new File(getCacheDir(), "images");
        // The result of mkdirs is not checked; if the directory is unusable, each file fails with
        // an IOException instead.
        dir.mkdirs();
        for (int i = 0; i < urls.length; i++) {
            String url = urls[i].trim();
            try (InputStream in = HttpClientGenerator.openConnectionCheckRedirects(HttpClientGenerator.getHttpURLConnection(url, "GET"));
                 OutputStream out = new FileOutputStream(new File(dir, String.valueOf(url.hashCode())))) {
                Utils.CopyStream(in, out);
            } catch (IOException e) {
                Dbg.e("cmApp", "preseed " + url, e);
            }
            if (dialog != null) {
                // Example: with 4 URLs the progress goes 25, 50, 75, 100.
                dialog.setProgress((i + 1) * 100 / urls.length);
            }
        }
        // Also reached when there are no URLs. The loop then never divides by urls.length, and the
        // dialog still ends at 100.
        if (dialog != null) {
            dialog.setProgress(100);
        }
    }

    public void doResume(Activity activity) {
        currentActivity = activity;
    }

    /** Forgets the signed-in profile (its user, credentials, tokens and startup) and starts again. */
    public void doLogout(Activity activity) {
        // Startup markers are removed first, because the group lookup needs profileId, which is
        // cleared below.
        if (profileId != null) {
            profileDoneStartup.remove(profileId);
            HashMap<String, Object> group = getProfileGroupByProfileID(profileId);
            if (group != null) {
                doneStartup.remove(group.get("groupId"));
            }
        }
        // Credentials and tokens are cleared first. The profile fields are then reset and saved.
        clearSignInData();
        profileId = null;
        personId = null;
        password = null;
        email = null;
        firstName = null;
        surname = null;
        startupData = new HashMap<>();
        userAppRoles = new ArrayList<>();
        startupTime = 0;
        // The cleared values are persisted, so a restart also comes up signed out. profileGroups
        // and profileGroupsOrg are not cleared.
        saveState();
        if (activity != null) {
            Intent intent = new Intent(activity, Main.class);
            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so Main starts alone.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /** Finishes the set-up screens left open behind home. */
    public void clearHistoryList() {
        // Activities already finishing are skipped. The map is emptied either way.
        for (Activity activity : screensToFinish.values()) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        screensToFinish.clear();
    }

    public void deleteCacheDir() {
        // false keeps the cache directory itself and deletes only what it contains.
        deleteRecursively(getCacheDir(), false);
    }

    private static void deleteRecursively(File file, boolean self) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }

    // ---- profile groups ----

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getProfileByProfileID(String id) {
        // Linear search through every group's profiles. The first match wins, so a profile id held
        // by several groups resolves to the earliest group.
        if (id == null) {
            return null;
        }
        for (HashMap<String, Object> group : groups()) {
            // profiles is already a list after doGetProfileGroups; asList still handles the raw
            // one-child shape.
            for (Object profile : asList(group.get("profiles"), "profile")) {
                if (id.equals(((HashMap<String, Object>) profile).get("profileId"))) {
                    return (HashMap<String, Object>) profile;
                }
            }
        }
        return null;
    }

    /**
     * The same search as getProfileByProfileID, but it returns the group that holds the profile.
     */
    public HashMap<String, Object> getProfileGroupByProfileID(String id) {
        if (id == null) {
            return null;
        }
        for (HashMap<String, Object> group : groups()) {
            for (Object profile : asList(group.get("profiles"), "profile")) {
                if (id.equals(((HashMap<?, ?>) profile).get("profileId"))) {
                    return group;
                }
            }
        }
        return null;
    }

    public HashMap<String, Object> getProfileGroupByGroupID(String groupId) {
        for (HashMap<String, Object> group : groups()) {
            // A null groupId never matches, so the result is then null.
            if (groupId != null && groupId.equals(group.get("groupId"))) {
                return group;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, String> getAuthInfoFromProfileGroup(HashMap<String, Object> group) {
        // The group's authAccess map, or null for a null group or a group without one.
        return group == null ? null : (HashMap<String, String>) group.get("authAccess");
    }

    private String profileValue(String id, String key) {
        HashMap<String, Object> profile = getProfileByProfileID(id);
        return profile == null ? null : (String) profile.get(key);
    }

    public String getProfileDescriptionByProfileID(String id) {
        return profileValue(id, "description");
    }

    public String getSplashURLByProfileID(String id) {
        return profileValue(id, "splashURL");
    }

    public String getPGTutorialRootCodeByProfileID(String id) {
        return profileValue(id, "pgTutorialRootCode");
    }

    public String getLanguageIDByProfileID(String id) {
        String language = profileValue(id, "languageId");
        // When the profile has no languageId, only the current profile falls back to its startup
        // data; other profiles give null.
        if (language == null && id != null && id.equals(profileId) && startupData != null) {
            language = startupData.get("languageId");
        }
        return language;
    }

    // ---- language pack ----

    /** Loads the current profile's language pack for DataHelper.getDatabaseString. */
    public void switchLanguagePack() {
        // With no profile the language id passed here is null.
        DataHelper.setLanguagePack(dh.getLanguagePack(getLanguageIDByProfileID(profileId)));
    }

    public HashMap<String, String> getLanguagePack() {
        return DataHelper.getLanguagePack();
    }

    // ---- insight ----

    public void addHitToInsight(String type, String description) {
        // Stamped with the current profile and the time in milliseconds. Kept locally until
        // uploadInsightRecords sends it.
        dh.insertInsightHit(type, description, profileId, System.currentTimeMillis());
    }

    /** Sends the stored insight hits to the server and forgets those sent. */
    public void uploadInsightRecords() {
        // The whole upload runs on its own thread. Nothing is sent when no hits are stored or
        // there is no network.
        new Thread(() -> {
            ArrayList<HashMap<String, String>> hits = dh.getInsightHits();
            if (hits.isEmpty() || !NetworkHelper.isNetworkConnected(this)) {
                return;
            }
            Document request = ServiceConnect.newRequest("insightHits");
            Element root = request.getRootElement();
            NetworkHelper.createdom4jElementWithContent(root, "personId", personId);
            long last = 0;
            for (HashMap<String, String> hit : hits) {
                // Each hit becomes a hit element whose children are the stored fields.
                Element item = root.addElement("hit");
                for (Map.Entry<String, String> e : hit.entrySet()) {
                    NetworkHelper.createdom4jElementWithContent(item, e.getKey(), e.getValue());
                }
                // Tracks the highest id sent; example: ids 4, 7 and 5 give last = 7. A non-numeric
                // id makes parseLong throw and ends the thread.
                last = Math.max(last, Long.parseLong(hit.get("id")));
            }
            if (!failed(callService(request))) {
                // Hits are deleted only after a successful call, using the highest sent id. After
                // a failed call they stay for the next upload.
                dh.deleteInsightHits(last);
            }
        }, "uploadInsight").start();
    }

    // ---- organisation and session ----

    /** The web host of the current profile's startup data, else the server of the settings. */
    public static String getWebHost(Context context) {
        cmApp app = (cmApp) context.getApplicationContext();
        String host = app.startupData == null ? null : app.startupData.get("webHost");
        // An absent or empty webHost falls back to the settings' serverUrl.
        return host == null || host.isEmpty() ? app.defaults.getProperty("serverUrl") : host;
    }

    /** The organisation chosen in a universal app, else the app's own. */
    public static String getOrgCode(Context context) {
        MinionOrg org = UniversalAppMinionsManager.INSTANCE.getSelectedOrg();
        // A selected universal-app organisation wins over the orgCode in the settings.
        return org != null ? org.getOrgCode() : getMasterOrgCode(context);
    }

    public static String getMasterOrgCode(Context context) {
        return ((cmApp) context.getApplicationContext()).defaults.getProperty("orgCode");
    }

    public static String getCurrentClientSessionId() {
        return clientSessionId;
    }

    // ---- sign-in ----
    /** Insight tag of a biometric unlock. */
    public static final String INSIGHT_HIT_BIOMETRICS = "BIOMETRICS";
    /** The user has set up a profile of an LDAP/CMAUTH group, or of an OAuth group. */
    public boolean hasUsedLDAPProfile = false;
    public boolean hasUsedOAuthProfile = false;
    /** OAuth login whose token waits for the chosen profile's setup (AvailableProfile commits it). */
    public OAuthHelper oaHelper;
    /** The "enter your password" prompt shown while the startup is not authorising. */
    public AlertDialog passwordPromptDialog;
    /**
     * Web services of the current profile, filled by startup: maps with internalName, userid
     * (service access id), serviceURL, authUser, authPass, accessType and, for OAuth services,
     * oAuthAuthoriseUrl, oAuthTokenUrl, oAuthClientId, oAuthScope, oAuthCallbackType.
     */
    public List<HashMap<String, String>> services = new ArrayList<>();
    /** CMAUTH tokens by "_" + service access id: {token, expiryDate (ms, as text)}. */
    public HashMap<String, Object> CMAUTHTokens;

    private static final String SIGNIN_PREFS = "cmSignIn";
    /**
     * Five minutes: a token that expires within this window counts as about to expire.
     */
    private static final long CMAUTH_EXPIRY_MARGIN_MS = 5 * 60 * 1000L;

    /**
     * A separate file from cmPrefs, so clearSignInData can wipe all sign-in data without touching
     * the saved state.
     */
    private SharedPreferences signInPrefs() {
        return getSharedPreferences(SIGNIN_PREFS, MODE_PRIVATE);
    }

    /** Stores the user name and password entered for a service (login screens). */
    public void setCredentialsForServiceWithUserId(String serviceId, String user, String password) {
        // Keys are cred_user_ and cred_pass_ followed by the service id.
        signInPrefs().edit().putString("cred_user_" + serviceId, user).putString("cred_pass_" + serviceId, password).apply();
    }

    /** {username, password} stored for a service, or null. */
    public HashMap<String, String> getCredentialsForServiceWithUserId(String serviceId, Context context) {
        // Same lookup as getCredentialsForService.
        return getCredentialsForService(serviceId);
    }

    public HashMap<String, String> getCredentialsForService(String serviceId) {
        String user = signInPrefs().getString("cred_user_" + serviceId, null);
        // No stored user name means no credentials, even if a password is stored. A missing
        // password reads as empty.
        if (serviceId == null || user == null) return null;
        HashMap<String, String> map = new HashMap<>();
        map.put("username", user);
        map.put("password", signInPrefs().getString("cred_pass_" + serviceId, ""));
        return map;
    }

    @SuppressWarnings("unchecked")
    private synchronized HashMap<String, Object> cmauthTokens() {
        // Loaded once from the preferences. clearSignInData sets the field to null, so the next
        // call reloads it, as an empty map after a clear.
        if (CMAUTHTokens == null) {
            String json = signInPrefs().getString("cmauthTokens", null);
            // Gson reads nested JSON objects as Map implementations that are not HashMap, which is
            // why getCMAUTHToken tests for Map.
            CMAUTHTokens = json == null ? new HashMap<>()
                    : new Gson().fromJson(json, HashMap.class);
        }
        return CMAUTHTokens;
    }

    /** All CMAUTH tokens, keyed "_" + service access id (null when none). */
    public HashMap<String, Object> getCMAUTHToken() {
        HashMap<String, Object> tokens = cmauthTokens();
        // An empty store is reported as null, so callers test for none with a null check.
        return tokens.isEmpty() ? null : tokens;
    }

    /** {token, expiryDate} of a service access id, or null. */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getCMAUTHToken(String serviceAccessId) {
        if (serviceAccessId == null) return null;
        Object token = cmauthTokens().get("_" + serviceAccessId);
        // Returns a shallow copy, so changes the caller makes do not alter the stored token map.
        return token instanceof Map ? new HashMap<>((Map<String, Object>) token) : null;
    }

    /** Stores the JWT of a CMAUTH sign-in; its exp claim gives the expiry. */
    public synchronized void setCMAUTHToken(String serviceAccessId, String jwt) {
        if (serviceAccessId == null) return;
        HashMap<String, Object> tokens = cmauthTokens();
        // A null or empty jwt removes the service's token.
        if (jwt == null || jwt.isEmpty()) {
            tokens.remove("_" + serviceAccessId);
        } else {
            HashMap<String, Object> token = new HashMap<>();
            token.put("token", jwt);
            long expiry = 0;
            try {
                // expiryDate holds the exp claim in milliseconds. A token that cannot be read, or
                // has no exp, stores 0, which isCMAUTHTokenAboutToExpire treats as not expiring.
                Date exp = new JWT(jwt).getExpiresAt();
                if (exp != null) expiry = exp.getTime();
            } catch (Exception e) {
                expiry = 0;
            }
            token.put("expiryDate", String.valueOf(expiry));
            tokens.put("_" + serviceAccessId, token);
        }
        // The whole token map is written back to the preferences on every change.
        signInPrefs().edit().putString("cmauthTokens", new Gson().toJson(tokens)).apply();
    }

    /** True when the token expires within five minutes (or has expired); false for no token. */
    public boolean isCMAUTHTokenAboutToExpire(HashMap<String, Object> token) {
        if (token == null || token.get("expiryDate") == null) return false;
        try {
            long expiry = Long.parseLong(String.valueOf(token.get("expiryDate")));
            // Example: an expiry four minutes away gives 240000 < 300000, so true. A past expiry
            // gives a negative difference, also true. An expiry of 0 gives false.
            return expiry > 0 && expiry - System.currentTimeMillis() < CMAUTH_EXPIRY_MARGIN_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** groupId of the profile group whose authAccess.ldapServiceAccess is this id, or null. */
    @SuppressWarnings("unchecked")
    public String getCMAUTHProfileGroupFromServiceAccessId(String serviceAccessId) {
        if (profileGroups == null || serviceAccessId == null) return null;
        // The first group whose ldapServiceAccess equals the id wins; entries that are not maps
        // are skipped.
        for (Object o : profileGroups) {
            if (!(o instanceof Map)) continue;
            Object auth = ((Map<String, Object>) o).get("authAccess");
            if (auth instanceof Map && serviceAccessId.equals(((Map<String, Object>) auth).get("ldapServiceAccess"))) {
                Object id = ((Map<String, Object>) o).get("groupId");
                return id == null ? null : id.toString();
            }
        }
        return null;
    }

    /** Details of a service by its internal name (see services), or null. */
    public HashMap<String, String> getDetailsForService(String internalName) {
        return findService("internalName", internalName);
    }

    /** Details of a service by its service access id; a profile group's authAccess also counts. */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getDetailsForServiceId(String serviceId) {
        // The startup services are searched first. Only when none matches are the groups'
        // authAccess maps tried.
        HashMap<String, String> found = findService("userid", serviceId);
        if (found != null || profileGroups == null || serviceId == null) return found;
        for (Object o : profileGroups) {
            Object auth = o instanceof Map ? ((Map<String, Object>) o).get("authAccess") : null;
            if (auth instanceof Map && serviceId.equals(((Map<String, Object>) auth).get("ldapServiceAccess"))) {
                HashMap<String, String> details = new HashMap<>();
                // Non-null authAccess values are copied as text. The names readers expect are then
                // filled from the auth names: authEndpoint to serviceURL, authUsername to
                // authUser, authPassword to authPass.
                for (Map.Entry<String, Object> e : ((Map<String, Object>) auth).entrySet()) {
                    if (e.getValue() != null) details.put(e.getKey(), String.valueOf(e.getValue()));
                }
                details.put("userid", serviceId);
                details.put("serviceURL", details.get("authEndpoint"));
                details.put("authUser", details.get("authUsername"));
                details.put("authPass", details.get("authPassword"));
                return details;
            }
        }
        return null;
    }

    private HashMap<String, String> findService(String key, String value) {
        if (value == null || services == null) return null;
        for (HashMap<String, String> s : services) {
            // The first service whose value for key equals the given value wins; null entries are
            // skipped.
            if (s != null && value.equals(s.get(key))) return s;
        }
        return null;
    }

    /** Stores an OAuth token of a service: {token, expiryDate, type, scope, refreshToken}. */
    public void setToken(String serviceId, HashMap<String, Object> token) {
        if (serviceId == null) return;
        SharedPreferences.Editor edit = signInPrefs().edit();
        // A null token deletes the stored one.
        if (token == null) edit.remove("oauth_" + serviceId);
        else edit.putString("oauth_" + serviceId, new Gson().toJson(token));
        edit.apply();
    }

    /**
     * The OAuth token of a service. kind "accessToken": only while unexpired and, when scope is
     * given, of that scope; "refreshToken": the stored token whatever its expiry. Null when none.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getToken(String serviceId, String kind, String scope) {
        String json = serviceId == null ? null : signInPrefs().getString("oauth_" + serviceId, null);
        if (json == null) return null;
        HashMap<String, Object> token = new Gson().fromJson(json, HashMap.class);
        // This returns before the expiry is parsed, so even a token whose expiryDate is unreadable
        // is returned.
        if ("refreshToken".equals(kind)) return token;
        try {
            // An expiryDate at or before now, or one that does not parse as a whole number, gives
            // null.
            if (Long.parseLong(String.valueOf(token.get("expiryDate"))) <= System.currentTimeMillis()) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        // Every space-separated requested scope must appear in the stored scope. Example: stored
        // "read write" passes a request for "read" but gives null for "read admin". A token with
        // no stored scope passes any request.
        if (scope != null && !scope.isEmpty() && token.get("scope") != null
                && !Arrays.asList(String.valueOf(token.get("scope")).split(" ")).containsAll(Arrays.asList(scope.split(" ")))) {
            return null;
        }
        return token;
    }

    /** Forgets every stored credential and token (for doLogout). */
    public void clearSignInData() {
        // Credentials, CMAUTH tokens and OAuth tokens all live in cmSignIn, so one clear removes
        // them together.
        signInPrefs().edit().clear().apply();
        // Dropping the cached map makes cmauthTokens reload from the now empty preferences.
        CMAUTHTokens = null;
        oaHelper = null;
        hasUsedLDAPProfile = false;
        hasUsedOAuthProfile = false;
    }

    /** Shows the password prompt over the activity (once). */
    public void createPasswordPromptForStartupNotAuthorising(Activity activity) {
        // A prompt that is already showing is not shown a second time.
        if (passwordPromptDialog != null && passwordPromptDialog.isShowing()) return;
        // The dialog is built on the UI thread, so callers on other threads can ask for it.
        activity.runOnUiThread(new PasswordPromptRunnable(this, activity));
    }

    public void dismissPasswordPromptForStartupNotAuthorising() {
        // dismiss can throw once the activity's window is gone. The field is cleared either way.
        if (passwordPromptDialog != null) {
            try {
                passwordPromptDialog.dismiss();
            } catch (Exception e) {
                // window already gone
            }
            passwordPromptDialog = null;
        }
    }

    // ---- main screen: notifications, alerts, beacon ranging ----
    /** Storage permission for pictures: READ_MEDIA_IMAGES from Android 13, else READ_EXTERNAL_STORAGE. */
    public static final String IMAGE_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    /** Latest location fix, kept fresh by util.LocationHelper while it runs. */
    public static Location currentLocation;
    /** URL of an NFC tag that started the app; FragmentHolder.performNFCAction handles and clears it. */
    public static String nfcUrl;
    /** Unread alerts of the current profile (the toolbar alert button shows when above 0). */
    public int alertCount;

    public interface NotificationActionListener {
        void notificationActionChanged();
    }

    public interface OnAlertDialogCompleteListener {
        void onComplete();
    }

    private String notificationAction;
    /**
     * Starts empty, and its getter turns null into empty, so readers never get null.
     */
    private String notificationCategory = "";
    private String notificationData;
    private NotificationActionListener notificationActionListener;
    private GoHomeListener goHomeListener;
    private AlertUpdateListener alertUpdateListener;
    /**
     * Set through setCurrentlyInForeground. While it is false, a notification action is only
     * stored.
     */
    private boolean currentlyInForeground;

    /** Background location is used when startup data says useBackgroundLocation = "Y". */
    public static boolean useBackgroundLocation(cmApp app) {
        // Case-insensitive: Y and y both enable it.
        return app != null && app.startupData != null && "Y".equalsIgnoreCase(app.startupData.get("useBackgroundLocation"));
    }

    public String getNotificationAction() {
        return notificationAction;
    }

    /** Sets the action of a tapped push notification; the main screen is told when in front. */
    public void setNotificationAction(String action) {
        notificationAction = action;
        // The listener is called only for a non-empty action while the app is in front. Otherwise
        // the action waits in the field for getNotificationAction.
        if (action != null && !action.isEmpty() && currentlyInForeground && notificationActionListener != null) {
            notificationActionListener.notificationActionChanged();
        }
    }

    public String getNotificationCategory() {
        return notificationCategory == null ? "" : notificationCategory;
    }

    public void setNotificationCategory(String category) {
        notificationCategory = category;
    }

    public String getNotificationData() {
        return notificationData;
    }

    public void setNotificationData(String data) {
        notificationData = data;
    }

    /** One listener at a time: a newer main screen replaces the older one. */
    public void addNotificationActionListener(NotificationActionListener listener) {
        notificationActionListener = listener;
    }

    public void setGoHomeListener(GoHomeListener listener) {
        goHomeListener = listener;
    }

    public void removeGoHomeListener() {
        goHomeListener = null;
    }

    /** Asks the main screen (when listening) to show its home page. */
    public void goHome() {
        if (goHomeListener != null) goHomeListener.goHome();
    }

    public void setAlertUpdateListener(AlertUpdateListener listener) {
        alertUpdateListener = listener;
    }

    public void setCurrentlyInForeground(boolean inForeground) {
        currentlyInForeground = inForeground;
    }

    /** Fetches the profile's alerts from the server (GET {serverUrl}/shell/alerts) into the database. */
    public void updateAlerts() {
        // Without a profile or a database, nothing is fetched.
        if (profileId == null || dh == null) return;
        // The profile id is URL-encoded into the query.
        String url = defaults.getProperty("serverUrl", "") + "/shell/alerts?profileId=" + Uri.encode(profileId);
        try {
            HttpURLConnection con = HttpClientGenerator.getHttpURLConnection(url, "GET");
            String body;
            try (InputStream in = HttpClientGenerator.openConnectionCheckRedirects(con)) {
                body = NetworkHelper.convertStreamToString(in);
            }
            // Expects an object holding an alerts array. Each alert needs id and title;
            // description defaults to empty and date to null.
            JsonArray list = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("alerts");
            ArrayList<Alert> alerts = new ArrayList<>();
            for (JsonElement e : list) {
                JsonObject o = e.getAsJsonObject();
                alerts.add(new Alert(o.get("id").getAsString(), o.get("title").getAsString(),
                        o.has("description") ? o.get("description").getAsString() : "",
                        o.has("date") ? o.get("date").getAsString() : null, false));
            }
            dh.saveAlerts(profileId, alerts);
        } catch (Exception ex) {
            Dbg.e("cmApp", "updateAlerts: " + ex);
        }
    }

    /** Recounts the unread alerts and tells the main screen. */
    public void doRefreshUpdateAlertsCount() {
        // Zero without a profile or database. The listener is told even when the count did not
        // change.
        alertCount = (profileId == null || dh == null) ? 0 : dh.getUnreadAlertCount(profileId);
        if (alertUpdateListener != null) alertUpdateListener.alertsUpdated();
    }

    /** Brings the feeds shown on the home page (alerts) up to date. */
    public void updateFeeds() {
        // The alerts are fetched before they are counted, so the count reflects the new data.
        updateAlerts();
        doRefreshUpdateAlertsCount();
    }

    /** Number of new downloads (cmPrefs numberOfDownloads), shown after the Downloads menu item. */
    public int getNumberOfDownload() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getInt("numberOfDownloads", 0);
    }

    public boolean hasStartupFlow() {
        return profileId != null && dh != null && !dh.getStartupFlows(profileId).isEmpty();
    }

    // beacon ranging for web pages and check-in events
    private final ArrayList<OnBeaconInRangeListener> beaconInRangeListeners = new ArrayList<>();
    private final ArrayList<Beacon> interactiveBeacons = new ArrayList<>();
    private RangeNotifier shellRangeNotifier;
    /**
     * A region with no identifiers, so it matches every beacon.
     */
    private static final Region SHELL_RANGING_REGION =
            new Region("shellRanging", null, null, null);

    public void addOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
        synchronized (beaconInRangeListeners) {
            // A listener is added once, however often it registers.
            if (!beaconInRangeListeners.contains(listener)) beaconInRangeListeners.add(listener);
        }
    }

    public void removeOnBeaconInRangeListener(OnBeaconInRangeListener listener) {
        synchronized (beaconInRangeListeners) {
            beaconInRangeListeners.remove(listener);
        }
    }

    /** Beacons seen by the latest ranging pass. */
    public ArrayList<Beacon> getInteractiveBeacons() {
        synchronized (interactiveBeacons) {
            // Copied under the lock, so the caller can iterate while ranging replaces the list.
            return new ArrayList<>(interactiveBeacons);
        }
    }

    /** 0 usable, 1 Bluetooth off, 2 no permission, 3 no Bluetooth LE on this device. */
    public int getBeaconAccessState() {
        // Checked in this order, so a device without Bluetooth LE gives 3 even when permission is
        // missing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) return 3;
        // Android 12 and later need BLUETOOTH_SCAN; earlier versions need fine location.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN
                : Manifest.permission.ACCESS_FINE_LOCATION;
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) return 2;
        try {
            BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm == null || bm.getAdapter() == null || !bm.getAdapter().isEnabled()) return 1;
        } catch (Exception ex) {
            // Any failure while reading the adapter counts as Bluetooth off.
            return 1;
        }
        return 0;
    }

    /** Starts ranging all iBeacons now; each pass goes to the in-range listeners. */
    public void startRangingImmediately() {
        try {
            BeaconManager bm = BeaconManager.getInstanceForApplication(this);
            boolean hasIBeacon = false;
            for (BeaconParser p : bm.getBeaconParsers()) {
                // The parsers are checked for this exact layout, so repeated calls do not add the
                // parser twice.
                if ("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24".equals(p.getLayout())) hasIBeacon = true;
            }
            if (!hasIBeacon) {
                bm.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            }
            // The notifier is made and registered once; later calls only restart ranging.
            if (shellRangeNotifier == null) {
                shellRangeNotifier = new RangeNotifier() {
                    @Override
                    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                        synchronized (interactiveBeacons) {
                            // Each pass replaces the whole set, so beacons that go out of range
                            // drop out at the next pass.
                            interactiveBeacons.clear();
                            interactiveBeacons.addAll(beacons);
                        }
                        ArrayList<OnBeaconInRangeListener> copy;
                        synchronized (beaconInRangeListeners) {
                            // Listeners are copied under the lock and called outside it, so a
                            // listener may register or unregister during its callback.
                            copy = new ArrayList<>(beaconInRangeListeners);
                        }
                        for (OnBeaconInRangeListener l : copy) {
                            l.onBeaconInRange(beacons, region);
                        }
                    }
                };
                bm.addRangeNotifier(shellRangeNotifier);
            }
            bm.startRangingBeacons(SHELL_RANGING_REGION);
        } catch (Exception ex) {
            // Failures are only logged, and ranging then does not run.
            Dbg.e("cmApp", "startRangingImmediately: " + ex);
        }
    }

    public void stopRangingImmediately() {
        try {
            BeaconManager.getInstanceForApplication(this).stopRangingBeacons(SHELL_RANGING_REGION);
        } catch (Exception ex) {
            Dbg.e("cmApp", "stopRangingImmediately: " + ex);
        }
    }

    // ---- calendars and rating ----
    /** When the calendar views were last fetched (ms); CalendarSelect fetches again after a newer startup. */
    public long calendarLUD;
    /** The store page offered after feedback (PlayStoreRatingDialog). */
    public String androidMarketplaceUrl = "market://details?id=com.pelnobex.campusm.lsbuni";

    /** Told when a calendar retrieval starts and ends. */
    public interface OnRetrieveCalendarRequestComplete {
        void onRetrieveCalendarComplete();

        void onRetrieveCalendarStarted();
    }

    /**
     * Copy-on-write, so adding or removing a listener does not disturb an iteration already in
     * progress.
     */
    private final List<OnRetrieveCalendarRequestComplete> retrieveCalendarListeners = new CopyOnWriteArrayList<>();

    public void addOnRetrieveCalendarRequestListeners(OnRetrieveCalendarRequestComplete listener) {
        // The same listener is not added twice.
        if (!retrieveCalendarListeners.contains(listener)) retrieveCalendarListeners.add(listener);
    }

    public void removeRetrieveCalendarListeners(OnRetrieveCalendarRequestComplete listener) {
        retrieveCalendarListeners.remove(listener);
    }

    /** As below; once the password is stored, the calendar page that asked loads its views again. */
    public void createPasswordPromptForCalendarView(String serviceId, Activity activity) {
        createPasswordPromptForCalendarView(serviceId, activity, () -> {
            // Only a CalendarSelect page in front reloads; other pages get no call.
            Fragment page = activity instanceof FragmentHolder ? ((FragmentHolder) activity).getCurrentFragment() : null;
            if (page instanceof CalendarSelect) ((CalendarSelect) page).doDialogReturn();
        });
    }

    /**
     * Asks for the user name and password of a calendar service, stores them for the service and
     * then tells the listener (which loads the calendars again).
     */
    public void createPasswordPromptForCalendarView(final String serviceId, final Activity activity, final OnAlertDialogCompleteListener listener) {
        // Nothing is shown for a missing or finishing activity, and then the listener never runs.
        if (activity == null || activity.isFinishing()) return;
        View view = activity.getLayoutInflater().inflate(R.layout.login_dialog, null);
        final EditText user = view.findViewById(R.id.username);
        final EditText pass = view.findViewById(R.id.password);
        HashMap<String, String> stored = getCredentialsForService(serviceId);
        // The user name is prefilled from the stored one first, else from the user's email unless
        // that email is an anonymous one.
        if (stored != null) user.setText(stored.get("username"));
        else if (email != null && !DataHelper.isAnonEmail(email)) user.setText(email);
        user.setHint(DataHelper.getDatabaseString(activity, R.string.lp_username));
        pass.setHint(DataHelper.getDatabaseString(activity, R.string.lp_password));
        new AlertDialog.Builder(activity)
                .setTitle(DataHelper.getDatabaseString(activity, R.string.lp_calendar_password_prompt))
                .setView(view)
                .setPositiveButton(DataHelper.getDatabaseString(activity, R.string.lp_OK), (d, w) -> {
                    // The user name is trimmed and the password kept as typed. Cancel stores
                    // nothing and calls no listener.
                    setCredentialsForServiceWithUserId(serviceId, user.getText().toString().trim(), pass.getText().toString());
                    if (listener != null) listener.onComplete();
                })
                .setNegativeButton(DataHelper.getDatabaseString(activity, R.string.lp_Cancel), null)
                .show();
    }

    // ---- background downloads: maps and pocket guide ----
    /** A background download's busy flag. */
    public static final class DownloadFlag {
        /**
         * volatile, so a flag set on a download thread is seen by other threads without locking.
         */
        private volatile boolean downloading;

        public boolean isDownloading() {
            return downloading;
        }

        public void setDownloading(boolean downloading) {
            this.downloading = downloading;
        }
    }

    public static final DownloadFlag pgDownloading = new DownloadFlag();
    public static final DownloadFlag locDownloading = new DownloadFlag();

    /** The push token (kept encrypted in cmPrefs "deviceToken"; read it with EncryptionHelper.decryptText). */
    public String deviceToken;

    public static boolean isDownloadingInBackground() {
        // True while either the pocket guide or the map download runs.
        return pgDownloading.isDownloading() || locDownloading.isDownloading();
    }

    /**
     * Downloads the maps with their categories and positions (mapPositionsRequest service) and
     * stores them; false when the call failed. Blocking.
     */
    public boolean getCachedMapPositions(Context context) {
        try {
            Document request = ServiceConnect.newRequest("mapPositionsRequest");
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "profileId", profileId);
            HashMap<String, Object> response = callService(request);
            // A fault, or no maps key, fails the call. A maps value that is neither a list nor a
            // map gives zero maps and still returns true.
            if (response.get("faultstring") != null || !response.containsKey("maps")) return false;
            for (HashMap<String, Object> map : entryMaps(response.get("maps"), "map")) {
                HashMap<String, String> head = new HashMap<>();
                // Only these three head keys are kept, and only when their values are strings.
                for (String key : new String[]{"mapCode", "desc", "hidecampusmap"}) {
                    if (map.get(key) instanceof String) head.put(key, (String) map.get(key));
                }
                List<HashMap<String, String>> cats = new ArrayList<>();
                for (HashMap<String, Object> cat : entryMaps(map.get("cats"), "cat")) cats.add(stringValues(cat));
                List<HashMap<String, String>> locs = new ArrayList<>();
                for (HashMap<String, Object> loc : entryMaps(map.get("locs"), "loc")) locs.add(stringValues(loc));
                // Each map is stored as it is read, so an exception later leaves the earlier maps
                // saved.
                dh.saveMap(profileId, head, cats, locs);
            }
            return true;
        } catch (Exception e) {
            // Any exception, from casts and parsing as well as the network, is logged and reported
            // as false.
            Dbg.e("cmApp", "getCachedMapPositions failed", e);
            return false;
        }
    }

    /** Downloads the pocket guide (pocketGuideRequest service) and stores it; false when the call failed. Blocking. */
    public boolean getCachedPocketGuide() {
        try {
            Document request = ServiceConnect.newRequest("pocketGuideRequest");
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "profileId", profileId);
            HashMap<String, Object> response = callService(request);
            if (response.get("faultstring") != null || !response.containsKey("entries")) return false;
            List<HashMap<String, String>> entries = new ArrayList<>();
            for (HashMap<String, Object> entry : entryMaps(response.get("entries"), "entry")) entries.add(stringValues(entry));
            // All entries are saved in one call once every entry has been read.
            dh.savePocketGuide(profileId, entries);
            return true;
        } catch (Exception e) {
            Dbg.e("cmApp", "getCachedPocketGuide failed", e);
            return false;
        }
    }

    /** A parsed list element: its entries, or the one entry wrapped by its name. */
    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> entryMaps(Object wrapper, String itemName) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        if (wrapper instanceof ArrayList) {
            // List items that are not maps are dropped.
            for (Object o : (ArrayList<Object>) wrapper) if (o instanceof HashMap) list.add((HashMap<String, Object>) o);
        } else if (wrapper instanceof HashMap) {
            // The single-child shape gives the one entry under itemName. Any other value gives an
            // empty list.
            Object one = ((HashMap<String, Object>) wrapper).get(itemName);
            if (one instanceof HashMap) list.add((HashMap<String, Object>) one);
        }
        return list;
    }

    private static HashMap<String, String> stringValues(HashMap<String, Object> row) {
        HashMap<String, String> out = new HashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            // Nested values are dropped; only string values are kept.
            if (e.getValue() instanceof String) out.put(e.getKey(), (String) e.getValue());
        }
        return out;
    }

    // ---- file manager ----
    private FileManager fileManager;

    /** The in-app file manager (folders and imported files), kept in the app database. */
    public synchronized FileManager getFileManager() {
        // Created lazily under the app's lock, so concurrent callers share one instance.
        if (fileManager == null) fileManager = new FileManager(this);
        return fileManager;
    }
}
