/*
 * Queues diagnostic events in memory, sends them in batches to a debug-logger web service, and
 * passes handled exceptions to App Center Crashes. setProperties(cmApp, Context) has to run first:
 * it fills the device and user fields, stores app and context, and builds debugLogUrl.
 * setStartupLogLevel then chooses which levels are kept, and until both have run, addEventLog and
 * uploadEventLogs return without doing anything. Each addEventLog call builds an entry, appends it
 * to the shared synchronized list and schedules an upload through the debouncer. An upload writes
 * the base fields and every queued entry into the shared request, flagging each entry it sends,
 * and deletes flagged entries only when the service reports success.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.microsoft.appcenter.crashes.Crashes;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TrackEventHelper class collects log events and uploads them to the debug logger service.
 */
public class TrackEventsHelper {
    /**
     * Ordinals decide filtering: NONE(0) < ERROR(1) < INFO(2) < DEBUG(3), and NOT_SET(4) means no
     * level has been configured yet.
     */
    public enum LogLevel{NONE, ERROR, INFO, DEBUG, NOT_SET}

    /**
     * Assigned only in setProperties(cmApp, Context), before app, so whenever app is non-null this
     * is non-null too. Its declared fields become top-level request keys.
     */
    public static BaseMessageParams baseMessageParams = null;
    /**
     * One request object is reused by every upload; generateDebugLogRequestBody overwrites its
     * base keys and its events array each time.
     */
    public static JSONObject request = new  JSONObject();

    private static cmApp app;

    private static Context context = null;
    private static Map<String, String>
            properties = null;
    private static final String logTag = TrackEventsHelper.class.getSimpleName();
    /**
     * Every iteration below holds this list's lock, because a synchronizedList does not lock its
     * iterators by itself.
     */
    private static final List<EventLogEntry> events = Collections.synchronizedList(new ArrayList<>());

    static final Debouncer debouncer = new Debouncer();
    /**
     * Built by setProperties from the web host and a URL template whose {orgCode} placeholder is
     * replaced.
     */
    private static String debugLogUrl;
    /**
     * Counts upload attempts that got past the guard in uploadEventLogs, including ones with
     * nothing to send.
     */
    public static Integer counter = 0;

    private static Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    /**
     * Stays NOT_SET until setStartupLogLevel runs; while it is NOT_SET no event is queued or
     * uploaded.
     */
    private static LogLevel startupLogLevel = LogLevel.NOT_SET;


    /**
     * Uploads the queued events to the debug logger service and removes them once the upload succeeded.
     */
    static void uploadEventLogs() {
        // Nothing is sent until both setProperties and setStartupLogLevel have run.
        if (app == null || startupLogLevel == LogLevel.NOT_SET) {
            return;
        }
        // Building the body flags every entry present now, so entries added after this point stay
        // unflagged and wait for the next upload.
        generateDebugLogRequestBody();
        counter++;
        try {
            // With an empty queue no request is made.
            if(request.getJSONArray("events").length()> 0){
            JSONObject response = new ServiceConnect(app, debugLogUrl).callJSONService(request);
            LogEventResponse parsedResponse = LogEventResponseParseHelper.INSTANCE.parseFromJSON(response);
            // Only a successful response removes the flagged entries. On failure or an exception
            // they stay queued and are sent again with the next batch.
            if(parsedResponse.getSuccess()){
                removeFlaggedEvents();
            }
        }
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            Log.e(logTag, "uploadEventLogs: failed", e);
        }
    }

    /**
     * Logs name as the tag, with empty name and description and a null level, which addEventLog
     * treats as DEBUG.
     */
    public static void addEventLog(String name, String eventPayload) {
        addEventLog(name,"","", eventPayload, null);
    }

    /**
     * Copies only the entry's String-typed declared fields into JSON, keyed by field name, and
     * leaves fields of other types out. If a field can't be read, whatever was copied so far is
     * returned.
     */
    private static JSONObject eventToJson(EventLogEntry event) {
        JSONObject entry = new JSONObject();
        try {
            Class obj = event.getClass();
            for (Field field : obj.getDeclaredFields()) {
                field.setAccessible(true);
                String name = field.getName();
                Object value = field.get(event);
                if (field.getType().getName() == String.class.getName()) {
                    entry.put(name, value);
                }
            }
        } catch (JSONException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        } catch (IllegalAccessException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        }
        return entry;
    }

