/*
 * Turns link requests from the attendance web page into native actions. A checkin URL is parsed
 * and turned into a CheckinRequestDataModel by buildCheckinRequestModel. The checkin is then sent
 * on a background thread through handleCheckin, or recorded as a pending or waiting status in the
 * local attendance database. The location and beacon flags in the URL decide whether a permission
 * prompt, a location-settings check or the upload service comes first. Screen updates push JSON
 * state into the page through _mawiSetState. Two single-permit semaphores let only one calendar
 * refresh and one screen update run at a time.
 */
package com.pelnobex.campusm.attendanceV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.CheckinHistoryCacher;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.AttendanceURLHelper;
import com.pelnobex.campusm.attendanceV2.util.AttendanceV2JSONDataGenerator;
import com.pelnobex.campusm.attendanceV2.util.BeaconUUIDList;
import com.pelnobex.campusm.attendanceV2.util.CrowdSourceCheckinSettings;
import com.pelnobex.campusm.attendanceV2.util.GPSCheckinSettings;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.listener.OnQRScanListener;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.LocationUtil;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.main.TTMain;

import com.pelnobex.campusm.ErrorLogger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * One instance serves one web view. Several paths cast the activity to FragmentHolder inside try
 * blocks, so an activity of another type only logs an error and the action does not run.
 */
public class AttendanceV2WebViewClient extends WebViewClient {
	private static final String TAG = AttendanceV2WebViewClient.class.getSimpleName();
	private Context appContext            = null;
	/**
	 * Type codes stored as strings in CheckinRequestDataModel. buildCheckinRequestModel reads them
	 * back as the integers 1 and 0.
	 */
	public static final String LECTURER_CHECKIN_TYPE = "1";
	public static final String STUDENT_CHECKIN_TYPE = "0";
	Activity activity                     = null;
	/**
	 * Only the exact value "student" selects the student screen. Any other value, including the
	 * empty default, selects the lecturer screen.
	 */
	String userType                       = "";
	/**
	 * Event refs starting with this prefix take the ad hoc lecturer path, which builds the request
	 * from URL parameters instead of database rows.
	 */
	public static final String ADHOC_EVENT_PREFIX = "AH";

	cmApp app;
	AttendanceV2DataHelper dataHelper;
	private WebView webView;

	GPSCheckinSettings gpsSettings = null;
	private CrowdSourceCheckinSettings crowdSourceSettings = null;

	/**
	 * A field initializer, so it runs once when the client is built. Every refresh from this
	 * client uses the week that contained the construction time.
	 */
	Pair<Calendar, Calendar> weekRange = TTMain.INSTANCE.getRangeForWeekView(Calendar.getInstance());

	private Handler handler;
	/**
	 * Set when a refresh starts; the refresh callback subtracts it from the current time to log
	 * the elapsed milliseconds.
	 */
	private long refreshStartTime = 0;
	/**
	 * Each lock has one permit and is taken with tryAcquire, so a second caller skips the work
	 * instead of blocking while a refresh or screen update is running.
	 */
	private Semaphore calendarRefreshLock;
	private Semaphore screenUpdateLock;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so the client must be created
	 * on a thread that has one. startRefreshingCalendar and stopRefreshingCalendar post their work
	 * to that thread.
	 */
	public AttendanceV2WebViewClient(WebView view, cmApp app, Activity activity, String userType) {
		this.calendarRefreshLock = new Semaphore(1);
		this.screenUpdateLock = new Semaphore(1);
		this.webView    = view;
		this.app        = app;
		this.dataHelper = new AttendanceV2DataHelper(app.getApplicationContext());
		this.activity   = activity;
		this.appContext = app.getApplicationContext();
		this.userType   = userType;

		this.gpsSettings = new GPSCheckinSettings(app);
		this.crowdSourceSettings = new CrowdSourceCheckinSettings(app);

		this.handler = new Handler();
	}

	/**
	 * Sends a checkin synchronously and passes the raw response map to handleCheckinResponse. It
	 * blocks on the network, which is why handleCheckin runs it on a new thread. An exception from
	 * building or calling the service is only logged, and no status is written for that attempt.
	 */
	static void executeCheckinRequest(AttendanceV2WebViewClient localInstance, CheckinRequestDataModel checkinData) {
		try {
			CheckinRequest checkinRequest = new CheckinRequest();
			Dbg.d("checkins: compileAndExecuteCheckinRequest : ", "before calling checking for " + checkinData.getEventRef() +
					"with this location ref" + checkinData.getLocationRef());

			HashMap response = checkinRequest.getServiceConnectInstanceForCheckin(checkinData,
					localInstance.app).callService() ;
			Dbg.d("checkins: compileAndExecuteCheckinRequest : ", "before calling handleResponseforCheckinRequest");

			localInstance.handleCheckinResponse(response,checkinData);
		} catch (Exception e) {
			ErrorLogger.logError(e, "checkins: AttendanceWebViewClient : compileAndExecuteCheckinRequest : ");
		}
	}

