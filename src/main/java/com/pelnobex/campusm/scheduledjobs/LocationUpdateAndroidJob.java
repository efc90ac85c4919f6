/*
 * A scheduled background job that refreshes cached map and location data and then records when
 * each was downloaded. scheduleJob must run first, because it stores the app in a static field
 * that onRunJob reads; with no app, the job returns without doing any work. The shared
 * locDownloading flag is set for the length of the download, so an overlapping run returns early.
 * On success, the last-updated times from startupData are formatted and two last-download rows for
 * today are written, one for maps and one for locations.
 */
package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LocationUpdateAndroidJob extends Job {

    public static final String TAG = "job_update_locations";

    /**
     * Set only by scheduleJob and read by job instances that the job library creates.
     */
    static cmApp app;


    public static void scheduleJob(cmApp theApp){

        app = theApp;

        // The job may run between 500 ms and 10 s after scheduling.
        new JobRequest.Builder(TAG)
                .setExecutionWindow(500, 10_000L)
                .build()
                .schedule();
    }


    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // A skipped run returns null, not a Result value.
        if ((cmApp.locDownloading.isDownloading()) || (app == null)) return null;
        cmApp.locDownloading.setDownloading(true);

        boolean result = app.getCachedMapPositions(app.getApplicationContext());
        // The flag is cleared before the result is checked, so a failed download does not block
        // later runs.
        cmApp.locDownloading.setDownloading(false);

        if (result){
            // Locale.UK fixes the English month abbreviations: day, short month, four-digit year
            // and 24-hour time.
            final SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
            final SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.UK);


            // Both startupData values must be strings that DateHelper.getCalFromString can parse.
            String locationTimeStamp = sdfDateTime.format(DateHelper.getCalFromString(app.startupData.get("latestLocationsLastUpdated")).getTime());
            String mapTimeStamp = sdfDateTime.format(DateHelper.getCalFromString(app.startupData.get("latestMapsLastUpdated")).getTime());


            //update maps record
            String todaysDate = sdfDate.format(Calendar.getInstance().getTime());
            app.dh.insertLastDownload(app.profileId,mapTimeStamp, todaysDate, DataHelper.getDatabaseString(app.getString(R.string.lp_map)));//map

            //update location record
            app.dh.insertLastDownload(app.profileId,locationTimeStamp, todaysDate,DataHelper.getDatabaseString(app.getString(R.string.lp_location)));//location

            return Result.SUCCESS;
        } else {

           return Result.FAILURE;
        }

    }
}
