/*
 * Robolectric tests of the attendance feature's background work for a signed-in student: statuses
 * the server already holds reaching the page after a timetable refresh, offline check-ins kept as
 * pending rows and sent by UploadEventsJobService when Main starts again online, and the
 * alarm-driven reminder notification. Each test signs in afresh in setUp, which also empties the
 * shared server's check-in list. tearDown waits through settle until no app thread is running, so
 * work does not leak into the next test. The offline cases share one path: twoPending queues two
 * check-ins with the network off, then restart brings the network back, builds Main and runs the
 * upload service it started.
 */
package com.pelnobex.campusm.attendanceV2;

import static com.pelnobex.campusm.attendanceV2.AttendanceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.jobServices.UploadEventsJobService;
import com.pelnobex.campusm.startup.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** The history cache, the offline queue sent at the app's start, and the check-in reminders. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceBackgroundTest {

    @Before
    public void setUp() throws Exception {
        signIn("P-STUDENT", "s.taylor@example.ac.uk");
    }

    @After
    public void tearDown() {
        settle();
    }

    /**
     * Adds a check-in for the signed-in person, dated one minute ago, to the shared server data so
     * the app's next fetch finds it; the list was emptied in setUp, so a second call for the same
     * event stores a second entry.
     */
    private static void serverHasCheckin(String eventRef, String status) {
        JsonObject c = new JsonObject();
        c.addProperty("eventRef", eventRef);
        c.addProperty("personId", app.personId);
        c.addProperty("checkinStatus", status);
        c.addProperty("checkinTime", String.valueOf(System.currentTimeMillis() - 60_000L));
        attendance().getAsJsonArray("checkins").add(c);
    }

    @Test
    public void historyIsCachedAndShown() {
        eventNow("EV-1001");
        eventNow("EV-1002");
        serverHasCheckin("EV-1001", "validated");
        serverHasCheckin("EV-1002", "unvalidated");
        // The refresh fetches the timetable and its check-ins; the wait passes only when both
        // seeded statuses show, so the two events must be told apart.
        FragmentHolder page = openPage("student");
        refresh(page, "student");
        waitFor(() -> "validated".equals(status(page, "EV-1001")) && "unvalidated".equals(status(page, "EV-1002")));
    }

    /** Checks in to both events offline, then starts the app again on the network. */
    private void twoPendingThenRestart() {
        twoPending("4821");
        restart();
    }

    /** Checks in to both events offline (EV-1002 with the given code); the page. */
    private FragmentHolder twoPending(String otc) {
        eventNow("EV-1001");
        eventNow("EV-1002");
        FragmentHolder page = openPage("student");
        refresh(page, "student");
        // The network goes off only after the refresh, so both check-ins are made with the events
        // already stored but with no network.
        online(false);
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1001");
        // The tests pass 4821 where the server is expected to validate EV-1002 and 1111 where it
        // is expected to answer unvalidated, as the later assertions show.
        send(page, "campusm://attendance/student/checkin?eventRef=EV-1002&otc=" + otc);
        waitFor(() -> "pending".equals(status(page, "EV-1001")) && "pending".equals(status(page, "EV-1002")));
        return page;
    }

    /** Starts the app again on the network and runs the upload service that Main starts; the service. */
    private UploadEventsJobService restart() {
        online(true);
        // Building Main runs its startup, which starts the upload service; Robolectric only
        // records that started-service intent, hence the search below.
        Robolectric.buildActivity(Main.class).setup();
        Intent started;
        // Skips other started services until one names UploadEventsJobService; if none is found,
        // null ends the loop and the assertion fails.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !UploadEventsJobService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        // Runs the service with the intent Main built, so it gets Main's extras; 0 and 1 are the
        // flags and the start id.
        return Robolectric.buildService(UploadEventsJobService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void pendingCheckinsAreUploadedAtStart() {
        twoPendingThenRestart();
        // The upload is asynchronous, so the test polls the server's list; EV-1002 being validated
        // shows the code entered offline travelled with the queued row.
        waitFor(() -> serverCheckin("EV-1001", app.personId) != null && serverCheckin("EV-1002", app.personId) != null);
        assertEquals("validated", serverCheckin("EV-1002", app.personId).get("checkinStatus").getAsString());
        waitFor(() -> new com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper(app).getAttendanceV2CheckinEventByPendingStatus().isEmpty());
    }

    @Test
    public void pendingCheckinsWaitForTheServer() throws Exception {
        FragmentHolder page = twoPending("1111");
        String up = server.url();
        String down;
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens, so requests sent there fail.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            down = "http://localhost:" + closed.getLocalPort();
        }
        // Every default property that holds the live URL now points at the closed port instead.
        serverAt(up, down);
        try {
            UploadEventsJobService upload = restart();
            // the upload ends by stopping the service; only then may the server come back
            waitFor(() -> shadowOf(upload).isStoppedBySelf());
            // Waits for the failed upload's threads to finish before the address is restored, so
            // none of them reaches the live server.
            settle();
        } finally {
            // This runs in finally so that a failed wait still restores the address for later
            // tests in this sandbox.
            serverAt(down, up);
        }
        // Both rows are still pending after the failed upload, and the page still shows EV-1001 as
        // pending.
        assertEquals(2, new com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper(app).getAttendanceV2CheckinEventByPendingStatus().size());
        assertEquals("pending", status(page, "EV-1001"));
        // A second start, with the server back, sends the same two rows; EV-1002's code 1111 is
        // now answered unvalidated.
        restart();
        waitFor(() -> "validated".equals(status(page, "EV-1001")) && "unvalidated".equals(status(page, "EV-1002")));
        assertEquals("unvalidated", serverCheckin("EV-1002", app.personId).get("checkinStatus").getAsString());
    }

    /** Points the app's server addresses elsewhere. */
    private static void serverAt(String from, String to) {
        // Rewrites every property whose value contains from, not just one key; when from equals
        // to, nothing changes.
        for (String key : app.defaults.stringPropertyNames()) {
            app.defaults.setProperty(key, app.defaults.getProperty(key).replace(from, to));
        }
    }

    @Test
    public void duplicateAnswerSettlesThePendingRow() {
        // The server already holds EV-1001 as validated, so the upload meets an existing entry;
        // the local row must still settle as validated rather than stay pending.
        serverHasCheckin("EV-1001", "validated");
        twoPendingThenRestart();
        com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper dh = new com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper(app);
        waitFor(() -> dh.getAttendanceV2CheckinEventByPendingStatus().isEmpty());
        assertEquals("validated", dh.getAttendanceV2CheckinEventByEventRef("EV-1001").getCheckinStatus());
        assertNotNull(serverCheckin("EV-1002", app.personId));
    }

    @Test
    public void reminderIsPostedAndOpensThePage() {
        // The event starts an hour ahead; eventAt returns that start with seconds and milliseconds
        // zeroed.
        long start = eventAt("EV-1001", 60);
        FragmentHolder page = openPage("student");
        refresh(page, "student");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // For a start 60 minutes ahead, the alarm is due at start minus 600,000 ms, which is 50
        // minutes from now.
        assertEquals("10 minutes before the start", start - 10 * 60_000L, alarm.getTriggerAtMs());
        // Fires the alarm by hand: the PendingIntent's saved intent is broadcast, and idling the
        // main looper lets the receiver run.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Software Engineering starts at"));
        // The notification's tap intent opens FragmentHolder, which has to load the student
        // attendance page into its WebView.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        FragmentHolder opened = Robolectric.buildActivity(FragmentHolder.class, tap).setup().get();
        waitFor(() -> fragment(opened) != null && webView(opened) != null);
        assertTrue(shadowOf(webView(opened)).getLastLoadedUrl().endsWith("/attendance/student"));
    }
}
