/*
 * Checks that a check-in broadcast for a timetabled event is sent to the test server, confirmed by
 * a notification, and recorded locally as uploaded. The test adds an event for today to the
 * server's timetable and downloads the current week, so the app knows the event before
 * BeaconReceiver gets ACTION_CHECKIN. The finally block removes the event from the shared server
 * data even when an assertion fails.
 */
package com.pelnobex.campusm.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.attendanceV2.jobServices.TimetableDownload;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.timetable.main.TTMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest {

    /**
     * True when any checkin has eventRef EV-BEACON and the given personId. An entry lacking either
     * field throws a NullPointerException.
     */
    private static boolean checkedIn(JsonArray checkins, String personId) {
        for (JsonElement c : checkins) {
            JsonObject o = c.getAsJsonObject();
            if ("EV-BEACON".equals(o.get("eventRef").getAsString()) && personId.equals(o.get("personId").getAsString())) return true;
        }
        return false;
    }

    @Test
    public void checkInActionIsSentStoredAndConfirmed() throws Exception {
        cmApp app = CouncilProfile.setUp();
        JsonObject attendance = TestServer.start().data().getAsJsonObject("attendance");
        JsonObject event = new JsonObject(); // a two-day class starting today, so its check-in window is open
        event.addProperty("eventRef", "EV-BEACON");
        event.addProperty("calendarName", "STUDENT_TT");
        event.addProperty("desc1", "Council data lab");
        // Calendar numbers days Sunday=1 to Saturday=7; this formula renumbers them Monday=1 to
        // Sunday=7. For example, Wednesday is 4 and gives (4+5)%7+1 = 3.
        event.addProperty("dayOfWeek", (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1);
        event.addProperty("startTime", "00:00");
        // 2880 minutes is 48 hours, starting at midnight today.
        event.addProperty("minutes", 2880);
        event.addProperty("locAdd1", "Borough Road B-104");
        event.addProperty("locCode", "B104");
        attendance.getAsJsonArray("timetable").add(event);
        try {
            kotlin.Pair<Calendar, Calendar> week = TTMain.getRangeForWeekView(Calendar.getInstance());
            // Downloads the week containing today, so the new event is stored. The assertion below
            // confirms it can be found by eventRef.
            TimetableDownload.download(app, week.getFirst(), week.getSecond());
            assertNotNull(app.dh.getCalendarItemFromEventRef("EV-BEACON"));

            // setPackage makes the broadcast explicit to this app.
            app.sendBroadcast(new Intent(BeaconReceiver.ACTION_CHECKIN).setPackage(app.getPackageName())
                    .putExtra(BeaconReceiver.EXTRA_EVENT_REF, "EV-BEACON"));
            JsonArray checkins = attendance.getAsJsonArray("checkins");
            CouncilProfile.until(() -> checkedIn(checkins, app.personId));
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            // Polls until notification 9920 is posted, then checks that its text confirms the
            // registration.
            CouncilProfile.until(() -> shadowOf(nm).getNotification(9920) != null);
            Notification done = shadowOf(nm).getNotification(9920);
            assertTrue(String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Your attendance has been registered for"));
            try (Cursor row = app.dh.getReadableDatabase().rawQuery(
                    "SELECT uploaded, wasQueued, personId FROM attendance_queue_item WHERE eventRef = ?", new String[]{"EV-BEACON"})) {
                assertTrue(row.moveToFirst());
                // uploaded = 1 and wasQueued = 0: the check-in was sent straight away rather than
                // held in the queue, and it belongs to the current personId.
                assertEquals(1, row.getInt(0));
                assertEquals(0, row.getInt(1));
                assertEquals(app.personId, row.getString(2));
            }
        } finally {
            attendance.getAsJsonArray("timetable").remove(event);
        }
    }
}
