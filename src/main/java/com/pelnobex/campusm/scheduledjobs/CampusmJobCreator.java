package com.pelnobex.campusm.scheduledjobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

/**
 * Makes the scheduled download jobs by their tags. Register it at app start:
 * JobManager.create(app).addJobCreator(new CampusmJobCreator()).
 */
public class CampusmJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        switch (tag) {
            case LocationUpdateAndroidJob.TAG:
                return new LocationUpdateAndroidJob();
            case PocketGuideUpdateAndroidJob.TAG:
                return new PocketGuideUpdateAndroidJob();
            default:
                return null;
        }
    }
}
