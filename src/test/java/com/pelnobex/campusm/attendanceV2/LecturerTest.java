package com.pelnobex.campusm.attendanceV2;

import static com.pelnobex.campusm.attendanceV2.AttendanceTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.jobServices.DownloadStudentListJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The lecturer's page: the student list, marking a student and an ad-hoc event. */
@RunWith(RobolectricTestRunner.class)
public class LecturerTest {
    FragmentHolder page;

    @Before
    public void setUp() throws Exception {
        signIn("P-STAFF", "a.byron@example.ac.uk");
        eventNow("EV-2001");
        page = openPage("lecturer");
        refresh(page, "lecturer");
    }

    @After
    public void tearDown() {
        settle();
    }

    /**
     * Reads the lecture's students from the state last pushed to the page; it is null until a
     * fetch has filled it.
     */
    private JSONArray students() {
        JSONObject event = event(page, "EV-2001");
        return event == null ? null : event.optJSONArray("students");
    }

    /** The page's entry for a student of the lecture. */
    private JSONObject student(String email) throws Exception {
        // students() is read again on every call, so a state pushed during the loop is picked up;
        // when no email matches, the method returns null.
        for (int i = 0; students() != null && i < students().length(); i++) {
            if (email.equals(students().getJSONObject(i).getString("email"))) return students().getJSONObject(i);
        }
        return null;
    }

    private void fetchStudents() throws Exception {
        send(page, "campusm://attendance/lecturer/fetch-students?eventRef=EV-2001");
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Robolectric's scheduler only records the job, so the test looks it up by id 101 and runs
        // it itself.
        JobInfo job = scheduler.getPendingJob(101);
        assertEquals(DownloadStudentListJobService.class.getName(), job.getService().getClassName());
        runJob(Robolectric.setupService(DownloadStudentListJobService.class), job.getExtras());
        // Waits for exactly two students and for studentsFetching to clear, so a half-loaded list
        // is never read.
        waitFor(() -> students() != null && students().length() == 2 && !event(page, "EV-2001").optBoolean("studentsFetching"));
    }

    @Test
    public void fetchesTheLecturesStudents() throws Exception {
        fetchStudents();
        assertEquals("Shah", student("p.shah@example.ac.uk").getString("lastName"));
    }

    @Test
    public void marksAStudent() throws Exception {
        fetchStudents();
        send(page, "campusm://attendance/lecturer/checkin?eventRef=EV-2001&email=s.taylor@example.ac.uk");
        // The URL gives only an email, yet the server entry is looked up under person id 3001.
        waitFor(() -> serverCheckin("EV-2001", "3001") != null);
        assertEquals("1", serverCheckin("EV-2001", "3001").get("checkInType").getAsString());
        // A new refresh is needed before the student's entry shows the validated status.
        refresh(page, "lecturer");
        assertEquals("validated", student("s.taylor@example.ac.uk").getJSONObject("checkinStatus").getString("status"));
    }

    @Test
    public void adHocEvent() {
        // The event started five minutes ago and ends an hour later, both in milliseconds; the
        // next test shows what happens when both are left out.
        long start = System.currentTimeMillis() - 300_000L;
        send(page, "campusm://attendance/lecturer/checkin?eventRef=AH-77&aheEventName=Extra%20lab&personId=3002"
                + "&email=p.shah@example.ac.uk&start=" + start + "&end=" + (start + 3_600_000L) + "&desc1=Extra%20lab&locCode=K201");
        waitFor(() -> serverCheckin("AH-77", "3002") != null);
        assertEquals("validated", serverCheckin("AH-77", "3002").get("checkinStatus").getAsString());
    }

    @Test
    public void adHocEventWithoutTimesLeavesTheAppRunning() throws Exception {
        // A one-element array, so the handler lambda can record the throwable.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // The check-in runs on its own thread, so a crash there goes to the default handler rather
        // than to the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // A snapshot of the threads already running, so that only threads started by the send
            // are joined.
            java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
            send(page, "campusm://attendance/lecturer/checkin?eventRef=AH-78&aheEventName=Extra%20lab&personId=3002"
                    + "&email=p.shah@example.ac.uk&desc1=Extra%20lab&locCode=K201");
            // the check-in's own thread
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Joins each new thread that has a default Thread-N name, waiting up to ten
                // seconds for each.
                if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10_000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
        // Without a start and an end, no check-in reaches the server.
        assertNull(serverCheckin("AH-78", "3002"));
    }
}
