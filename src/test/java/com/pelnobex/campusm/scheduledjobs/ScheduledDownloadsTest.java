/*
 * Schedules the location and pocket guide update jobs through the android-job library, then runs
 * each job through PlatformJobService as the system would. After that it checks the recorded
 * download dates and the stored pocket guide. lastDownloads reads attendance_last_download for the
 * current profile. The two jobs must leave three rows, one each for map, location and pocket
 * guide, each holding the server's last update time and today's date.
 */
package com.pelnobex.campusm.scheduledjobs;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v21.PlatformJobService;
import com.pelnobex.campusm.CouncilProfile;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScheduledDownloadsTest {

    /**
     * Maps each download type to "lastUpdated / downloadDate" for the current profileId. A
     * repeated type keeps the last row read.
     */
    private static HashMap<String, String> lastDownloads(cmApp app) {
        HashMap<String, String> rows = new HashMap<>();
        try (Cursor c = app.dh.getReadableDatabase().rawQuery(
                "SELECT type, lastUpdated, downloadDate FROM attendance_last_download WHERE profileId = ?", new String[]{app.profileId})) {
            while (c.moveToNext()) rows.put(c.getString(0), c.getString(1) + " / " + c.getString(2));
        }
        return rows;
    }

    @Test
    public void locationAndPocketGuideJobsDownloadAndRecordTheirDates() throws Exception {
        cmApp app = CouncilProfile.setUp();
        LocationUpdateAndroidJob.scheduleJob(app);
        PocketGuideUpdateAndroidJob.scheduleJob(app);
        // The library keeps the first context of the process (in a test run: the first test's app).
        Context jobContext = ReflectionHelpers.callInstanceMethod(JobManager.instance(), "getContext");
        // Pending jobs are registered with the library's context, so the JobScheduler must come
        // from that context rather than from app.
        JobScheduler system = jobContext.getSystemService(JobScheduler.class);
        PlatformJobService platform = Robolectric.buildService(PlatformJobService.class).create().get();
        for (String tag : new String[]{LocationUpdateAndroidJob.TAG, PocketGuideUpdateAndroidJob.TAG}) {
            // Takes the first request for the tag. If the job was not scheduled, next() throws
            // NoSuchElementException.
            JobRequest request = JobManager.instance().getAllJobRequestsForTag(tag).iterator().next();
            JobInfo job = system.getPendingJob(request.getJobId());
            assertTrue(job.getMinLatencyMillis() >= 500); // the execution window
            // the system runs the job once its window opens
            platform.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), Bundle.EMPTY, null, 0,
                    false, false, false, null, null, null));
        }
        // Polls until all three download types have a row.
        CouncilProfile.until(() -> lastDownloads(app).size() == 3);
        // Formats today as dd MMM yyyy in the UK locale, matching the stored downloadDate.
        String today = new SimpleDateFormat("dd MMM yyyy", Locale.UK).format(new Date());
        HashMap<String, String> rows = lastDownloads(app);
        // Types are stored as DataHelper.getDatabaseString of the localised label, so the keys are
        // built the same way.
        assertEquals("01 Dec 2026 08:30 / " + today, rows.get(DataHelper.getDatabaseString(app.getString(R.string.lp_map))));
        assertEquals("02 Dec 2026 09:15 / " + today, rows.get(DataHelper.getDatabaseString(app.getString(R.string.lp_location))));
        assertEquals("03 Dec 2026 10:00 / " + today, rows.get(DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide))));
        try (Cursor guide = app.dh.getReadableDatabase().rawQuery("SELECT title FROM attendance_pocket_guide WHERE profileId = ?",
                new String[]{app.profileId})) {
            // The served pocket guide holds two entries, and both must be stored for this profile.
            assertEquals(2, guide.getCount());
        }
    }
}