	/**
	 * Builds checkin request object based on passed in string parameters for eventRef, stud_email, checkinType and otc
	 *
	 * @param queryStrings Query string values
	 */
	private CheckinRequestDataModel buildCheckinRequestModel(ContentValues queryStrings) {
		// Any exception inside the try returns null, so callers must check the result. Both
		// checkin branches of customShouldOverrideUrlLoading do this before using the model.
		CheckinRequestDataModel getCheckinRequestDataModel = new CheckinRequestDataModel();

		try {
			String eventRef = queryStrings.getAsString("eventRef");
			String studentEmail = queryStrings.getAsString("stud_email");
			// getAsInteger returns null when the key is absent, and unboxing that null throws. The
			// catch below then returns null. Callers store the type as the string "0" or "1", which
			// ContentValues converts.
			int checkinType = queryStrings.getAsInteger("checkinType");
			String OTC = queryStrings.getAsString("otc");
			String absenceReason = queryStrings.getAsString("absenceReason");
			String scannedQr = queryStrings.getAsString("scannedQr");

			CalendarItem eventDetails = null;
			AttendanceV2Student studentDetails = null;

			//check if the eventref type is student or lecturer and populate data
			if (checkinType == 0) {
				eventDetails = dataHelper.getAttendanceV2EventForStudentByEventRef(eventRef);
				try {
					// If the hybrid payload cannot be built, for example because no checkin event
					// row matches the eventRef, the error is only logged and the model is built
					// without the payload.
					getCheckinRequestDataModel.setHybridEventPayload(AttendanceV2JSONDataGenerator.generateHybridCheckinPayload(
							new AttendanceV2DataHelper(appContext).getAttendanceV2CheckinEventByEventRef(eventRef).getEventRef()).toString());
				} catch (Exception e) {
					Dbg.e(TAG, e.getMessage());
				}
			} else {
				eventDetails = dataHelper.getAttendanceV2EventForLecturerByEventRef(eventRef);
				studentDetails = dataHelper.getAttendeeDetailsByEventRefAndEmail(eventRef, studentEmail);
			}

			// Device time and the HMAC timestamp below come from two separate clock reads, so they
			// can differ by a few milliseconds.
			long deviceTimeStamp = System.currentTimeMillis();

			// For lecturer checkins this personId is the lecturer's; the attendee's id goes into
			// studentPersonId below.
			getCheckinRequestDataModel.setPersonId(app.personId);
			if (checkinType == 1) {
				// studentDetails is null when no attendee matches the eventRef and email. That
				// throws here, and the outer catch returns null.
				if (studentDetails.getPersonId() != null && !studentDetails.getPersonId().equals("") ) {
					getCheckinRequestDataModel.setStudentPersonId(studentDetails.getPersonId());
				}
			}
			getCheckinRequestDataModel.setPassword(app.password);

			// eventDetails is null when no event matches the eventRef. The call throws here, and
			// the method returns null.
			getCheckinRequestDataModel.setEventRef(eventDetails.getEventRef());
			getCheckinRequestDataModel.setEventStart(String.valueOf(eventDetails.getStart().getTime()));
			getCheckinRequestDataModel.setEventDesc(eventDetails.getDesc1());
			getCheckinRequestDataModel.setEventEnd(String.valueOf(eventDetails.getEnd().getTime()));
			getCheckinRequestDataModel.setDeviceId(app.deviceToken);
			getCheckinRequestDataModel.setDeviceTime(DateHelper.getTimeStamp(deviceTimeStamp));
			getCheckinRequestDataModel.setScannedQr(scannedQr);

			// The location fields are set to null here, and no method in this class sets them
			// later.
			getCheckinRequestDataModel.setDeviceLat(null);
			getCheckinRequestDataModel.setDeviceLong(null);
			getCheckinRequestDataModel.setDevicePrecision(null);
			getCheckinRequestDataModel.setDevicePlatform(AttendanceV2Fragment.DEVICE_PLATFORM);
			getCheckinRequestDataModel.setLocCode(eventDetails.getLocCode());
			getCheckinRequestDataModel.setIpAddress("127.0.0.0");

			boolean isConnected = NetworkHelper.isNetworkConnected(app.getApplicationContext());
			Dbg.i("isConnected:  ", "isConnected value->"+String.valueOf(isConnected));
			// Records connectivity when the model is built. handleCheckin checks the network again
			// on its own before choosing whether to send.
			if (isConnected) {
				getCheckinRequestDataModel.setIsOffline("false");
			} else {
				getCheckinRequestDataModel.setIsOffline("true");
			}

			getCheckinRequestDataModel.setCheckInType(String.valueOf(checkinType));
			// The OTC is kept only on student checkins and the email only on lecturer ones. A null
			// or empty value leaves the field unset.
			if (checkinType == 0) {
				if (OTC != null && !OTC.equals("")) {
					getCheckinRequestDataModel.setOtc(OTC);
				}
			}
			if (checkinType == 1) {
				if (studentEmail != null && !studentEmail.equals("")) {
					getCheckinRequestDataModel.setUserEmail(studentEmail);
				}
			}

			String timeStamp = String.valueOf(System.currentTimeMillis());
			getCheckinRequestDataModel.setTimeStamp(timeStamp);

			// Inputs for the request's HMAC. The timeStamp string is the one also set on the model
			// above, so the two values match.
			ContentValues dataForHMAC = new ContentValues();
			dataForHMAC.put("personId", app.personId);
			dataForHMAC.put("eventRef", eventDetails.getEventRef());
			dataForHMAC.put("locCode", eventDetails.getLocCode());
			dataForHMAC.put("checkinType", checkinType);
			dataForHMAC.put("timeStamp", timeStamp);

			getCheckinRequestDataModel.setDataForHMAC(dataForHMAC);

			getCheckinRequestDataModel.setTeacherEmail(eventDetails.getTeacherEmail());
			getCheckinRequestDataModel.setTeacherName(eventDetails.getTeacherName());

			// Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1"
			// become false. An empty string skips the setter and leaves the model's default.
			if (eventDetails.getAttendanceExclude() != null) {
				if (!eventDetails.getAttendanceExclude().equals("")) {
					getCheckinRequestDataModel.setAttendanceExclude(Boolean.valueOf(eventDetails.getAttendanceExclude()));
				}
			} else {
				getCheckinRequestDataModel.setAttendanceExclude(false);
			}

			getCheckinRequestDataModel.setDesc1(eventDetails.getDesc1());
			getCheckinRequestDataModel.setDesc2(eventDetails.getDesc2());

			// An absence report replaces any OTC with an empty string before the reason is set.
			if (absenceReason != null && !absenceReason.isEmpty()) {
				getCheckinRequestDataModel.setOtc("");
				getCheckinRequestDataModel.setAbsenceReason(absenceReason);
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, "CheckinRequestDataModel : getCheckinRequestDataModel : ");
			return null;
		}

		return getCheckinRequestDataModel;
	}