    /**
     * Marks every queued entry, sent or not, so the next removeFlaggedEvents call deletes it.
     */
    public static void flagEventsToRemove() {
        synchronized (events){
            for(EventLogEntry  event : events)
                event.deleteFlag = true;
        }
    }

    /**
     * Copies each declared field of baseMessageParams into request as a string, so a null field
     * becomes the text null. It then replaces the events array with all queued entries and flags
     * each one.
     */
    public static void generateDebugLogRequestBody() {
        try {
            if (baseMessageParams != null) {
                Class baseParam = baseMessageParams.getClass();
                for (Field field : baseParam.getDeclaredFields()) {
                    field.setAccessible(true);
                    String name = field.getName();
                    Object value = field.get(baseMessageParams);
                    request.put(name, String.valueOf(value));
                }
            }

            JSONArray eventArray = new JSONArray();
            // Holding the lock stops entries being added mid-loop, so every entry that is
            // serialized is also flagged.
            synchronized (events) {
               for (EventLogEntry eventLogEntry : events) {
                    JSONObject eventJson = eventToJson(eventLogEntry);
                    eventArray.put(eventJson);
                    eventLogEntry.deleteFlag = true;
                }
            }
            request.put("events", eventArray);
         } catch (JSONException e) {
            Dbg.e("Field is not accessible", e.getMessage());
        } catch (IllegalAccessException e) {
        Dbg.e("Field is not accessible", e.getMessage());
        }
    }

