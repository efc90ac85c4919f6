/*
 * Lists the profiles of one profile group, chosen by index into cmApp.profileGroups, and sets up
 * the app when one is tapped. For AUTHGROUP and CMAUTH groups the list is filtered by the user's
 * app roles. A tap sets the app's profile id and, by group type, either runs setupAndLaunch on a
 * background thread or hands over to LoginUserInput. On success setupAndLaunch posts
 * preSeedRunnable, which runs doPreSeed on another thread; that thread then posts launchRunnable
 * to open FragmentHolder, and any failure posts cleanupRunnable. The runnables share
 * progressDialog and reach the UI thread through runOnUiThread.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.control.TextView;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.OAuthHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AvailableProfile extends AppCompatActivity implements View.OnClickListener {
    /**
     * Token taken from the intent extras; when set, onClick stores it with setCMAUTHToken for
     * AUTHGROUP and CMAUTH groups.
     */
    private String cmAuthToken = null;
    /**
     * Resets the person and profile ids after a failed setup or startup, takes down the splash a
     * failed startup leaves showing, and closes any progress dialog.
     */
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) AvailableProfile.this.getApplication();
            app.personId = null;
            app.profileId = null;
            AvailableProfile.this.findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
            AvailableProfile.this.getSupportActionBar().show();
            if (AvailableProfile.this.progressDialog != null) {
                try {
                    AvailableProfile.this.progressDialog.dismiss();
                    AvailableProfile.this.progressDialog = null;
                } catch (Exception e) {
                }
            }
        }
    };
    private String email = "";
    private String firstName = "";
    private LayoutInflater inflater;
    /**
     * Posted at the end of doPreSeed; dismisses the progress dialog and opens FragmentHolder.
     */
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            cmApp app = (cmApp) AvailableProfile.this.getApplication();
            if (AvailableProfile.this.progressDialog != null) {
                try {
                    AvailableProfile.this.progressDialog.dismiss();
                    AvailableProfile.this.progressDialog = null;
                } catch (Exception e) {
                }
            }
            // Stores this activity in screensToFinish before FragmentHolder starts, so other screens can look
            // it up later.
            app.screensToFinish.put("AVAILABLEPROFILE", AvailableProfile.this);
            Intent startupIntent = new Intent(AvailableProfile.this, FragmentHolder.class);
            AvailableProfile.this.startActivity(startupIntent);
            app.clearHistoryList();
        }
    };
    private String lastName = "";
    /**
     * When true, onCreate lists every profile in the group without role filtering, even for
     * AUTHGROUP and CMAUTH groups.
     */
    private Boolean nullMatchingRoles = false;
    private String password = "";
    private String personId = null;
    /**
     * Shared by onClick, setupInBackground and the runnables. Each runnable that closes it also
     * sets it to null, and the empty catch keeps a failed dismiss from stopping the rest of that
     * runnable.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Read from the extras and handed to doSetup on the non-anonymous path.
     */
    private Boolean rolesLoadFailed = false;
    private HashMap<String, Object> selectedGroup;
    /**
     * Hides the action bar and shows the splash container; cleanupRunnable reverses both.
     */
    private Runnable showSplashRunnable = new Runnable() {
        @Override
        public void run() {
            AvailableProfile.this.getSupportActionBar().hide();
            ((RelativeLayout) AvailableProfile.this.findViewById(R.id.rlSplashContainer)).setVisibility(View.VISIBLE);
        }
    };
    /**
     * Replaces the indeterminate dialog opened by onClick or setupInBackground with a
     * non-cancellable horizontal one. It then runs doPreSeed off the UI thread so the bar can
     * update while images load.
     */
    private Runnable preSeedRunnable = new Runnable() {
        @Override
        public void run() {
            if (AvailableProfile.this.progressDialog != null) {
                try {
                    AvailableProfile.this.progressDialog.dismiss();
                    AvailableProfile.this.progressDialog = null;
                } catch (Exception e) {
                }
            }
            AvailableProfile.this.progressDialog = new ProgressDialog(AvailableProfile.this);
            // A horizontal bar lets doPreSeedImages report its progress.
            AvailableProfile.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            AvailableProfile.this.progressDialog.setTitle(DataHelper.getDatabaseString(AvailableProfile.this.getString(R.string.lp_pleaseWait)));
            AvailableProfile.this.progressDialog.setMessage(DataHelper.getDatabaseString(AvailableProfile.this.getString(R.string.lp_configuring_app)));
            AvailableProfile.this.progressDialog.setCancelable(false);
            AvailableProfile.this.progressDialog.setProgress(0);
            AvailableProfile.this.progressDialog.show();
            new Thread(null, new Runnable() {
                @Override
                public void run() {
                    AvailableProfile.this.doPreSeed();
                }
            }, "preSeedImages").start();
        }
    };

    /**
     * Runs on a background thread. anonymousRegistration chooses doSetupAnonUser, or doSetup with
     * the credentials from the intent extras. After a successful setup it clears the
     * not-authorising flag and commits any pending OAuthHelper login data. It then starts
     * TutorialPage, shows the splash, records the profile as recent, and finally runs doStartup.
     */
    static void setupAndLaunch(AvailableProfile availableProfile, boolean anonymousRegistration) {
        cmApp app = (cmApp) availableProfile.getApplication();
        if (anonymousRegistration ? app.doSetupAnonUser(availableProfile) : app.doSetup(availableProfile, availableProfile.firstName, availableProfile.lastName, availableProfile.email, availableProfile.password, true, availableProfile.rolesLoadFailed)) {
            FragmentHolder.setNotAuthorisingOnStartUp(false);
            OAuthHelper oaHelper = app.oaHelper;
            if (oaHelper != null) {
                oaHelper.commitLoginData(availableProfile);
                // Dropped after the commit, so a later setup does not commit the same login data
                // again.
                app.oaHelper = null;
            }
            availableProfile.startActivity(new Intent(availableProfile, TutorialPage.class));
            availableProfile.runOnUiThread(availableProfile.showSplashRunnable);
            // Recorded before startup, so the profile is stored as recent even if doStartup then
            // fails.
            RecentProfile recentProfile = new RecentProfile();
            recentProfile.setProfileId(app.profileId);
            recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
            app.getRecentManager().insertRecentProfile(recentProfile);
            if (app.doStartup(availableProfile, true, true)) {
                availableProfile.runOnUiThread(availableProfile.preSeedRunnable);
            } else {
                availableProfile.runOnUiThread(availableProfile.cleanupRunnable);
            }
            // Returns here, so the cleanupRunnable call below runs only when setup itself failed.
            return;
        }
        availableProfile.runOnUiThread(availableProfile.cleanupRunnable);
    }

    /**
     * Used for ANON, COUNCIL, ANONREG and ADDRESS groups and always sets up anonymously. The
     * indeterminate dialog stays up until preSeedRunnable or cleanupRunnable closes it.
     */
    private void setupInBackground() {
        this.progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
        new Thread(null, new Runnable() {
            @Override
            public void run() {
                AvailableProfile.setupAndLaunch(AvailableProfile.this, true);
            }
        }, "setupStartupBackground").start();
    }

    /**
     * Runs on the preSeedImages thread. doPreSeedImages updates the progress dialog it is given,
     * and launchRunnable is posted only once the wait below ends.
     */
    public void doPreSeed() {
        ((cmApp) getApplication()).doPreSeedImages(this, this.progressDialog);
        // Wait until the tutorial page has been shown before launching
        if (!cmApp.hasShowTutorialPage) {
            // TutorialPage.release() sets the flag and notifies the boxed instance the field held;
            // the flag is checked again under that instance's lock, so a release just before the
            // wait is not missed.
            Boolean shown = cmApp.hasShowTutorialPage;
            synchronized (shown) {
                try {
                    while (!cmApp.hasShowTutorialPage) shown.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early, and the launch still goes ahead.
                    e.printStackTrace();
                }
            }
        }
        runOnUiThread(this.launchRunnable);
    }

    /**
     * Removes the entry that launchRunnable or onClick put into screensToFinish, so leaving this
     * screen does not keep it registered.
     */
    @Override
    public void onBackPressed() {
        ((cmApp) getApplication()).screensToFinish.remove("AVAILABLEPROFILE");
        super.onBackPressed();
    }

    /**
     * Each list row's tag is its profile map, so the tapped view yields the profile id; the group
     * type then picks the path. Types AUTHGROUP, CMAUTH and OAUTH match ignoring case, while ANON,
     * COUNCIL, ANONREG and ADDRESS must match exactly.
     */
    @Override
    public void onClick(View v) {
        cmApp app = (cmApp) getApplication();
        app.profileId = (String) ((HashMap) v.getTag()).get("profileId");
        // Startup data and language pack are loaded before the type check, so every path below
        // works with the tapped profile's data.
        app.startupData = app.dh.getStartupData(app.profileId);
        app.switchLanguagePack();
        if (((String) this.selectedGroup.get("type")).equalsIgnoreCase("AUTHGROUP")
                || ((String) this.selectedGroup.get("type")).equalsIgnoreCase("CMAUTH")) {
            app.hasUsedLDAPProfile = true;
            this.progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
            // Token and personId are applied only when the extras supplied them; otherwise the
            // values already in cmApp are kept.
            if (this.cmAuthToken != null) {
                app.setCMAUTHToken(app.getAuthInfoFromProfileGroup(this.selectedGroup).get("ldapServiceAccess"), this.cmAuthToken);
            }
            if (this.personId != null) {
                app.personId = this.personId;
            }
            new Thread(null, new Runnable() {
                @Override
                public void run() {
                    AvailableProfile.setupAndLaunch(AvailableProfile.this, false);
                }
            }, "setupStartupBackground").start();
        } else if (((String) this.selectedGroup.get("type")).equalsIgnoreCase("OAUTH")) {
            app.hasUsedOAuthProfile = true;
            this.progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)), DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);
            // Unlike the AUTHGROUP path, personId is copied even when null, which clears any
            // earlier value.
            app.personId = this.personId;
            new Thread(null, new Runnable() {
                @Override
                public void run() {
                    AvailableProfile.setupAndLaunch(AvailableProfile.this, false);
                }
            }, "setupStartupBackground").start();
        } else if (this.selectedGroup.get("type") != null && (this.selectedGroup.get("type").equals("ANON") || this.selectedGroup.get("type").equals("COUNCIL") || this.selectedGroup.get("type").equals("ANONREG"))) {
            app.startupData = app.dh.getStartupData(app.profileId);
            app.switchLanguagePack();
            setupInBackground();
        } else if (this.selectedGroup.get("type").equals("ADDRESS")) {
            setupInBackground();
        } else {
            // Any other type goes to LoginUserInput with this group's index. This screen is
            // registered in screensToFinish first, as launchRunnable also does.
            app.screensToFinish.put("AVAILABLEPROFILE", this);
            Intent startupIntent = new Intent(this, LoginUserInput.class);
            startupIntent.putExtra("profileGroupIndex", app.profileGroups.indexOf(this.selectedGroup));
            startActivity(startupIntent);
        }
    }

    /**
     * Requires a profileGroupIndex extra. The other user extras are read only when an email extra
     * is present; otherwise the fields keep their defaults of empty strings, nulls and false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_profiles);
        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cmApp app = (cmApp) getApplication();
        TextView availableprofile_label = findViewById(R.id.availableprofile_label);
        LinearLayout availableprofile_list = findViewById(R.id.availableprofile_list);
        availableprofile_label.setText(DataHelper.getDatabaseString(getString(R.string.lp_available_profiles)));
        int profileGroupIndex = getIntent().getExtras().getInt("profileGroupIndex");
        if (getIntent().getExtras().containsKey("email")) {
            this.email = getIntent().getExtras().getString("email");
            this.firstName = getIntent().getExtras().getString("firstname");
            this.lastName = getIntent().getExtras().getString("lastname");
            this.password = getIntent().getExtras().getString("password");
            this.personId = getIntent().getExtras().getString("personId");
            this.rolesLoadFailed = getIntent().getExtras().getBoolean("rolesLoadFailed");
            this.cmAuthToken = getIntent().getExtras().getString("cmAuthToken");
            this.nullMatchingRoles = getIntent().getExtras().getBoolean("nullMatchingRoles", false);
        }
        this.selectedGroup = (HashMap) app.profileGroups.get(profileGroupIndex);
        ArrayList<HashMap<String, Object>> profiles = (ArrayList) this.selectedGroup.get("profiles");
        ArrayList<HashMap<String, Object>> filteredProfiles = new ArrayList();
        int i;
        HashMap<String, Object> profile;
        // Role filtering applies only to AUTHGROUP and CMAUTH groups when nullMatchingRoles is
        // false. In every other case the group's list is copied unchanged, whichever branch below
        // runs.
        if (this.nullMatchingRoles || !(((String) this.selectedGroup.get("type")).equalsIgnoreCase("AUTHGROUP") || ((String) this.selectedGroup.get("type")).equalsIgnoreCase("CMAUTH"))) {
            if (((String) this.selectedGroup.get("type")).equalsIgnoreCase("OAUTH")) {
                filteredProfiles = new ArrayList(profiles);
            } else if (((String) this.selectedGroup.get("type")).equalsIgnoreCase("ADDRESS")) {
                filteredProfiles = new ArrayList(profiles);
            } else {
                filteredProfiles = new ArrayList(profiles);
            }
        } else {
            // A profile is kept if it has no matchingRoles, or if any of its roles equals an entry
            // of app.userAppRoles. matchingRoles may be a list of role names or a single map whose
            // roleName is used; any other type counts as no roles, so the profile is kept.
            // Example: with userAppRoles [student], roles [staff, student] keep the profile and
            // [staff] alone drops it.
            for (i = 0; i < profiles.size(); i++) {
                profile = (HashMap) profiles.get(i);
                ArrayList matchingRoles = new ArrayList();
                if (profile.containsKey("matchingRoles")) {
                    if (profile.get("matchingRoles") instanceof ArrayList) {
                        matchingRoles = (ArrayList) profile.get("matchingRoles");
                    } else {
                        matchingRoles = new ArrayList();
                        if (profile.get("matchingRoles") instanceof HashMap) {
                            matchingRoles.add(((HashMap) profile.get("matchingRoles")).get("roleName"));
                        }
                    }
                }
                boolean gotit = false;
                if (matchingRoles.size() > 0) {
                    for (int j = 0; j < app.userAppRoles.size(); j++) {
                        Iterator it = matchingRoles.iterator();
                        while (it.hasNext()) {
                            if (((String) app.userAppRoles.get(j)).equals((String) it.next())) {
                                gotit = true;
                                // This break leaves only the inner loop; the gotit check below
                                // leaves the outer one.
                                break;
                            }
                        }
                        if (gotit) {
                            break;
                        }
                    }
                    if (gotit) {
                        filteredProfiles.add(profile);
                    }
                } else {
                    filteredProfiles.add(profile);
                }
            }
        }
        // Rows follow the group's profile order. Each row carries the whole profile map as its
        // tag, which onClick reads back for the profile id.
        for (i = 0; i < filteredProfiles.size(); i++) {
            profile = (HashMap) filteredProfiles.get(i);
            LinearLayout profileLayout = (LinearLayout) this.inflater.inflate(R.layout.listitem_profile, null);
            ((TextView) profileLayout.findViewById(R.id.tvTitle)).setText((CharSequence) profile.get("description"));
            profileLayout.setTag(profile);
            profileLayout.setOnClickListener(this);
            availableprofile_list.addView(profileLayout);
        }
    }
}
