/*
 * Handles the result of an authentication attempt for the helper held by the given
 * AuthBackgroundTask, choosing a path by how many profiles the result map lists. Null attributes
 * only close the progress dialog. No profiles shows the failure message from the messages map.
 * Exactly one profile switches the shared cmApp state to that profile, then either runs
 * ProfileStartupTask or, when offline, rolls the switch back through
 * SwitchProfileHelper.finishProfileSwitch. Several profiles open AvailableProfile with the user's
 * details, so the user can pick one.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;
import android.content.Intent;

import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.recent.RecentProfile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the task whose helper and app it acts on, plus three maps from the auth result; the fields
 * are read only in run.
 */
class AuthResultRunnable implements Runnable {

    final HashMap attributes;
    final HashMap result;
    final HashMap messages;
    final AuthBackgroundTask authTask;

    AuthResultRunnable(final AuthBackgroundTask authTask,
                       final HashMap attributes,
                       final HashMap result,
                       final HashMap messages)
    {
        this.authTask = authTask;
        this.attributes = attributes;
        this.result = result;
        this.messages = messages;
    }

    @Override
    public void run() {
        // Null attributes means no user details came back, so the dialog is closed and no app
        // state is touched.
        if (attributes == null) {
            if (this.authTask.helper.progressDialog != null) {
                try {
                    authTask.helper.progressDialog.dismiss();
                    authTask.helper.progressDialog = null;
                } catch (Exception e) {
                }
            }

            return;
        }

        // Expects result to hold a "profiles" list; if that key is missing, the ArrayList copy
        // below throws NullPointerException.
        ArrayList<HashMap> profiles = (ArrayList<HashMap>) result.get("profiles");

        ArrayList<HashMap> profileList = new ArrayList<>(
                profiles);

        // With no profile to log into, the text stored under "authFailureMessage" is shown with a
        // single OK button that only closes the dialog.
        if (profileList.size() < 1) {
            if (this.authTask.helper.progressDialog != null) {
                try {
                    this.authTask.helper.progressDialog.dismiss();

                    this.authTask.helper.progressDialog = null;

                } catch (Exception e) {
                }
            }

            new AlertDialog.Builder(this.authTask.helper.context)
                    .setMessage((CharSequence) messages.get("authFailureMessage"))
                    .setPositiveButton(
                            DataHelper.getDatabaseString(this.authTask.helper.context
                                    .getString(R.string.lp_OK)), null)
                    .show();
        } else if (profileList.size() == 1) {
            // There is only one Profile to login to!!

            cmApp app = this.authTask.app;

            // The current identity is captured before anything is overwritten, so that
            // ProfileStartupTask or finishProfileSwitch can put it back if the switch cannot
            // complete.
            String tmpExistingProfile = app.profileId;
            String tmpExistingPerson = app.personId;
            String tmpExistingPassword = app.password;

            HashMap profileData = profileList.get(0);
            app.profileId = (String) profileData.get("profileId");
            RecentProfile rProf = new RecentProfile();
            rProf.setProfileId(app.profileId);
            String desc = app.getProfileDescriptionByProfileID(app.profileId);
            rProf.setDesc(desc);
            // The new profile is recorded as recent before startup; on the offline path,
            // finishProfileSwitch deletes this entry again.
            app.getRecentManager().insertRecentProfile(rProf);
            app.hasUsedOAuthProfile = true;
            app.switchLanguagePack();

            // Drops the feeds cached for the previous profile and resets their last-update value
            // to 0.
            app.availableFeeds = null;
            app.availableFeedsLUD = 0;

            // The person id and password come from the attributes map, not from the profile entry.
            app.personId = (String) attributes.get("personId");
            app.password = (String) attributes.get("password");
            app.startupData = app.dh.getStartupData(app.profileId);
            SwitchProfileHelper.recordProfileChangeHit(this.authTask.helper);

            // Startup runs only when the network is connected; offline, the switch is rolled back
            // at once.
            if (NetworkHelper.isNetworkConnected(this.authTask.helper.activity)) {
                new ProfileStartupTask(this, tmpExistingProfile, tmpExistingPerson, tmpExistingPassword).execute();
            } else {
                SwitchProfileHelper.finishProfileSwitch(this.authTask.helper, app, tmpExistingProfile, tmpExistingPerson, tmpExistingPassword);
            }

        } else {
            // Navigate to the Profile Selection Screen
            if (this.authTask.helper.progressDialog != null) {
                try {
                    this.authTask.helper.progressDialog
                            .dismiss();

                    this.authTask.helper.progressDialog = null;

                } catch (Exception e) {
                }
            }

            // With several profiles the user chooses on AvailableProfile, which receives the group
            // index and the person's details as string extras.
            Intent intent = new Intent(
                    this.authTask.helper.activity,
                    AvailableProfile.class);
            intent.putExtra("profileGroupIndex", this.authTask.helper.groupIndex);
            intent.putExtra("email",
                    (String) attributes.get("emailAddress"));

            intent.putExtra("firstname",
                    (String) attributes.get("firstName"));
            intent.putExtra("lastname",
                    (String) attributes.get("surname"));
            intent.putExtra("password",
                    (String) attributes.get("password"));
            intent.putExtra("personId",
                    (String) attributes.get("personId"));

            // Stores the helper's OAuthHelper on the app before the chooser screen starts.
            this.authTask.app.oaHelper = this.authTask.helper.oAuthHelper;
            this.authTask.helper.context.startActivity(intent);
        }
    }

}