    /**
     * Scans the public int constants of Build.VERSION_CODES and appends the name of each one equal
     * to SDK_INT. For example, with SDK_INT 30 the constant R matches, giving android : <release>
     * : R : sdk=30.
     */
    public static String getOS(){
        StringBuilder builder = new StringBuilder("android : ").append(Build.VERSION.RELEASE);

        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (Field field : fields) {
            String versionName = field.getName();
            int sdkVersion = -1;
            try {
                // The constants are static, so the object argument is ignored. If the read fails,
                // sdkVersion stays -1, which cannot equal SDK_INT.
                sdkVersion = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (sdkVersion == Build.VERSION.SDK_INT) {
                builder.append(" : ").append(versionName).append(" : ").append("sdk=").append(sdkVersion);

            }
        }
        return builder.toString();
    }

    /**
     * Returns the shared map itself, which trackError also writes its tag into.
     */
    public static Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Drops every queued entry, whether or not it was sent.
     */
    public static void removeAllEventLogs() {
        synchronized (events) {
            events.clear();
        }
    }

    /**
     * Deletes through the iterator while holding the lock; removing from the list directly inside
     * the loop would throw ConcurrentModificationException.
     */
    public static void removeFlaggedEvents() {
        synchronized (events) {
            Iterator<EventLogEntry> iter = events.iterator();
            while (iter.hasNext()) {
                EventLogEntry event = iter.next();
                if (event.deleteFlag) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Gathers device, network, locale, app and user details into a new BaseMessageParams and
     * publishes it, then stores app and context and builds debugLogUrl. Because app is assigned
     * after baseMessageParams, a non-null app means the base params already exist.
     */
    public static  void setProperties( cmApp app, Context context){
        BaseMessageParams baseParam = new  BaseMessageParams();
        baseParam.platform  = "android";
        baseParam.deviceBrand = Build.BRAND;
        baseParam.deviceModel = Build.MODEL;

        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = mTelephonyManager.getNetworkOperatorName();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        // Any connected Wi-Fi network sets the flag and other network types are ignored, so the
        // result reads as the operator name followed by Wifi or No Wifi.
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                connected |= networkInfo.isConnected();
            }
        }
        baseParam.network = networkOperatorName + " " + (connected ? "Wifi" : "No Wifi");
        baseParam.language = Locale.getDefault().getDisplayLanguage();
        baseParam.country =  Locale.getDefault().getDisplayCountry();
        baseParam.os = getOS();
        baseParam.udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        baseParam.languagePackId = app.getLanguageIDByProfileID(app.profileId);
        baseParam.firebaseToken = app.deviceToken;

        baseParam.orgCode = cmApp.getMasterOrgCode(context);

        baseParam.personId =  app.personId;
        // When personId is non-empty, profileId is sent empty.
        baseParam.profileId = baseParam.personId != null && !baseParam.personId.isEmpty() ? "" : app.profileId;

        String buildNumber = "";
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            // For example, versionName 1.0 and versionCode 7 give 1.0/7; if the package lookup
            // fails, the build number stays empty.
            buildNumber = info.versionName + "/" + info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        baseParam.buildNumber = String.valueOf(buildNumber);

        baseMessageParams = baseParam;

        // The properties map holds only the first entry of getDeclaredFields, as its name mapped
        // to its value text. With no fields, or on an access error, it is null, and trackError
        // later replaces it with a new map.
        Map<String, String> metaData = null;
        try{
            metaData  = new HashMap<>();
            Class  obj = baseMessageParams.getClass();
            Field[] fields = obj.getDeclaredFields();
            if (fields.length > 0) {
                Field metaDataField = fields[0];
                metaDataField.setAccessible(true);
                String name = metaDataField.getName();
                Object value = metaDataField.get(baseMessageParams);

                metaData.put(name, value.toString());
            } else {
                metaData = null;
            }
        }catch (IllegalAccessException e) {
            Dbg.e("Field is not accessible", e.getMessage());
            metaData = null;
        }
        properties = metaData;
        TrackEventsHelper.app = app;
        TrackEventsHelper.context = context;
        // The URL uses the org code from getOrgCode, while baseParam.orgCode above comes from
        // getMasterOrgCode.
        debugLogUrl = cmApp.getWebHost(TrackEventsHelper.context ) + app.getString(R.string.campusmUrlShcmeforDebugLogger).replace("{orgCode}", cmApp.getOrgCode(TrackEventsHelper.context));
    }

    /**
     * Maps the strings 1, 2 and 3 to ERROR, INFO and DEBUG. Any other value gives NONE, which
     * still counts as set, so uploads can start.
     */
    public static void setStartupLogLevel(String logLevel) {
        switch (logLevel) {
            case "1":
                startupLogLevel = LogLevel.ERROR;
                break;
            case "2":
                startupLogLevel = LogLevel.INFO;
                break;
            case "3":
                startupLogLevel = LogLevel.DEBUG;
                break;
            default:
                startupLogLevel = LogLevel.NONE;
        }
    }

    /**
     * Puts eventName under the tag key of the shared properties map, creating the map if there is
     * none. It then reports the exception to App Center with those properties and no attachments,
     * and any failure is only logged.
     */
    public static void trackError(Exception exception, String eventName) {
        try {
            if (properties == null) {
                properties = new HashMap<>();
                properties.put("tag", eventName);
            } else {
                properties.put("tag", eventName);
            }
            Crashes.trackError(exception, properties, null);
        } catch (Exception e) {
            Dbg.e("trackEvent error: ", e.getMessage());
        }
    }

    /**
     * Passes a null name and description, which addEventLog stores as empty strings.
     */
    public static void addEventLog(String tag, String eventPayload, @Nullable LogLevel logLevel) {
        addEventLog(tag,null, null,eventPayload, logLevel);
    }

    /**
     * Passes a null description, which addEventLog stores as an empty string.
     */
    public static void addEventLog(String tag, @Nullable String name, String eventPayload, @Nullable LogLevel logLevel) {
        addEventLog(tag,name, null,eventPayload, logLevel);
    }

    /**
     * Builds one entry from the arguments and the current app state, queues it, and schedules a
     * delayed upload.
     */
    public static void addEventLog(String tag, @Nullable String name, @Nullable String description, String eventPayload, @Nullable LogLevel logLevel) {
        if(app == null)
            return;
        // A null logLevel counts as DEBUG.
        if (logLevel == null) logLevel = LogLevel.DEBUG;
        // An event is kept only if its level's ordinal is at most the startup level's. With
        // startup INFO(2), an ERROR(1) or INFO event is queued and a DEBUG(3) one is dropped; with
        // startup NONE(0), only events logged as NONE pass.
        if(startupLogLevel == LogLevel.NOT_SET || logLevel.ordinal() > startupLogLevel.ordinal()) {
              return;
         }

        EventLogEntry event = new EventLogEntry();
        event.tag = tag;
        event.name = name == null ? "" : name;
        event.description = description == null ? "" : description;
        event.eventPayload = eventPayload;

        event.startupTimeLastUpdated = app != null ? String.valueOf(app.startupTime) : "";

        // Stays empty when cmApp has no current location.
        String currentLocationString = "";
        if (app != null && cmApp.currentLocation != null) {
            Double longitude = cmApp.currentLocation.getLongitude();
            Double latitude = cmApp.currentLocation.getLatitude();
            currentLocationString = String.format("\"{\\\"position\\\":{\\\"longtitue\\\":\\\"%1$s\\\",\\\"latitude\\\":\\\":%2$s\\\"}}", longitude, latitude);
        }
        event.currentLocation = currentLocationString;
        event.rolesLastUpdated = app != null ? app.rolesLastUpdated : "";
        event.profilesLastUpdated = app != null ? app.profilesLastUpdated : "";



        String cmAuthTokenString = "";
        if (app != null) {
            HashMap<String, Object> tokenMap = app.CMAUTHTokens;
            if (tokenMap != null && tokenMap.size() != 0) {
                String tokenBuilder = "";
                // Each key has its underscores removed before lookup and output, so a key a_b is
                // looked up and reported as ab. Every entry is followed by a comma.
                for (Map.Entry<String, Object> entry : tokenMap.entrySet()) {
                    String key = entry.getKey();
                    key = key.replace("_", "");

                    HashMap<String, Object> token = app.getCMAUTHToken(key);
                    tokenBuilder += String.format("{\\\"serviceAccessId\\\":\\\"%1$s\\\",\\\"expiryDate\\\":\\\"%2$s\\\"}", key, token.get("expiryDate")) + ",";
                 }
                // The map is non-empty here, so there is always a trailing comma to cut off.
                tokenBuilder = tokenBuilder.substring(0, tokenBuilder.length() - 1);
                cmAuthTokenString = String.format("\"{\\\"cmAuthTokens\\\":%1$s}", tokenBuilder);
            }
        }
        event.cmauthToken = cmAuthTokenString;
        String beaconIdBuilder = "";
        if (app != null) {
            ArrayList<Beacon> beacons = app.getInteractiveBeacons();
            if (beacons != null && beacons.size() != 0) {
                for (Beacon beacon : beacons) {
                    // A beacon's three ids are joined with no separator, and beacons are separated
                    // by commas.
                    beaconIdBuilder = beaconIdBuilder + beacon.getId1() + beacon.getId2() + beacon.getId3() + ",";
                }
                //Remove ',' from the end.
                beaconIdBuilder = beaconIdBuilder.substring(0, beaconIdBuilder.length() - 1);
            }
        }
        event.beaconIds = beaconIdBuilder;
        event.userAgent = "user-agent";
        // Stored as the ordinal text, so for example ERROR is stored as 1.
        event.logLevel = String.valueOf(logLevel.ordinal());
        event.clientTimestamp = String.valueOf(System.currentTimeMillis());
        // The decimal String.hashCode of org code, profile id, person id, tag and timestamp joined
        // together, where a null part joins as the text null. baseMessageParams is non-null here
        // because app was checked above.
        event.hash =  String.valueOf((baseMessageParams.orgCode+baseMessageParams.profileId+baseMessageParams.personId+event.tag+event.clientTimestamp).hashCode());
        event.clientSessionId =  app != null ? cmApp.getCurrentClientSessionId() : "";
        synchronized (events) {
            events.add(event);
        }
        int uploadEventLogsDelay = 1000;

        // Every call uses the same key, Void.class, and a 1000 ms delay, so bursts of additions
        // fall under one debounce key.
        debouncer.debounce(Void.class, new Runnable() {
            @Override
            public void run() {
                uploadEventLogs();
            }
        }, uploadEventLogsDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Replaces the map used by trackError and getProperties; base params and debugLogUrl are left
     * as they are.
     */
    public static void setProperties(Map<String, String> properties) {
        TrackEventsHelper.properties = properties;
    }


}