	/**
	 * Attempts to perform checkin request and updates checkin status
	 *
	 * @param checkinRequestData Checkin request data used in Checkin request
	 */
	final void handleCheckin(final CheckinRequestDataModel checkinRequestData) {
		// When online, the request runs on a new thread and handleCheckinResponse later stores the
		// server's status. When offline, nothing is sent: the row is marked pendingAbsence if an
		// absence reason is set, otherwise pending. A type other than "0" or "1" stores nothing,
		// and a null type throws into the catch.
		try {
			if (NetworkHelper.isNetworkConnected(app.getApplicationContext())) {
				Runnable thread = new Runnable() {
					public void run() {
						executeCheckinRequest(AttendanceV2WebViewClient.this, checkinRequestData);
					}
				};

				new Thread(null, thread, "checkInRequestForLecturer").start();
			} else {
				if (checkinRequestData.getCheckInType().equals(LECTURER_CHECKIN_TYPE)) {
					if (checkinRequestData.getAbsenceReason() != null) {
						Dbg.d("checkins: AttendanceWebViewClient : ", "lecturer cheeckin about to report absense");
						dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequestData,"pendingAbsence");
					} else {
						Dbg.d("checkins: AttendanceWebViewClient : ", "lecturer cheeckin about to do checkin");
						dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequestData,"pending");
					}
				}  else if (checkinRequestData.getCheckInType().equals(STUDENT_CHECKIN_TYPE)) {
					if (checkinRequestData.getAbsenceReason() != null) {
						Dbg.d("checkins: AttendanceWebViewClient : ", "Student cheeckin about to report absense");
						dataHelper.updateCheckinStatusForStudent(checkinRequestData,"pendingAbsence");
					} else {
						Dbg.d("checkins: AttendanceWebViewClient : ", "Student cheeckin about to do checkin");
						dataHelper.updateCheckinStatusForStudent(checkinRequestData,"pending");
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, "checkins: AttendanceWebViewClient : handleLecturerCheckinRequest : ");
		}
	}

