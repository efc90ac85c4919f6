/*
 * Runs doSetup off the main thread with the first name, surname and email from the OAuth
 * attributes and the app's current password. It then picks the next step on the main thread. The
 * previous profile, person and password are captured at construction, so a failed setup can
 * restore them.
 */
package com.pelnobex.campusm.util;

import android.os.AsyncTask;

import com.pelnobex.campusm.cmApp;

/**
 * Sets up the single profile an OAuth login allows (doSetup with the OAuth attributes); on success
 * goes on to SwitchProfileHelper.startConfiguration, on failure rolls back to the previous
 * profile, person and password.
 */
class ProfileStartupTask extends AsyncTask<Void, Void, Boolean> {
    private final AuthResultRunnable result;
    private final String existingProfile;
    private final String existingPerson;
    private final String existingPassword;

    ProfileStartupTask(AuthResultRunnable result, String existingProfile, String existingPerson, String existingPassword) {
        this.result = result;
        this.existingProfile = existingProfile;
        this.existingPerson = existingPerson;
        this.existingPassword = existingPassword;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        cmApp app = result.authTask.app;
        try {
            return app.doSetup(result.authTask.helper.activity,
                    (String) result.attributes.get("firstName"),
                    (String) result.attributes.get("surname"),
                    (String) result.attributes.get("emailAddress"),
                    app.password, true, false);
        } catch (Exception e) {
            // Any exception counts as a failed setup and leads to the rollback path.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        SwitchProfileHelper helper = result.authTask.helper;
        // Boolean.TRUE.equals also treats a null result as failure.
        if (Boolean.TRUE.equals(ok)) {
            SwitchProfileHelper.startConfiguration(helper, result.authTask.app);
        } else {
            SwitchProfileHelper.finishProfileSwitch(helper, result.authTask.app, existingProfile, existingPerson, existingPassword);
        }
    }
}
