/*
 * Sends attendance check-ins to the server from an Android service, in one of two modes that
 * onStartCommand picks from the start intent's "url" extra. Without a url, it sweeps every locally
 * stored pending check-in on a pool thread: it rebuilds each request from the saved row through
 * getCheckinRequestDataModel, posts it, and writes the returned status back to the database. With
 * a url, it parses the event reference, the one-time code and the GPS or beacon needs from it. A
 * GPS need starts fused location updates, and the callback builds a student request from the fix,
 * marks the row pending and hands the upload to a CheckinUploadRunnable thread. The url and
 * lastLocation fields carry state from the start call to the callback; the sweep and the callback
 * (once it has a fix) end with stopSelf.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.attendanceV2.util.BeaconListParser;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.LocationUtil;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadEventsJobService extends Service {
    /**
     * Set in onCreate and again on a url-less start; stopRangingBeacons, the offline check and the
     * notification settings read it.
     */
    cmApp app;

    /**
     * Binding returns this binder, which adds no methods, so bound clients get no API from it.
     */
    private final IBinder binder = new UploadEventsJobServiceBinder();

    private static final String TAG = UploadEventsJobService.class.getSimpleName();
    /**
     * Best fix seen so far; once one is held, only a fix with accuracy above 0 and below 50 metres
     * replaces it.
     */
    private Location lastLocation;

    private LocationRequest mLocationRequest;
    /**
     * The same instance is registered and later removed, because removeLocationUpdates matches the
     * callback object.
     */
    public LocationResultCallback mLocationCallBack = new LocationResultCallback();

    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Start url kept for the location callback, which parses the event reference and one-time code
     * from it again; a start with no intent leaves it unchanged.
     */
    String url;
    UploadPendingTask asyncTask;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Runs the url-less sweep off the main thread, since uploadPendingEvents makes network calls.
     */
    class UploadPendingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            uploadPendingEvents(null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the sweep; the sweep called with null never stops the
            // service itself, so this is where it ends.
            stopSelf();
        }
    }

    public class UploadEventsJobServiceBinder extends Binder{
    }

    /**
     * Walks the pending rows in database order, sending each one synchronously and storing the
     * server's status. Any exception is logged and ends the whole sweep, so later rows wait for
     * the next run. When a model is passed, the service stops at the end.
     */
    void uploadPendingEvents(CheckinRequestDataModel checkinRequestDataModel) {
            try {
                Context c = getApplicationContext();
                cmApp app = (cmApp) c;

                AttendanceV2DataHelper adh = new AttendanceV2DataHelper(c);

                //get the pending attendance v2 all records i.e. Student and Lecturer checkins
                ArrayList<CalendarItemV2> pendingEvents = adh.getAttendanceV2CheckinEventByPendingStatus();

                for (CalendarItemV2 pendingEventItem : pendingEvents) {

                    // A null or non-numeric type throws here and ends the sweep through the outer
                    // catch.
                    int checkinType = Integer.parseInt(pendingEventItem.getCheckinType());

                    AttendanceV2Student student = null;

                    // Only lecturer rows load an attendee; student rows pass null, which
                    // getCheckinRequestDataModel only reads for type 1.
                    if (checkinType == 1) { // Lecturer checkin, fetch attendees from DB
                        student = adh.getAttendeeDetailsByEventRefAndEmail(pendingEventItem.getEventRef(), pendingEventItem.getStud_email());
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("eventRef", pendingEventItem.getEventRef());
                    cv.put("stud_email", pendingEventItem.getStud_email());
                    cv.put("checkinType", checkinType);
                    cv.put("otc", pendingEventItem.getOtc());
                    // Stored as epoch milliseconds; getCheckinRequestDataModel turns it into the
                    // request's device time.
                    cv.put("checkin_time", pendingEventItem.getCheckinTime().getTime());
                    cv.put("scannedQr", pendingEventItem.getScannedQr());


                    CheckinRequestDataModel checkinRequestDataModelTemp;
                    // Each pending row builds its own request from its saved location
                    // (usingLastLocation false). A model that is passed in is used only for the
                    // row of its own event, with only the hybrid payload replaced.
                    if (checkinRequestDataModel == null || !pendingEventItem.getEventRef().equals(checkinRequestDataModel.getEventRef())) {
                        checkinRequestDataModelTemp = getCheckinRequestDataModel(pendingEventItem, student, cv, null, false);
                    } else {
                        checkinRequestDataModelTemp = checkinRequestDataModel;
                    }
                    // Applied to both branches, so even a passed-in model carries the row's
                    // payload, null or empty included.
                    checkinRequestDataModelTemp.setHybridEventPayload(pendingEventItem.getHybridEventPayload());
                    // Blocking call on the sweep thread; the reply is an untyped map of the parsed
                    // response.
                    HashMap responseJSON = new CheckinRequest().getServiceConnectInstanceForCheckin(checkinRequestDataModelTemp, app).callService();

                    if (responseJSON.containsKey("CheckinReturnStatus")) {
                        HashMap checkinReturnStatus = (HashMap) responseJSON.get("CheckinReturnStatus");


                        //update the checkin status according to the service response
                        if (checkinReturnStatus.containsKey("type")) {
                            String type = (String) checkinReturnStatus.get("type");
                            // Only a reply of type "S" with a checkinStatus is written; any other
                            // type leaves the row pending for a later sweep.
                            if (type.equals("S") && checkinReturnStatus.containsKey("checkinStatus")) {
                                String checkinStatus = (String) checkinReturnStatus.get("checkinStatus");
                                String descriptionValue = (String) checkinReturnStatus.get("description");

                                // A duplicate carries the status the server already holds: it is
                                // stored like any answer, so the row leaves the pending list and the
                                // later pending events still go up. A success reply may have no
                                // description.
                                if ("Duplicate check-in".equals(descriptionValue)) {
                                    Dbg.w(TAG, "duplicate, keeping the server's status");
                                }
                                // Type 0 updates the student table; every other value, such as 1,
                                // updates the lecturer check-in.
                                if (checkinType == 0) {// Student checkin
                                    adh.updateCheckinStatusForStudent(checkinRequestDataModelTemp, checkinStatus);
                                } else {
                                    adh.updateCheckinStatusForLecturerCheckin(checkinRequestDataModelTemp, checkinStatus);
                                }
                            }
                        }
                    }
                    // A reply without CheckinReturnStatus (no server) leaves the row pending, so
                    // the next sweep sends it.
                }
            } catch (Exception e) {
                ErrorLogger.logError(e, "UploadEventsJobService : uploadPendingEvents");
            }

            // The url-less path stops in onPostExecute instead, so the service is never stopped
            // twice from one sweep.
            if ( checkinRequestDataModel != null ) {
                stopSelf();
            }
    }

    /**
     * Builds the request from a stored event plus the check-in values in cv, taking the position
     * either from the given location (usingLastLocation true) or from the coordinates saved on the
     * event. Any exception is logged and whatever was built is returned: null if it failed before
     * the model was created, otherwise a partly filled model.
     */
    final CheckinRequestDataModel getCheckinRequestDataModel(CalendarItemV2 attendanceV2Item, AttendanceV2Student studentDetails, ContentValues cv, Location location, Boolean usingLastLocation) {
        CheckinRequestDataModel checkinRequestDataModel = null;

        cmApp app = (cmApp) getApplicationContext();
        try {
            // Defaults used when cv is null: type -1, the current time and empty strings.
            int checkinType = -1;
            long checkinTime = System.currentTimeMillis();
            String otc = "";
            String studentEmail = "";
            String scannedQr = "";
            if (cv != null) {
                studentEmail = cv.getAsString("stud_email");
                // getAsInteger also converts the string "0" that the location callback stores; a
                // missing key unboxes null and throws before the model exists.
                checkinType = cv.getAsInteger("checkinType");
                otc = cv.getAsString("otc");
                checkinTime = cv.getAsLong("checkin_time");
                try {
                    scannedQr = cv.getAsString("scannedQr");
                } catch (Exception e) {
                    Dbg.e("UploadEventsJobService ScannedQr", e.getMessage());
                }
            }

            checkinRequestDataModel = new CheckinRequestDataModel();

            checkinRequestDataModel.setPersonId(app.personId);//the camPID if the user is logged in
            // For a lecturer check-in the attendee's own person id is sent as well as the
            // caller's.
            if (checkinType == 1 && studentDetails.getPersonId() != null && !studentDetails.getPersonId().equals(""))
                checkinRequestDataModel.setStudentPersonId(studentDetails.getPersonId());

            checkinRequestDataModel.setScannedQr(scannedQr);
            checkinRequestDataModel.setPassword(app.password);
            checkinRequestDataModel.setEventRef(attendanceV2Item.getEventRef());
            checkinRequestDataModel.setEventStart(String.valueOf(attendanceV2Item.getStart().getTime()));
            checkinRequestDataModel.setEventEnd(String.valueOf(attendanceV2Item.getEnd().getTime()));
            checkinRequestDataModel.setEventDesc(attendanceV2Item.getDesc1());
            checkinRequestDataModel.setDeviceId(app.deviceToken);

            // Device time is the recorded check-in time, so a row uploaded hours later still
            // reports when the user checked in.
            checkinRequestDataModel.setDeviceTime(DateHelper.getTimeStamp(checkinTime));
            if (usingLastLocation) {
                //use last location available
                if (location != null) {
                    // A mocked fix sends no coordinates at all rather than false ones.
                    if (!location.isFromMockProvider()) {
                        checkinRequestDataModel.setDeviceLat(String.valueOf(location.getLatitude()));
                        checkinRequestDataModel.setDeviceLong(String.valueOf(location.getLongitude()));
                        checkinRequestDataModel.setDevicePrecision(String.valueOf(Math.round(location.getAccuracy())));
                    }
                }

                if (location != null && location.isFromMockProvider()) {
                    Dbg.d(TAG,"Location is mocked, ignoring");
                }
            } else {
                //use the location saved with the event
                if (attendanceV2Item.getLatitude() != null && attendanceV2Item.getLongitude() != null && attendanceV2Item.getLocationAccuracy() != null) {
                    checkinRequestDataModel.setDeviceLat(String.valueOf(attendanceV2Item.getLatitude()));
                    checkinRequestDataModel.setDeviceLong(String.valueOf(attendanceV2Item.getLongitude()));
                    checkinRequestDataModel.setDevicePrecision(String.valueOf(Math.round(Float.parseFloat(attendanceV2Item.getLocationAccuracy()))));
                }
            }


            checkinRequestDataModel.setDevicePlatform(AttendanceV2Fragment.DEVICE_PLATFORM);
            checkinRequestDataModel.setLocationRef(attendanceV2Item.getLocAdd1());

            checkinRequestDataModel.setLocCode(attendanceV2Item.getLocCode());
            checkinRequestDataModel.setIpAddress(attendanceV2Item.getIpAddress());

            checkinRequestDataModel.setIsOffline(attendanceV2Item.getIsOffline());

            // The type is sent as text, for example "0", "1", or "-1" when cv was null.
            checkinRequestDataModel.setCheckInType(String.valueOf(checkinType));

            // The one-time code is only sent for student check-ins and only when non-empty.
            if (checkinType == 0 && otc != null && !otc.equals("")) {
                checkinRequestDataModel.setOtc(otc);
            }


            // The lecturer case sends the attendee email read from cv.
            if (checkinType == 1 && attendanceV2Item.getStud_email() != null && !attendanceV2Item.getStud_email().equals("")) {
                checkinRequestDataModel.setUserEmail(studentEmail);
            }


            // The same string goes into the request and into the HMAC values, so the signed
            // timestamp matches the one sent; it is the build time, not the check-in time.
            String timestamp = String.valueOf(System.currentTimeMillis());
            checkinRequestDataModel.setTimeStamp(timestamp);

            ContentValues values = new ContentValues();
            values.put("personId", app.personId);
            values.put("eventRef", attendanceV2Item.getEventRef());
            values.put("locCode", attendanceV2Item.getLocCode());
            values.put("checkinType", checkinType);
            values.put("timeStamp", timestamp);

            checkinRequestDataModel.setDataForHMAC(values);
            checkinRequestDataModel.setTeacherEmail(attendanceV2Item.getTeacherEmail());
            checkinRequestDataModel.setTeacherName(attendanceV2Item.getTeacherName());

            if (attendanceV2Item.getAttendanceExclude() != null) {
                // Boolean.valueOf gives true only for "true" in any case; anything else becomes
                // false.
                checkinRequestDataModel.setAttendanceExclude(Boolean.valueOf(attendanceV2Item.getAttendanceExclude()));
            }

            checkinRequestDataModel.setDesc1(attendanceV2Item.getDesc1());
            checkinRequestDataModel.setDesc2(attendanceV2Item.getDesc2());

            //beacon info to be sent to the service
            if (attendanceV2Item.getBeaconInfo() != null) {
                checkinRequestDataModel.setBeaconInfo(attendanceV2Item.getBeaconInfo());
            } else {
                // Set explicitly so an event without beacon data sends none.
                checkinRequestDataModel.setBeaconInfo(null);
            }

            if (attendanceV2Item.getAbsenceReason() != null)
                checkinRequestDataModel.setAbsenceReason(attendanceV2Item.getAbsenceReason());

            // The payload is only copied when non-empty; the sweep overwrites it from the row
            // anyway.
            if (attendanceV2Item.getHybridEventPayload() != null && !attendanceV2Item.getHybridEventPayload().isEmpty()){
                checkinRequestDataModel.setHybridEventPayload(attendanceV2Item.getHybridEventPayload());
            }

        } catch (Exception e) {
            ErrorLogger.logError(e, "UploadEventsJobService : getCheckinRequestDataModel : ");
        }
        return checkinRequestDataModel;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The service is being created

        // Get a handle to our Applicaiton class
        app = (cmApp) getApplication();
        // On Android 8 and later the service runs in the foreground, with a notification on the
        // default channel showing the configured GPS check-in title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(this, cmApp.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            String gpsCheckinNotificationTitle = new GPSCheckinSettings(this.app).getGPSCheckinNotificationTitle();

            startForeground(1337, new Notification.Builder(getApplicationContext(), getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.general_notifi_title))
                    .setContentText(gpsCheckinNotificationTitle)
                    .setContentIntent(pendingIntent)
                    .setChannelId(getString(R.string.default_notification_channel_id))
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // The client only exists if GPS updates were started, so url-less and beacon-only runs
        // skip this.
        if ( mFusedLocationClient != null && mLocationCallBack != null ) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallBack);
        }
        super.onDestroy();
    }

    private class LocationResultCallback extends LocationCallback{

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Uses only the newest fix of the batch.
            onLocationChangedGoogleServiceCallback(locationResult.getLastLocation());
        }
    }

    /**
     * Handles each fix from the GPS check-in started with a url: it keeps the best fix, then
     * builds and records a student check-in for the url's event. For example, a first fix of 80
     * metres is kept, and a later one of 30 metres replaces it, but one of 0 or 60 does not.
     */
    public void onLocationChangedGoogleServiceCallback(Location location) {
        Dbg.e("Google Location  Update", "Long->" + location.getLongitude() + ", Lat->" + location.getLatitude() + ", Accuracy->" + location.getAccuracy());
        if ( lastLocation == null || (location.getAccuracy() < 50 && location.getAccuracy() > 0 )) {
            lastLocation = location;
        }

        Location loc = lastLocation;
        if (loc == null){
            loc = LocationUtil.INSTANCE.getLastLocation();
        }
        if ( lastLocation != null || LocationUtil.INSTANCE.getLastLocation() != null ) {
            if (lastLocation == null){
                Dbg.d(TAG, "did not get location in Upload service, trying from singleton");
            }
            if (LocationUtil.INSTANCE.getLastLocation() != null){
                Dbg.d(TAG,"location available from singleton");
            }
            // The url must still hold the start url; the one-time code and event reference come
            // from it, not from the stored row.
            String OTC = AttendanceURLHelper.getOTCFromUrl(url);
            String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
            // Updates stop here, so each GPS start turns into a single check-in.
            mFusedLocationClient.removeLocationUpdates(mLocationCallBack);

            AttendanceV2DataHelper adh = new AttendanceV2DataHelper(getApplicationContext());
            CalendarItemV2 attendanceV2Item = adh.getAttendanceV2CheckinEventByEventRef(eventRef);
            // An event the database doesn't hold cannot be sent, so the service just stops.
            if (attendanceV2Item == null ) {
                stopSelf();
            } else {
                String checkinStatus = attendanceV2Item.getCheckinStatus();
                // Only statuses the service has already settled end the check-in here; a "pending"
                // or null status is processed again.
                if ("validated".equals(checkinStatus) || "unvalidated".equals(checkinStatus)) { // this is a re-checkin, and already validated or unvalidated
                    stopSelf(); // just stop this now
                    return;
                }

                BeaconListParser beaconListParser = new BeaconListParser(getApplicationContext());
                // Beacon data comes from the fragment's shared list, even on this GPS path.
                beaconListParser.setBeaconsList(AttendanceV2Fragment.getBeaconsList());

                ContentValues cv = new ContentValues();
                // This path always sends a student check-in; the string "0" becomes 0 through
                // getAsInteger.
                cv.put("checkinType", "0");
                cv.put("otc", OTC);
                cv.put("checkin_time", attendanceV2Item.getCheckinTime().getTime());
                cv.put("scannedQr", attendanceV2Item.getScannedQr());

                CheckinRequestDataModel checkinRequestDataModel = getCheckinRequestDataModel(attendanceV2Item, null, cv, loc, true);

                // Check if we are in offline mode (No service connectivity) If in Offline mode flag the item to true
                boolean isInOfflineMode = !NetworkHelper.isNetworkConnected(app.getApplicationContext());
                // The current network state replaces whatever offline flag the stored item had.
                checkinRequestDataModel.setIsOffline(isInOfflineMode ? "true" : "false");

                checkinRequestDataModel.setBeaconInfo(beaconListParser.getBeaconData());

                // The row is marked pending before any upload, so if the device is offline or the
                // upload fails, the next sweep still finds it.
                adh.updateCheckinStatusForStudent(checkinRequestDataModel, "pending");
                if ( !isInOfflineMode ) {

                    // The upload gets its own thread because this callback runs on the main
                    // looper, where network calls are not allowed.
                    CheckinUploadRunnable runnable = new CheckinUploadRunnable(this, checkinRequestDataModel);
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
                // The service stops at once; the upload thread keeps running on its own.
                stopSelf();
            }
        }
    }

    /**
     * Chooses between the pending sweep and a url check-in; a url needing GPS continues in the
     * location callback, and one needing beacons in a delayed runnable.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        if ( intent != null ) {

            url = intent.getStringExtra("url");
        }
        if ( url == null ) {
            app = (cmApp) getApplication();
            if ( app != null ) {
                asyncTask = new UploadPendingTask();
                // The thread pool lets the sweep run in parallel with other AsyncTasks rather than
                // queue behind them.
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            try {
                String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);

                final String OTC = AttendanceURLHelper.getOTCFromUrl(url);

                boolean isGPS = AttendanceURLHelper.getNeedsGPS(url);
                boolean isBeacon = AttendanceURLHelper.getNeedsBeacons(url);

                if (isGPS) {
                    startGoogleServiceLocationUpdates();
                }

                if (isBeacon) {
                    // 10 second delay start checkin task, allows us to gather other beacon details
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedCheckinRunnable(this, eventRef, OTC), 10000);
                }

            } catch (Exception e) {
                ErrorLogger.logError(e, "UploadEventsJobService : handleDelayedCheckin : ");
            }
        }

        // If the process is killed, START_STICKY makes the system recreate the service with a null
        // intent, and a fresh instance has no url, so it runs the pending sweep.
        return START_STICKY;
    }

    /**
     * Requests high-accuracy fixes, about every 5 seconds and at most one per second, delivered on
     * the calling thread's looper.
     */
    protected void startGoogleServiceLocationUpdates() {

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(1000);
        try {
            mFusedLocationClient = new FusedLocationProviderClient(this);

            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallBack , Looper.myLooper());
        } catch (SecurityException ex) {
            // Without location permission the request throws SecurityException; it is only logged,
            // so no fix ever arrives.
            Dbg.e("UploadEventsJobService : startGoogleServiceLocationUpdates : ", String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Asks other components to stop ranging beacons through an app-wide broadcast; app must
     * already be set by onCreate.
     */
    public void stopRangingBeacons() {
        Intent rangingBeaconStop = new Intent();
        rangingBeaconStop.setAction(AttendanceV2Fragment.ACTION_STOP_RANGING_BEACONS);
        app.getApplicationContext().sendBroadcast(rangingBeaconStop);
    }

}
