package com.pelnobex.campusm.activity.login;

import com.pelnobex.campusm.cmApp;

/** Guest user on a guest profile: sets it up with the details the app already holds. */
class ProfileSetupRunnable implements Runnable {
    private final HomeViewProfileAvailableProfile activity;
    private final cmApp app;

    ProfileSetupRunnable(HomeViewProfileAvailableProfile activity, cmApp app) {
        this.activity = activity;
        this.app = app;
    }

    @Override
    public void run() {
        HomeViewProfileAvailableProfile.runStartup(activity, app.firstName, app.surname, app.email, app.password, false);
    }
}