	/**
	 * Stores the checkin status returned by the checkin request, or shows an error when no status was returned
	 */
	private void handleCheckinResponse(HashMap checkinResponse,final CheckinRequestDataModel checkinRequestData) {
		try {
			// A null or non-numeric type throws NumberFormatException, which the outer catch logs
			// without storing anything.
			int checkinType = Integer.parseInt(checkinRequestData.getCheckInType());

			if (checkinResponse.containsKey("CheckinReturnStatus")) {
				HashMap checkinStatusMap = (HashMap) checkinResponse.get("CheckinReturnStatus");


				// Only a status map with type "S" and a checkinStatus key stores anything. For
				// example, {type: "S", checkinStatus: X} writes X to the student or lecturer row.
				// Any other type, or a missing key, leaves the row as it was.
				if (checkinStatusMap.containsKey("type")) {
					String type = (String) checkinStatusMap.get("type");
					if (type.equals("S")) {
						if (checkinStatusMap.containsKey("checkinStatus")) {
							String checkinStatus = (String) checkinStatusMap.get("checkinStatus");

							if (checkinType==0) {
								dataHelper.updateCheckinStatusForStudent(checkinRequestData,checkinStatus);
							} else {
								dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequestData,checkinStatus);
							}
						}
					}
				}
			} else {
				// With no CheckinReturnStatus in the response, the error dialog is posted through
				// runOnUiThread, because on the handleCheckin path this method runs on a worker
				// thread. The stored status is then set to null.
				try {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(DataHelper.getDatabaseString(appContext, R.string.lp_AttendanceCheckinErrorHeading));
							builder.setMessage(DataHelper.getDatabaseString(appContext, R.string.lp_AttendanceCheckinErrorMessage));
							builder.setNegativeButton(DataHelper.getDatabaseString(appContext, R.string.lp_OK), null);
							Dialog dialog = builder.create();
							dialog.show();
						}
					});
				} catch (Exception e) {
					Dbg.e("AttendanceWebViewClient : showCheckinErrorDialog : ", e.getMessage() + "");
				}

				if (checkinType == 0) {
					dataHelper.updateCheckinStatusForStudent(checkinRequestData,null);
				} else {
					dataHelper.updateCheckinStatusForLecturerCheckin(checkinRequestData,null);

				}
			}
		} catch (Exception e) {
			ErrorLogger.logError(e, "checkins: AttendanceWebViewClient : compileAndExecuteCheckinRequest : ");
		}
	}

	/**
	 * Calls refresh method to get latest event data and then update screen using the updated data
	 */
	private void refreshCalendarEvents() {
		// The callback releases the refresh permit before clearing the fetching flag, so a new
		// refresh can start as soon as TTMain reports back. The permit is released only here, so
		// until the callback runs, later refresh calls are skipped.
		final Function1 callback = new Function1() {
			public Object invoke(Object response) {
				calendarRefreshLock.release();
				long msSinceStart = Calendar.getInstance().getTimeInMillis() - refreshStartTime;
				Dbg.d(TAG, "finish all took " + msSinceStart);
				stopRefreshingCalendar();
				return null;
			}
		};

		// While a refresh holds the permit, this call does nothing instead of queuing another
		// refresh.
		if (calendarRefreshLock.tryAcquire()) {
			startRefreshingCalendar();
			this.refreshStartTime = Calendar.getInstance().getTimeInMillis();
			Dbg.d(TAG, "start time: " + String.valueOf(refreshStartTime));
			// component1 and component2 are the first and second values of the kotlin Pair holding
			// the week range.
			TTMain.INSTANCE.refreshEventsForRange(app, weekRange.component1(), weekRange.component2(), callback);
		}
	}

	/**
	 * Both screen updates are synchronous, so the permit is released within the same call. A
	 * caller on another thread that arrives meanwhile returns without updating.
	 */
	private void refreshScreen() {
		if (screenUpdateLock.tryAcquire()) {
			if (this.userType.equals("student")) {
				updateStudentScreen();
			} else {
				updateLecturerScreen();
			}

			screenUpdateLock.release();
		}
	}

	/**
	 * Starts UploadEventsJobService as a plain started service, passing the page URL as the "url"
	 * extra. An exception from startService is only logged.
	 */
	public static void startUploadATM2EventsService(cmApp app, String url) {
		try {
			/** START: Background job which uploads the local db events **/
			Intent i = new Intent(app,UploadEventsJobService.class);
			Bundle b = new Bundle();
			b.putString("url",url);
			i.putExtras(b);
			app.startService(i);
			/** END: Background job which uploads the local db events **/
		} catch (Exception e) {
			ErrorLogger.logError(e, "AttendanceWebViewClient : startUploadATM2EventsService : ");
		}
	}

	/**
	 * Asks Play services whether the device's location settings meet a high-accuracy request. On
	 * success, a checkin that needs beacons while Bluetooth is off shows a dialog first. Otherwise
	 * the row is marked waiting, the student screen is redrawn and the upload service starts. If
	 * the settings check fails, the checkin goes to handleCheckin without location.
	 */
	@SuppressLint("MissingPermission")
	public synchronized void checkLocationSettingAndHandleCheckin(final String url, final CheckinRequestDataModel model) {

		try {
			LocationRequest locationRequest = getLocationRequest();
			LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
			Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(app.getApplicationContext())
				.checkLocationSettings(builder.build());

			// Listeners registered with an Activity are removed when that activity stops, so
			// neither branch runs if the check finishes after onStop.
			task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
				@Override
				public void onSuccess(LocationSettingsResponse response) {
					if (model.isBeaconsRequired()) {
						if (!AttendanceV2JSONDataGenerator.isBluetoothEnabled()) {
							// Alert user that bluetooth is off
							ContentValues cvBluetoothSettings = crowdSourceSettings.getBluetoothNotificationSettings();
							new AlertDialog.Builder(activity)
									.setTitle(cvBluetoothSettings.getAsString
											("bluetoothMessageTitle"))
									.setMessage(cvBluetoothSettings.getAsString("bluetoothMessage"))
									.setPositiveButton(cvBluetoothSettings.getAsString(
											"bluetoothMessageSettingsLabel"), new BluetoothEnableListenerAlt(new PendingCheckinAlt(AttendanceV2WebViewClient.this, model)))
									.setNegativeButton(cvBluetoothSettings.getAsString(
											"bluetoothMessageCancelLabel"),new BluetoothCancelListenerAlt(new PendingCheckinAlt(AttendanceV2WebViewClient.this, model)))
									.show();
						} else {
							updateWaitingStatusForStudentCheckin(model);
							updateStudentScreen();
							startUploadATM2EventsService(app, url);
						}
					} else {
						updateWaitingStatusForStudentCheckin(model);
						updateStudentScreen();
						startUploadATM2EventsService(app, url);
					}
				}
			});

			task.addOnFailureListener(activity, new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					try {
						handleCheckin(model);
					} catch (Exception ex) {
						Dbg.e("AttendanceV2WebViewClient:checkLocationSettingAndHandleCheckin", "Error in checkLocationSettingAndHandleCheckin", ex);
					}
				}
			});
		} catch (Exception e) {
			Dbg.e("AttendanceWebViewClient : checkLocationSettingAndHandleCheckin :", e.getMessage()+"");
		}
	}

	/**
	 * Intercepts links requests from the webpage
	 *
	 * @param view Webpage View
	 * @param url URL passed in from webpage request link
	 */
	public boolean customShouldOverrideUrlLoading(final WebView view, final String url) {

		// The page-ready signal starts a calendar refresh and also pushes the current data at
		// once, without waiting for the refresh to finish.
		if (url.contains("mawi/ready")) {
			refreshCalendarEvents();
			refreshScreen();
		}

		if (url.startsWith("campusm://attendanceValidationsReady")) {
			// Stores the beacon UUIDs the page asks to range in the shared list. Starts a location
			// scan only when the URL asks for one.
			String[] beaconUUID = AttendanceURLHelper.getBeaconsToRange(url);

			if (beaconUUID != null) {
				Dbg.d(TAG, "beacons to range: " + Arrays.toString(beaconUUID));
				BeaconUUIDList.INSTANCE.setUuidList(beaconUUID);
			}

			if (AttendanceURLHelper.shouldGetLocation(url)) {
				LocationUtil.INSTANCE.scanLocation(view.getContext());
			}

			return true;
		}

		if (url.contains("campusm://attendance/student/timetable/refresh") || url.contains("campusm://attendance/lecturer/timetable/refresh")) {
			refreshCalendarEvents();
			return true;
		}

		// Traced cases: GPS needed with permission granted runs the settings check. Only beacons
		// needed with permission granted marks the row waiting and starts the upload. Either
		// needed without permission goes to showGPSAlert. Neither needed, or an absence reason
		// present, goes straight to handleCheckin.
		if (url.contains("attendance/student/checkin?eventRef")) {
			String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
			String otc = AttendanceURLHelper.getOTCFromUrl(url);
			String absenceReason = AttendanceURLHelper.getAbsenceReason(url);
			String scannedQr = AttendanceURLHelper.getQrFromUrl(url);
			boolean useCrowdSource = AttendanceURLHelper.getNeedsBeacons(url);
			boolean getGPS = AttendanceURLHelper.getNeedsGPS(url);

			if (eventRef != null && !eventRef.isEmpty()) {
				ContentValues eventRefForCheckin = new ContentValues();
				eventRefForCheckin.put("eventRef", eventRef);
				eventRefForCheckin.put("otc", otc);
				// Stored as a string. buildCheckinRequestModel reads it back with getAsInteger,
				// which parses "0" to 0.
				eventRefForCheckin.put("checkinType", STUDENT_CHECKIN_TYPE);
				eventRefForCheckin.put("stud_email", "");
				eventRefForCheckin.put("absenceReason", absenceReason);
				eventRefForCheckin.put("scannedQr", scannedQr);
				final CheckinRequestDataModel checkinRequest = buildCheckinRequestModel(eventRefForCheckin);
				if (checkinRequest == null) {
					return true;
				}
				checkinRequest.setBeaconsRequired(useCrowdSource);
				checkinRequest.setGpsRequired(getGPS);

				// On Android 12 and later, a missing BLUETOOTH_SCAN permission only shows a
				// dialog. The checkin flow below still runs in the same call.
				if (useCrowdSource && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					if (!PermissionsHelper.checkPermissionsNoPrompt(activity, Manifest.permission.BLUETOOTH_SCAN)) {
						if (useCrowdSource) {
							try {
								new AlertDialog.Builder(activity)
										.setTitle("permission required")
										.setMessage("bluetooth scan permission")
										.setPositiveButton("ok", new BluetoothScanPermissionListener(this))
										.setNegativeButton("cancel", new DismissDialogListener())
										.show();
							} catch (Exception e) {
								Dbg.e("Error getting bluetooth scan permissions ", e.toString());
							}
						}
					}
				}

				if (absenceReason == null || absenceReason.isEmpty()) {
					boolean shouldRequestLocationPermission = (getGPS || useCrowdSource);

					boolean hasLocationPermission = (ContextCompat.checkSelfPermission(this.app,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

					Dbg.d("checkins: before checking in, find out what chckin type is required",
							"shouldRequestLocationPermission: " + shouldRequestLocationPermission + ", " +
									"shouldAttemptLocation: " + shouldRequestLocationPermission + ", " +
									"getGPS: " + getGPS + ", " +
									"useCrowdSource: " + useCrowdSource + ", " +
									"hasLocationPermission: " + hasLocationPermission);

					if (shouldRequestLocationPermission) {
						Dbg.d("checkins: STUDENT CHECKIN", "shouldAttemptLocation = " + shouldRequestLocationPermission);

						if (hasLocationPermission) {
							Dbg.d("checkins: STUDENT CHECKIN", "hasLocationPermission = " + hasLocationPermission);
							if (getGPS) {
								Dbg.d("checkins: STUDENT CHECKIN", "hasLocationPermission = " + hasLocationPermission +
										" about to cll checkLocationSettingAndHandleCheckin");
								checkLocationSettingAndHandleCheckin(url, checkinRequest);
							} else {
								updateWaitingStatusForStudentCheckin(checkinRequest);
								updateStudentScreen();

								Intent intent = new Intent();
								intent.setAction(AttendanceV2Fragment.ACTION_LOCATION_PERMISSION_GRANTED);

								appContext.sendBroadcast(intent);
								startUploadATM2EventsService(app, url);
							}
						} else {
							if (shouldRequestLocationPermission) {
								Dbg.d("checkins: STUDENT CHECKIN", "need to call location premission alert");
								showGPSAlert(url, checkinRequest);
							} else {
								Dbg.d("checkins: STUDENT CHECKIN", "we have location permission, about to handle checkin");
								handleCheckin(checkinRequest);
							}
						}
					} else {
						Dbg.d("checkins: STUDENT CHECKIN", "no need for location, about to handle checkin");
						handleCheckin(checkinRequest);
					}
				} else {
					Dbg.d("checkins: STUDENT CHECKIN", "about to perform absence checkin");
					handleCheckin(checkinRequest);
				}
			} else {
				//Show Error alert dialog when eventRef is null
				Context context = this.webView.getContext();
				String ufID = DataHelper.getDatabaseString(context, R.string.lp_Error);
				String unknownError = DataHelper.getDatabaseString(context, R.string.lp_unknownError);
				String okString = DataHelper.getDatabaseString(context, R.string.lp_OK);

				new AlertDialog.Builder(context)
						.setTitle(ufID)
						.setMessage(unknownError)
						.setNegativeButton(okString, null)
						.show();

				Log.e(TAG, "Event ref cannot be null");
			}

			return true;
		}

		//for lecturer check in
		if (url.contains("campusm://attendance/lecturer/checkin?eventRef")) {
			final String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);
			String otc = AttendanceURLHelper.getOTCFromUrl(url);
			final String studentEmail = AttendanceURLHelper.getStudentEmailFromUrl(url);
			final String absenceReason = AttendanceURLHelper.getAbsenceReason(url);
			final String adhocEventName = AttendanceURLHelper.getAdhocEventNameFromUrl(url);
			final String personId = AttendanceURLHelper.getPersonIdFromUrl(url);

			// A null eventRef matches neither branch, so the URL is consumed with no effect.
			if (eventRef != null && !eventRef.startsWith(ADHOC_EVENT_PREFIX)) {
				ContentValues eventRefForCheckin = new ContentValues();
				eventRefForCheckin.put("eventRef", eventRef);
				eventRefForCheckin.put("otc", otc);
				eventRefForCheckin.put("checkinType", LECTURER_CHECKIN_TYPE);
				eventRefForCheckin.put("stud_email", studentEmail);
				eventRefForCheckin.put("absenceReason", absenceReason);

				final CheckinRequestDataModel checkinRequest = buildCheckinRequestModel(eventRefForCheckin);

				Dbg.d("checkins: Lecturer CHECKIN", "no need for location, about to handle checkin");
				if (checkinRequest != null) {
					handleCheckin(checkinRequest);
				}
			} else if (eventRef != null && eventRef.startsWith(ADHOC_EVENT_PREFIX)){
				if (adhocEventName != null && !adhocEventName.equals("")) {
					boolean isConnected = NetworkHelper.isNetworkConnected(appContext);
					if (isConnected) {
						Thread thread = new Thread(new Runnable() {

							@Override
							public void run() {
								// Built only from URL parameters, with no database lookup. The
								// event's location code also serves as its location ref.
								CheckinRequestDataModel checkinRequestDataModel = new CheckinRequestDataModel();
								checkinRequestDataModel.setPersonId(app.personId);
								checkinRequestDataModel.setPassword(app.password);
								checkinRequestDataModel.setEventRef(eventRef);
								checkinRequestDataModel.setStudentPersonId(personId);
								checkinRequestDataModel.setEventDesc(adhocEventName);
								checkinRequestDataModel.setDesc1(AttendanceURLHelper.getEventDesc1(url));
								checkinRequestDataModel.setEventStart(AttendanceURLHelper.getEventStartDateFromUrl(url));
								checkinRequestDataModel.setEventEnd(AttendanceURLHelper.getEventEndDateFromUrl(url));
								checkinRequestDataModel.setLocCode(AttendanceURLHelper.getEventLocCodeFromUrl(url));
								checkinRequestDataModel.setLocationRef(AttendanceURLHelper.getEventLocCodeFromUrl(url));

								checkinRequestDataModel.setUserEmail(studentEmail);
								checkinRequestDataModel.setCheckInType(LECTURER_CHECKIN_TYPE);
								checkinRequestDataModel.setIsOffline("false");

								if (absenceReason != null && !absenceReason.equals("")) {
									checkinRequestDataModel.setAbsenceReason(absenceReason);
								}

								String timeStamp = String.valueOf(System.currentTimeMillis());
								ContentValues dataForHMAC = new ContentValues();
								dataForHMAC.put("personId", app.personId);
								dataForHMAC.put("eventRef", eventRef);
								dataForHMAC.put("locCode", AttendanceURLHelper.getEventLocCodeFromUrl(url));
								dataForHMAC.put("checkinType", LECTURER_CHECKIN_TYPE);
								dataForHMAC.put("timeStamp", timeStamp);

								checkinRequestDataModel.setDataForHMAC(dataForHMAC);
								checkinRequestDataModel.setTimeStamp(timeStamp);
								checkinRequestDataModel.setDeviceId(app.deviceToken);
								checkinRequestDataModel.setDeviceTime(DateHelper.getTimeStamp(System.currentTimeMillis()));

								try {
									CheckinRequest checkinRequest = new CheckinRequest();
									HashMap checkinResponse = checkinRequest
											.getServiceConnectInstanceForCheckin(checkinRequestDataModel, app).callService() ;
									if (checkinResponse.containsKey("CheckinReturnStatus")) {
										HashMap checkinStatusMap = (HashMap) checkinResponse.get("CheckinReturnStatus");
										if (checkinStatusMap.containsKey("type")) {
											String type = (String) checkinStatusMap.get("type");
											if (type.equals("S")) {

											}
										}
									}
								} catch (Exception e) {
									ErrorLogger.logError(e, "checkins: AttendanceWebViewClient : adhocCheckin : ");
								}
							}
						});
						thread.start();
					}
				}
			}
		} else if (url.startsWith("campusm://attendance/lecturer/fetch-students?eventRef=")) {
			String eventRef = AttendanceURLHelper.getEventRefFromUrl(url);

			if (eventRef != null && !eventRef.equals("")) {
				if (NetworkHelper.isNetworkConnected(app.getApplicationContext())) {
					AttendanceV2Fragment.studentsFetchError = "";
					AttendanceV2Fragment.studentsFetching = true;
					updateLecturerScreen();

					try {
						PersistableBundle pBundle = new PersistableBundle();
						pBundle.putString("eventRef", eventRef);

						ComponentName componentName = new ComponentName(app, DownloadStudentListJobService.class);
						// JobScheduler replaces a pending job that has the same id. With the fixed
						// id 101, a second fetch before the first runs keeps only the newer
						// eventRef.
						JobInfo info = new JobInfo.Builder(101, componentName)
								.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
								.setExtras(pBundle)
								.build();

						JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
						int resultCode = scheduler.schedule(info);
						if (resultCode == JobScheduler.RESULT_SUCCESS) {
							Dbg.e("StartupHelper : showStudentsListForEvent : ",
									"DownloadStudentListJobService job scheduled...");
						} else {
							Dbg.e("StartupHelper : showStudentsListForEvent : ",
									"DownloadStudentListJobService job not scheduled...");
						}
					} catch (Exception e) {
						ErrorLogger.logError(e, "AttendanceWebViewClient : showStudentsListForEvent : ");
					}
				} else {
					AttendanceV2Fragment.studentsFetchError = "NORESPONSE";
					updateLecturerScreen();
					AttendanceV2Fragment.studentsFetchError = "";
				}
			}
		} else if (url.contains("campusm://insight/log?des=Attendance_History")) {
			this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HISTORY_PAGE);
		} else if (url.contains("campusm://insight/log?des=Attendance_Check-In")) {
			this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE);
		} else if (url.contains("campusm://insight/log?des=Attendance_Help")) {
			this.app.addHitToInsight(cmApp.INSIGHT_HIT_PAGE, ATMV2Insights.HIT_DESCRIPTION_ATMV2_HELP_PAGE);
		} else if (url.contains("campusm://")) {
			ActionBroker actionBroker = new ActionBroker(activity);
			ActionBroker.ActionInstance currentAction = actionBroker.parseUrlAction(url,true);
			if (currentAction == null) {
				currentAction = actionBroker.parseUrlActionLegacy(url);
			}
			if (currentAction != null) {
				/**
				 * now register to be called when a qr scan comes back so the web view can be updated
				 */
				try {
					OnQRScanListener scanListener = new OnQRScanListener((FragmentHolder) this.activity, this.webView, currentAction);
					scanListener.subscribeForQrEvent();
					((FragmentHolder) this.activity).performAction(currentAction);
				} catch (Exception ex) {
					Dbg.e("AttendanceWebViewClient : doAttendanceScreenUpdate", "error performAction: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		} else {
			this.webView.loadUrl(url);
		}

		return true;
	}

	/**
	 * Get access to our geo location
	 *
	 * @return LocationRequest
	 */
	public synchronized LocationRequest getLocationRequest() {
		// Zero intervals ask for updates as fast as possible at high accuracy. In this class the
		// request is passed only to the location-settings check, not used to start updates. It is
		// null if construction throws.
		LocationRequest mLocationRequest = null;
		try {
			mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(0);
			mLocationRequest.setFastestInterval(0);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		} catch (Exception e) {
			Dbg.e("AttendanceWebViewClient : getLocationRequest : ", e.getMessage() + "");
		}

		return mLocationRequest;
	}

	/**
	 * Callback for pager finished loading
	 *
	 * @param view embedded webview
	 * @param url webpage url
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}

	/**
	 * Callback for when pager started loading
	 *
	 * @param view embedded webview
	 * @param url webpage url
	 * @param favicon png of favicon if available
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * Calls custom overridden url listener method and passes modified webview and url string as params
	 *
	 * @param view Webpage View
	 * @param request URL Request
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// Both shouldOverrideUrlLoading overloads call the same handler, so links are routed the
		// same way on WebView versions that use either callback.
		String url = request.getUrl().toString();
		return customShouldOverrideUrlLoading(view, url);
	}

	/**
	 * Calls custom overridden url listener method and passes modified webview and url string as params
	 *
	 * @param view Webpage View
	 * @param url URL Request
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)  {
		return customShouldOverrideUrlLoading(view, url);
	}

	/**
	 * Passes a permission listener and a cancel listener to the activity's location-permission
	 * request. Cancel sends the checkin only when it needs neither beacons nor GPS. Otherwise
	 * cancel sets the row to "none" and redraws the screen without sending.
	 */
	public void showGPSAlert(final String url, final CheckinRequestDataModel model) {
		try {
			final LocationPermissionListener locationListener = new LocationPermissionListener(this, model, url);
			DialogInterface.OnClickListener onClickCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					//	Decide if crowd source or beacons values are consumed
					if (!model.isBeaconsRequired() && !model.isGpsRequired()) {
						handleCheckin(model);
					} else {
						dataHelper.updateCheckinStatusForStudent(model,"none");
						updateStudentScreen();
					}
				}
			};

			((FragmentHolder) this.activity).requestLocationPermissionsForATM2(
					locationListener,
					onClickCancelListener
			);

		} catch (Exception e) {
			ErrorLogger.logError(e, "AttendanceWebViewClient : showGPSAlert : ");
		}
	}

	public void startRefreshingCalendar() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If a fetch is already flagged, the flag and the screen are left unchanged.
				// Otherwise the flag is set and the screen redrawn through the screen lock.
				if (AttendanceV2Fragment.eventsFetching) {
					return;
				}

				AttendanceV2Fragment.eventsFetching = true;

				refreshScreen();
			}
		});
	}

	public void stopRefreshingCalendar() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler's thread. It clears the flag and stamps the last-update time
				// before redrawing, and for students it also rebuilds the cached checkin history.
				AttendanceV2Fragment.eventsFetching = false;
				AttendanceV2Fragment.eventsLastUpdated = System.currentTimeMillis();

				if (userType.equals("student")) {
					updateStudentScreen();

					if (!AttendanceV2Fragment.eventsFetching) {
						// refresh the cached checkin history
						new CheckinHistoryCacher(app).execute();
					}
				} else {
					updateLecturerScreen();
				}
			}
		});
	}

	public void updateLecturerScreen() {
		// Sends the lecturer data as a JSON literal argument to the page's _mawiSetState, with the
		// current client session id added. WebView requires evaluateJavascript to be called on its
		// UI thread.
		Dbg.getMethodTag(TAG,"updateLecturerScreen");

		try {
			JSONObject lecturerData = new AttendanceV2JSONDataGenerator(app).generateDataForLecturer();
			lecturerData.put("clientSessionId", cmApp.getCurrentClientSessionId());
			String dataAsJSONString = lecturerData.toString();
			String javaScriptFunction = "javascript:_mawiSetState("+dataAsJSONString+")";
			webView.evaluateJavascript(javaScriptFunction, null);
		} catch (Exception e) {
			ErrorLogger.logError(e, "AttendanceWebViewClient : generateDataForLecturerScreen : ");
		}
	}

	/**
	 * Generates attendance data object and converts it to string, which is passed as argument to Javascript function
	 */
	public void updateStudentScreen() {
		Dbg.getMethodTag(TAG,"updateStudentScreen");

		try {
			// The JSON text is placed directly into the script, so the page receives an object,
			// not a string. Failures here are logged with Dbg rather than ErrorLogger.
			JSONObject js = new AttendanceV2JSONDataGenerator(app).generateDataForStudent();
			js.put("clientSessionId", cmApp.getCurrentClientSessionId());
			String dataAsJSONString = js.toString();
			String javaScriptFunction = "javascript:_mawiSetState("+dataAsJSONString+")";
			webView.evaluateJavascript(javaScriptFunction,null);
		} catch (Exception e) {
			Dbg.e("AttendanceWebViewClient : doAttendanceScreenUpdate",e.getMessage());
		}
	}

	/**
	 * Set checkin status as waiting in the db
	 *
	 * @param checkinRequestData Checkin request data used to update DB
	 */
	public synchronized void updateWaitingStatusForStudentCheckin(CheckinRequestDataModel checkinRequestData) {
		// Marks the student row "waiting" before the upload service starts. This method is
		// synchronized on the client, like the location-settings check and getLocationRequest.
		try {
			dataHelper.updateCheckinStatusForStudent(checkinRequestData,"waiting");
		} catch (Exception e) {
			Dbg.e("AttendanceWebViewClient : updateWaitingStatusForStudentCheckin : ",e.getMessage()+"");
		}
	}

	/** A check-in waiting on a dialog answer, with the client that started it. */
	static class PendingCheckin {
		final AttendanceV2WebViewClient outer;
		final CheckinRequestDataModel checkin;

		PendingCheckin(AttendanceV2WebViewClient outer, CheckinRequestDataModel checkin) {
			this.outer = outer;
			this.checkin = checkin;
		}
	}

	/** The same as PendingCheckin, for the location-settings path. */
	static class PendingCheckinAlt extends PendingCheckin {
		PendingCheckinAlt(AttendanceV2WebViewClient outer, CheckinRequestDataModel checkin) {
			super(outer, checkin);
		}
	}
}
