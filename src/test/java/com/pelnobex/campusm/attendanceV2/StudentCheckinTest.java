package com.pelnobex.campusm.attendanceV2;

import static com.pelnobex.campusm.attendanceV2.AttendanceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonObject;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequest;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.lsbuni.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The student page and its check-ins, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StudentCheckinTest {
    FragmentHolder page;

    @Before
    public void setUp() throws Exception {
        signIn("P-STUDENT", "s.taylor@example.ac.uk");
        eventNow("EV-1001");
        eventNow("EV-1002");
        page = openPage("student");
    }

    @After
    public void tearDown() {
        settle();
    }

    @Test
    public void pageGetsTheWeeksEventsAndUser() throws Exception {
        // The ready URL on the page's host makes the client push the week's events, the user and
        // the org code, with no refresh needed.
        send(page, "https://host/mawi/ready");
        waitFor(() -> event(page, "EV-1002") != null && !lastState(page).optBoolean("eventsFetching"));
        JSONObject state = lastState(page);
        assertEquals("Databases", event(page, "EV-1002").getString("desc1"));
        assertEquals("Taylor", state.getJSONObject("user").getString("surname"));
        // personId is held as a string but pushed as a number.
        assertEquals(Integer.parseInt(app.personId), state.getJSONObject("user").getInt("personId"));
        assertEquals("LSBU", state.getString("orgCode"));
    }

    @Test
    public void plainCheckin() {
        // Refreshes first so the events are stored before the check-in looks them up.
        refresh(page, "student");
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001");
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
        assertEquals("validated", serverCheckin("EV-1001", app.personId).get("checkinStatus").getAsString());
    }

    @Test
    public void oneTimeCode() {
        refresh(page, "student");
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1002&otc=4821");
        waitFor(() -> "validated".equals(status(page, "EV-1002")));
    }

    @Test
    public void wrongCodeGetsTheServersAnswer() {
        refresh(page, "student");
        // With code 1111 the server answers unvalidated, and the page shows that answer.
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1002&otc=1111");
        waitFor(() -> "unvalidated".equals(status(page, "EV-1002")));
        assertEquals("unvalidated", serverCheckin("EV-1002", app.personId).get("checkinStatus").getAsString());
    }

    @Test
    public void offlineCheckinStaysPending() {
        refresh(page, "student");
        online(false);
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001");
        waitFor(() -> "pending".equals(status(page, "EV-1001")));
        // While offline, nothing reaches the server.
        assertEquals(null, serverCheckin("EV-1001", app.personId));
    }

    @Test
    public void absence() {
        refresh(page, "student");
        // With an absence reason, the check-in is still stored on the server, and the page shows
        // unvalidated.
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&absenceReason=Ill");
        waitFor(() -> "unvalidated".equals(status(page, "EV-1001")));
        assertNotNull(serverCheckin("EV-1001", app.personId));
    }

    @Test
    public void qrScanThenCheckin() {
        refresh(page, "student");
        send(page, "campusm://scanqr?cb=onScan");
        // The scan request starts an activity for a result; the test answers it with a SCAN_RESULT
        // extra.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ROOM-K201"));
        ShadowLooper.idleMainLooper();
        // The scanned value goes back through the JavaScript callback named in cb, with a success
        // status.
        assertEquals("javascript:onScan(\"success\",{\"value\":\"ROOM-K201\"})", shadowOf(webView(page)).getLastLoadedUrl());
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&qr=ROOM-K201");
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
        assertEquals("ROOM-K201", serverCheckin("EV-1001", app.personId).get("qr").getAsString());
    }

    @Test
    @Config(shadows = {FusedLocationStandIn.Client.class, FusedLocationStandIn.Settings.class})
    public void gpsCheckinSendsTheFix() throws Exception {
        refresh(page, "student");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location("fused");
        fix.setLatitude(51.4985);
        fix.setLongitude(-0.1021);
        fix.setAccuracy(12f);
        // The fix that the shadow client's getLastLocation returns.
        FusedLocationStandIn.lastLocation = fix;
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&needsGPS=true");
        // With needsGPS, the check-in waits for a location instead of being sent at once.
        assertEquals("waiting", status(page, "EV-1001"));
        startedUploadService();
        // No second service start has been recorded.
        assertNull("the check-in is started once", shadowOf(app).getNextStartedService());
        // Delivering the fix through the callback the app registered lets the waiting check-in go
        // out carrying its latitude.
        FusedLocationStandIn.callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
        assertNotNull(app.personId + " " + attendance().get("checkins"), serverCheckin("EV-1001", app.personId));
        assertEquals("51.4985", serverCheckin("EV-1001", app.personId).get("deviceLat").getAsString());
    }

    @Test
    @Config(shadows = {FusedLocationStandIn.Client.class, FusedLocationStandIn.Settings.class})
    public void gpsFixForAnEventLeftWithNoStatusChecksIn() throws Exception {
        refresh(page, "student");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&needsGPS=true");
        startedUploadService();
        // meanwhile an upload without an answer leaves the event with no status, as the page's client stores it
        CheckinRequestDataModel failed = new CheckinRequestDataModel();
        failed.setEventRef("EV-1001");
        // A null response clears EV-1001's status while the event still waits for its fix; the fix
        // that arrives afterwards must still check it in.
        new AttendanceV2DataHelper(app).updateCheckinStatusForStudent(failed, null);
        Location fix = new Location("fused");
        // Only the accuracy is set on this fix, and the check-in is still expected to validate.
        fix.setAccuracy(12f);
        FusedLocationStandIn.callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
    }

    /** A request that fails to build (no event times) gives no connection, not the one built before. */
    @Test
    public void checkinRequestThatFailsToBuildGivesNoConnection() {
        // One request and one model are reused, so the second call sees whatever state the first
        // call left behind.
        CheckinRequestDataModel checkin = new CheckinRequestDataModel();
        checkin.setCheckInType("0");
        checkin.setEventStart(String.valueOf(System.currentTimeMillis()));
        checkin.setEventEnd(String.valueOf(System.currentTimeMillis()));
        CheckinRequest request = new CheckinRequest();
        assertNotNull(request.getServiceConnectInstanceForCheckin(checkin, app));
        checkin.setEventStart("");
        assertNull(request.getServiceConnectInstanceForCheckin(checkin, app));
    }

    @Test
    public void closingThePageReleasesItsBeaconRanging() {
        // The validations-ready URL gives the UUID to range, which registers the fragment's
        // rangeNotifier with the application-wide BeaconManager.
        send(page, "campusm://attendanceValidationsReady?beaconsToRange=2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        AttendanceV2Fragment fragment = fragment(page);
        // rangeNotifier is a private field, read by reflection so that the same object can be
        // found in the manager's set.
        Object notifier = org.robolectric.util.ReflectionHelpers.getField(fragment, "rangeNotifier");
        BeaconManager beacons = BeaconManager.getInstanceForApplication(app);
        assertTrue(beacons.getRangingNotifiers().contains(notifier));
        // back, off the page
        page.getSupportFragmentManager().popBackStackImmediate();
        // Popping the fragment has to remove its notifier from the manager, which outlives the
        // page.
        assertFalse(beacons.getRangingNotifiers().contains(notifier));
    }

    @Test
    public void beaconCheckinSendsTheRangedBeacons() throws Exception {
        refresh(page, "student");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        send(page, "campusm://attendanceValidationsReady?beaconsToRange=2f234454-cf6d-4a0f-adf2-f4911ba9ffa6");
        Beacon beacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("7").build();
        AttendanceV2Fragment fragment = fragment(page);
        // the range notifier the page's ranging feeds
        ((org.altbeacon.beacon.RangeNotifier) org.robolectric.util.ReflectionHelpers.getField(fragment, "rangeNotifier"))
                .didRangeBeaconsInRegion(Collections.singletonList(beacon), null);
        // With needsCrowdsource, the check-in waits like a GPS one, and the ranged beacon fed in
        // above is what it is expected to send.
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&needsCrowdsource=true");
        assertEquals("waiting", status(page, "EV-1001"));
        startedUploadService();
        // Advances the main looper's clock by 11 seconds, so work posted with a delay for this
        // check-in runs.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
        // The single ranged beacon reaches the server as a count of 1.
        assertEquals(1, serverCheckin("EV-1001", app.personId).get("beacons").getAsInt());
    }

    @Test
    public void deniedLocationShowsTheGeoAlertWhoseCancelChecksInWithoutLocation() {
        refresh(page, "student");
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&needsGPS=true");
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        int denied = android.content.pm.PackageManager.PERMISSION_DENIED;
        // Answers the permission request with two denials, as a user who refuses location would.
        page.onRequestPermissionsResult(FragmentHolder.INTENT_PERMISSION, asked, new int[]{denied, denied});
        // Lets work posted within one second run, so the alert is showing.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog alert = localTextAlert(R.string.lp_geoMessageTitle, R.string.lp_geoMessage);
        assertEquals(app.getString(R.string.lp_geoMessageSettingsLabel), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.lp_geoMessageCancelLabel), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Cancel goes ahead without a location: the check-in validates, and the server entry has
        // no deviceLat.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "validated".equals(status(page, "EV-1001")));
        assertNull(serverCheckin("EV-1001", app.personId).get("deviceLat"));
    }

    @Test
    @Config(shadows = {FusedLocationStandIn.Client.class, FusedLocationStandIn.Settings.class})
    public void bluetoothOffShowsTheBluetoothAlert() throws Exception {
        // a config without the student check-in section
        JsonObject config = null;
        // Finds the attendance product's config in the server data.
        for (com.google.gson.JsonElement p : server.data().getAsJsonObject("screens").getAsJsonArray("products")) {
            if ("attendance".equals(p.getAsJsonObject().get("productName").getAsString())) config = p.getAsJsonObject().getAsJsonObject("config");
        }
        // The section is removed only while products download, so the app keeps a config without
        // it; finally puts the section back for later tests.
        com.google.gson.JsonElement section = config.remove("studentCheckin");
        try {
            assertTrue(new com.pelnobex.campusm.iaap.ProductsDataHelper(app).downloadProducts());
        } finally {
            config.add("studentCheckin", section);
        }
        refresh(page, "student");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        // With Bluetooth off and both GPS and beacons asked for, the Bluetooth alert appears, and
        // its cancel leaves the event with status none.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001&needsGPS=true&needsCrowdsource=true");
        AlertDialog alert = localTextAlert(R.string.lp_bluetoothMessageTitle, R.string.lp_bluetoothMessage);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "none".equals(status(page, "EV-1001")));
    }

    /** The alert now shown, with the app's own title and message. */
    private static AlertDialog localTextAlert(int title, int message) {
        // The latest dialog Robolectric recorded; its title and message must match the app's own
        // strings.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert != null && alert.isShowing());
        assertEquals(app.getString(title), shadowOf(alert).getTitle().toString());
        assertEquals(app.getString(message), shadowOf(alert).getMessage().toString());
        return alert;
    }

    @Test
    public void insightHits() {
        // The insight URL logs a hit, and the stored hits have to include the history page's
        // description.
        send(page, "campusm://insight/log?des=Attendance_History");
        assertTrue(app.dh.getInsightHits().toString().contains(ATMV2Insights.HIT_DESCRIPTION_ATMV2_HISTORY_PAGE));
    }

    /**
     * Uses the same search for the started service as the background tests, and also requires a
     * url extra before running the service.
     */
    private UploadEventsJobService startedUploadService() {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !UploadEventsJobService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertNotNull(started.getStringExtra("url"));
        return Robolectric.buildService(UploadEventsJobService.class, started).create().startCommand(0, 1).get();
    }
}
