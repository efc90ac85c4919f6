/*
 * A scheduled job that refreshes the cached pocket guide and then records its download time. It
 * follows the same pattern as the location job. The static app must be set by scheduleJob first.
 * The shared pgDownloading flag blocks overlapping runs. On success, a single last-download row is
 * written with the formatted latestPocketGuideLastUpdated time and today's date.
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

public class PocketGuideUpdateAndroidJob extends Job {

    public static final String TAG = "job_update_pocketguide";

    static cmApp app;


    public static void scheduleJob(cmApp theApp){

        app = theApp;

        new JobRequest.Builder(TAG)
                .setExecutionWindow(500, 10_000L)
                .build()
                .schedule();
    }


    @Override
    @NonNull
    protected Result onRunJob(Params params) {
        // Returns null, with no work done, while another download is in progress or before
        // scheduleJob has run.
        if ((cmApp.pgDownloading.isDownloading()) || (app == null)) return null;
        cmApp.pgDownloading.setDownloading(true);
        boolean result = app.getCachedPocketGuide();
        // The flag is reset whatever the outcome, so a failure does not leave the guide
        // permanently marked as downloading.
        cmApp.pgDownloading.setDownloading(false);

        if (result){
            final SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.UK);
            final SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.UK);

            String pgTimeStamp = sdfDateTime.format(DateHelper.getCalFromString(app.startupData.get("latestPocketGuideLastUpdated")).getTime());

            String todaysDate = sdfDate.format(Calendar.getInstance().getTime());
            app.dh.insertLastDownload(app.profileId,pgTimeStamp, todaysDate, DataHelper.getDatabaseString(app.getString(R.string.lp_pocketGuide)));//pocket guide

            return Result.SUCCESS;
        } else {

           return Result.FAILURE;
        }

    }
}
