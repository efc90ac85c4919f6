package com.pelnobex.campusm.activity.profile;

/** Starts the single guest profile picked on SelectProfileGroup, off the UI thread. */
class StartupBackgroundTask implements Runnable {
    private final SelectProfileGroup activity;

    StartupBackgroundTask(SelectProfileGroup activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SelectProfileGroup.startupProfile(activity);
    }
}
