/*
 * Switches the app between profiles. switchProfile can first ask for confirmation; activateProfile
 * then either jumps straight to FragmentHolder when the group has logged in, or passes the group
 * to sortProfileFromProfileGroup. That method decides by group type and startup state whether to
 * switch directly, open a credentials or profile-choice screen, or start an OAuth login.
 * switchToProfile updates the shared cmApp state and either opens home or runs setupProfile on a
 * background thread. On success, setupProfile chains hideActionBarRunnable, preSeedRunnable,
 * doPreSeed and openHomeRunnable; on failure it restores previousProfileId. The progressDialog
 * field is reused by these steps, by the static helpers and by AuthResultRunnable.
 */
package com.pelnobex.campusm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.login.HomeViewCMAUTHSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewProfileAvailableProfile;
import com.pelnobex.campusm.activity.login.HomeViewSSOSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.HomeViewSetupUniversityCredentials;
import com.pelnobex.campusm.activity.login.LoginFromAnonUser;
import com.pelnobex.campusm.activity.profile.GetLocalInformation;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.Profile;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileGroupKt;
import com.pelnobex.campusm.object.ProfileGroupType;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.ErrorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the OAuth login listener, so a finished OAuth login started in
 * sortProfileFromProfileGroup comes back to authComplete.
 */
public class SwitchProfileHelper implements OAuthHelper.OAuthLoginListener {

    public static final String AUTH_GROUP_TYPE = "AUTHGROUP";
    public static final String OAUTH_AUTHGROUP_TYPE = "OAUTH";
    public static final String GUEST_GROUP_TYPE = "GROUP";
    public static final String SSO_AUTH_GROUP_TYPE = "SSOGROUP";
    public static final String CMAUTH_GROUP_TYPE = "CMAUTH";
    /**
     * context and activity both hold the constructor's Activity; they are package-private, and
     * AuthResultRunnable reads them through its task's helper.
     */
    Context context;
    Activity activity;
    /**
     * Both dialogs are static, so they are shared across helper instances, and switchProfile
     * checks them before doing anything else.
     */
    private static AlertDialog confirmDialog;
    private static AlertDialog errorDialog;
    OAuthHelper oAuthHelper;
    /**
     * showError and errorMessage are reset by each switchProfile call, then read by
     * activateProfile and passed to the plain credentials screen.
     */
    private boolean showError = false;
    private String errorMessage = "Cannot switch profile";
    /**
     * The dialog is shared by the UI runnables, the background threads and AuthResultRunnable;
     * null means no dialog is held, and each closer sets it back to null.
     */
    ProgressDialog progressDialog;
    /**
     * Set just before an OAuth login starts; AuthResultRunnable later passes it on as the
     * "profileGroupIndex" extra.
     */
    int groupIndex;
    /**
     * The profile to return to when setupProfile fails; it is set by switchToProfile and by
     * activateProfile.
     */
    private String previousProfileId;
    private cmApp app;

    /**
     * The Activity's application must be a cmApp, because the cast throws ClassCastException
     * otherwise.
     */
    public SwitchProfileHelper(Activity context) {
        this.context = context;
        this.activity = context;
        this.app = (cmApp) context.getApplication();
    }

    /**
     * Points the app at the new profile first, so that the recent entry, startup data and language
     * pack all follow the new id. A true forceSetup skips the already-started shortcut and always
     * runs setupProfile.
     */
    private void switchToProfile(final String profileId, final boolean forceSetup) {
        previousProfileId = app.profileId;
        app.profileId = profileId;
        RecentProfile rProf = new RecentProfile();
        rProf.setProfileId(app.profileId);
        String desc = app.getProfileDescriptionByProfileID(app.profileId);
        rProf.setDesc(desc);
        app.getRecentManager().insertRecentProfile(rProf);
        app.startupData = app.dh.getStartupData(app.profileId);
        app.switchLanguagePack();

        app.availableFeeds = null;
        app.availableFeedsLUD = 0;

        //record the new hits for the insight data
        app.addHitToInsight(cmApp.INSIGHT_HIT_SESSION, cmApp.INSIGHT_HIT_SESSION);

        // Shows an indeterminate dialog, which openHomeRunnable, preSeedRunnable or
        // dismissDialogRunnable closes later.
        progressDialog = ProgressDialog.show(
                this.context,
                DataHelper.getDatabaseString(this.context.getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(this.context.getString(R.string.lp_loading)),
                true);

        HashMap<String, Object> profileDoneStartup = app.profileDoneStartup;

        // If the profile has finished startup before, its state is refreshed and saved before the
        // check below.
        if (profileDoneStartup != null && profileDoneStartup.containsKey(app.profileId)) {
            app.refreshState();
            app.saveState();
        }

        // the state may have been reloaded above, so read it again
        profileDoneStartup = app.profileDoneStartup;
        // Example: with profile "A" already in profileDoneStartup and forceSetup false, the app
        // goes straight home; with forceSetup true, the same profile still goes through setup.
        if (profileDoneStartup != null && profileDoneStartup.containsKey(app.profileId) && !forceSetup) {
            activity.runOnUiThread(openHomeRunnable);
        } else {
            Runnable setupStartupBackgroundTask = new Runnable() {
                @Override
                public void run() {
                    setupProfile(SwitchProfileHelper.this,
                            app.firstName,
                            app.surname,
                            app.email,
                            app.password,
                            forceSetup);
                }
            };
            // Setup runs off the UI thread, and its outcomes reach the screen only through the
            // runnables that setupProfile posts with runOnUiThread.
            final Thread thread = new Thread(null, setupStartupBackgroundTask, "setupStartupBackground");
            thread.start();
        }
    }

    /**
     * This runs on the background thread. The setup step runs only when the device is online. If
     * it is offline or setup or startup fails, the app goes back to previousProfileId and the new
     * profile's recent entry is removed.
     */
    static void setupProfile(SwitchProfileHelper helper,
                             String firstName,
                             String surname,
                             String email,
                             String password,
                             boolean forceSetup) {
        // Because && short-circuits, doSetup is called only when connected, and doStartup only
        // after doSetup returns true.
        if (NetworkHelper.isNetworkConnected(helper.context)
                && helper.app.doSetup(helper.activity, firstName, surname, email, password, forceSetup, false)) {
            helper.activity.runOnUiThread(helper.hideActionBarRunnable);
            // A successful startup returns here, before the rollback below.
            if (helper.app.doStartup(helper.activity, true, true)) {
                helper.activity.runOnUiThread(helper.preSeedRunnable);
                return;
            }
        }
        // The connection is checked again, so the not-connected dialog appears only when offline,
        // not when setup failed while online.
        if (!NetworkHelper.isNetworkConnected(helper.context))
            helper.activity.runOnUiThread(new ShowNotConnectedDialog(helper));

        // setup or startup failed: go back to the previous profile
        helper.app.recentManager.deleteRecentProfileAndMenuItem(helper.app.profileId);
        // Restores the previous id, then reloads the startup data and language pack for it, in the
        // same order switchToProfile uses.
        helper.app.profileId = helper.previousProfileId;
        helper.app.startupData = helper.app.dh.getStartupData(helper.app.profileId);
        helper.app.switchLanguagePack();

        // The dialog is closed last, after the app state has been restored.
        helper.activity.runOnUiThread(helper.dismissDialogRunnable);
    }

    /**
     * Dismissing can throw if the window has already gone away, so any exception is ignored. The
     * field is cleared so the dialog is not dismissed twice. The action bar a failed startup hid
     * is shown again.
     */
    private Runnable dismissDialogRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
            ((AppCompatActivity) activity).getSupportActionBar().show();
        }
    };

    /**
     * Replaces the indeterminate loading dialog with a horizontal, non-cancelable one before the
     * images are preseeded.
     */
    private Runnable preSeedRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
            // doPreSeed runs on a plain thread, where no dialog can be made, so its determinate
            // dialog is made here on the UI thread.
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.show();

            Runnable preSeedImagesTable = new Runnable() {
                @Override
                public void run() {
                    doPreSeed();
                }
            };

            // doPreSeed finds progressDialog already set, so it reuses this dialog instead of
            // making its own.
            final Thread thread = new Thread(null, preSeedImagesTable, "preSeedImages");
            thread.start();

        }
    };

    /**
     * Closes any dialog, clears the app's history list and opens FragmentHolder, then finishes the
     * current activity.
     */
    private Runnable openHomeRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
            app.clearHistoryList();
            Intent intent = new Intent(context, FragmentHolder.class);
            // NEW_TASK with CLEAR_TOP brings FragmentHolder to the top and clears the activities
            // above it in the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            activity.finish();
        }
    };

    private Runnable hideActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ((AppCompatActivity) activity).getSupportActionBar().hide();
        }
    };

    /**
     * Blocks on doPreSeedImages, passing it the dialog, then posts openHomeRunnable; a dialog at
     * progress 0 is made here only when none is held.
     */
    public void doPreSeed() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(context.getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(context.getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }
        app.doPreSeedImages(context, progressDialog);
        activity.runOnUiThread(openHomeRunnable);
    }

    /**
     * Parses each raw map in app.profileGroups in list order and returns the first group that
     * contains the id, or null when no group does.
     */
    public ProfileGroup getProfileGroup(String newProfileId) {
        for (Object profileGroup : app.profileGroups) {
            HashMap profileGroupMap = (HashMap) profileGroup;
            ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup(profileGroupMap);
            if (ProfileGroupKt.containsProfile(group, newProfileId)) {
                return group;
            }
        }

        return null;
    }

    /**
     * Returns the index in app.profileGroups of the first group that contains the current
     * profileId and whose type matches profileType, ignoring case. Any exception, such as a null
     * profileId, is logged, and the method returns -1, the same as when nothing matches. Example:
     * if the current profile sits in group 2 of type "OAUTH", isCurrentProfile("oauth") returns 2.
     */
    public int isCurrentProfile(String profileType) {
        try {
            for (int i = 0; i < app.profileGroups.size(); i++) {
                ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup((HashMap) app.profileGroups.get(i));
                for (Profile profile : group.getProfiles()) {
                    if (app.profileId.equalsIgnoreCase(profile.getProfileId())) {
                        if (group.getType().getType().equalsIgnoreCase(profileType)) {
                            return i;
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, "SwitchProfileHelper : isCurrentProfile : ");
        }
        return -1;
    }

    /**
     * Called when an OAuth login finishes. When online, it shows a loading dialog and runs
     * AuthBackgroundTask on a new thread with the key and service name; AuthResultRunnable later
     * works from that task's helper and app. When offline, only a message is shown.
     */
    @Override
    public void authComplete(String key, String serviceName) {
        Dbg.v("OAUTH", "Service Access : " + serviceName);
        cmApp application = (cmApp) activity.getApplication();

        if (NetworkHelper.isNetworkConnected(context)) {
            this.progressDialog = ProgressDialog
                    .show(this.context,
                            DataHelper.getDatabaseString(this.context
                                    .getString(R.string.lp_pleaseWait)),
                            DataHelper.getDatabaseString(this.context
                                    .getString(R.string.lp_loading)), true);

            AuthBackgroundTask backgroundTask = new AuthBackgroundTask(this, application, key, serviceName);

            Thread thread = new Thread(null, backgroundTask, "MagentoBackground");

            thread.start();
        } else {
            new AlertDialog.Builder(this.activity)
                    .setMessage(
                            DataHelper
                                    .getDatabaseString(this.context
                                            .getString(R.string.lp_must_be_online_to_switch_profile_not_used_before)))
                    .setPositiveButton(
                            DataHelper.getDatabaseString(this.context
                                    .getString(R.string.lp_OK)), null)
                    .show();
        }
    }

    /**
     * Chooses the next step for a group. ADDRESS groups are handled by the first branch; every
     * other type goes through the authed, single-profile or multi-profile branches below.
     */
    public void sortProfileFromProfileGroup(String newProfileId, ProfileGroup profileGroup) {
        if (profileGroup.getType() == ProfileGroupType.ADDRESS) {
            // A group id in doneStartup marks a group set up before; otherwise GetLocalInformation
            // is opened with the group index and, if present, its subtype.
            if (app.doneStartup.containsKey(profileGroup.getGroupId())) {
                ArrayList<Profile> doneProfiles = new ArrayList<Profile>();
                for (Profile profile : profileGroup.getProfiles()) {
                    if (app.profileDoneStartup.containsKey(profile.getProfileId())) {
                        doneProfiles.add(profile);
                    }
                }
                // With one started profile, the app only sets a flag if it is current, or copies
                // its matching roles and switches without forced setup. With several, the chooser
                // opens. With none, nothing happens.
                if (doneProfiles.size() == 1) {
                    Profile profile = doneProfiles.get(0);
                    if (profile.getProfileId().equals(app.profileId)) {
                        app.hasUsedLDAPProfile = true;
                    } else {
                        app.userAppRoles = new ArrayList<>(profile.getMatchingRoles());
                        this.switchToProfile(profile.getProfileId(), false);
                    }
                } else if (doneProfiles.size() > 1) {
                    Intent intent = new Intent(context, HomeViewProfileAvailableProfile.class);
                    intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                    intent.putExtra("email", app.email);
                    intent.putExtra("firstname", app.firstName);
                    intent.putExtra("lastname", app.surname);
                    intent.putExtra("password", app.password);
                    context.startActivity(intent);
                }
            } else {
                Intent intent = new Intent(context, GetLocalInformation.class);
                if (profileGroup.getSubType() != null)
                    intent.putExtra("subtype", profileGroup.getSubType());
                intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                context.startActivity(intent);
            }
        } else {
            // The type flags come from the group; isAnonUser comes from the app's email address.
            boolean isSSO = profileGroup.getType() == ProfileGroupType.SSO;
            boolean isOauth = profileGroup.getType() == ProfileGroupType.OAUTH;
            boolean isCMAUTH = profileGroup.getType() == ProfileGroupType.CMAUTH;
            boolean isAnon = ProfileGroupKt.isAnonType(profileGroup);
            boolean isAnonUser = DataHelper.isAnonEmail(app.email);
            if (ProfileGroupKt.isAuthedType(profileGroup)) {

                if (app.doneStartup.containsKey(profileGroup.getGroupId())) {
                    List<Profile> availableProfiles = ProfileGroupKt.getAllowedProfiles(profileGroup, app);
                    // A CMAUTH group with no stored token for its service access id goes to the
                    // credential screen first, even when it has profiles available.
                    if (isCMAUTH && app.getCMAUTHToken(profileGroup.getServiceAccessId()) == null) {

                        Intent intent = new Intent(context, HomeViewCMAUTHSetupUniversityCredentials.class);
                        intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                        context.startActivity(intent);
                        return;
                    }
                    // Example: if the single allowed profile is the current one, only the usage
                    // flag is set. If it is a different one, the switch runs with forceSetup true.
                    // With zero allowed profiles the method returns without action.
                    if (availableProfiles.size() == 1) {
                        if (availableProfiles.get(0).getProfileId().equals(app.profileId)) {
                            if (isOauth) {
                                app.hasUsedOAuthProfile = true;
                            } else {
                                app.hasUsedLDAPProfile = profileGroup.getType() != ProfileGroupType.ADDRESS;
                            }
                            return;
                        }
                        switchToProfile(availableProfiles.get(0).getProfileId(), true);
                    } else if (availableProfiles.size() > 1) {
                        Intent intent = new Intent(context, HomeViewProfileAvailableProfile.class);
                        intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                        intent.putExtra("email", app.email);
                        intent.putExtra("firstname", app.firstName);
                        intent.putExtra("lastname", app.surname);
                        intent.putExtra("password", app.password);
                        context.startActivity(intent);
                    }
                    return;
                }
                // A group not yet started needs credentials first, and its type picks the screen.
                // OAuth instead starts the login in place, with this helper as listener.
                if (isSSO) {
                    Intent intent = new Intent(context, HomeViewSSOSetupUniversityCredentials.class);
                    intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                    context.startActivity(intent);
                } else if (isCMAUTH) {
                    Intent intent = new Intent(context, HomeViewCMAUTHSetupUniversityCredentials.class);
                    intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                    context.startActivity(intent);
                } else if (isOauth) {
                    // groupIndex is stored before the login begins, because AuthResultRunnable
                    // reads it after authComplete.
                    groupIndex = ProfileGroupKt.findIndexInApp(profileGroup, app);
                    oAuthHelper = new OAuthHelper();
                    oAuthHelper.setLoginListener(this);
                    oAuthHelper.doAuthorisationWithProfileGroupId(groupIndex, activity, app);


                } else {
                    Intent intent = new Intent(context, HomeViewSetupUniversityCredentials.class);
                    intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                    // showError is passed as "Y" or as an empty string, and errorMessage is always
                    // sent.
                    intent.putExtra("showError", showError ? "Y" : "");
                    intent.putExtra("errorMsg", errorMessage);
                    context.startActivity(intent);
                }
            } else if (profileGroup.getProfiles().size() == 1) {
                Profile profile = profileGroup.getProfiles().iterator().next();
                if (profile.getProfileId().equals(app.profileId))
                    return;
                // An anonymous user picking an anonymous group switches at once. An anonymous user
                // picking any other group must log in first through LoginFromAnonUser, which gets
                // the target id. A signed-in user switches directly.
                if (isAnonUser && isAnon) {
                    switchToProfile(newProfileId, false);
                } else if (isAnonUser) {
                    Intent intent = new Intent(context, LoginFromAnonUser.class);
                    intent.putExtra("selectProfileID", newProfileId);
                    intent.putExtra("isForSwithchingGuestProfile", true);
                    context.startActivity(intent);
                } else {
                    switchToProfile(profile.getProfileId(), false);
                }
            } else {
                // findProfile narrows the group to newProfileId. A single match in an anonymous
                // group switches directly, with forced setup when the user is not anonymous; every
                // other case falls through to the chooser.
                Collection profiles = ProfileGroupKt.findProfile(profileGroup.getProfiles(), newProfileId);
                if (profiles.size() == 1) {
                    Profile profile = (Profile) profiles.iterator().next();
                    if (profile.getProfileId().equals(app.profileId))
                        return;
                    if (isAnonUser && isAnon) {
                        switchToProfile(profile.getProfileId(), false);
                        return;
                    } else if (!isAnonUser && isAnon) {
                        switchToProfile(profile.getProfileId(), true);
                        return;
                    }
                }
                //send to available profiles
                Intent intent = new Intent(context, HomeViewProfileAvailableProfile.class);
                intent.putExtra("profileGroupIndex", ProfileGroupKt.findIndexInApp(profileGroup, app));
                intent.putExtra("email", app.email);
                intent.putExtra("firstname", app.firstName);
                intent.putExtra("lastname", app.surname);
                intent.putExtra("password", app.password);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Neither token callback acts on anything in this helper.
     */
    @Override
    public void oAuthTokenComplete(String refreshKey) {

    }

    @Override
    public void oAuthTokenFailed(String s) {


    }

    /**
     * Re-selecting the current profile, compared ignoring case, only brings the home screen to the
     * front when the activity is a FragmentHolder.
     */
    private void activateProfile(String newProfileId) {
        boolean alreadySwitched = false;
        if (app.profileId != null && app.profileId.equalsIgnoreCase(newProfileId)) {
            if (activity instanceof FragmentHolder) {
                ((FragmentHolder) activity).forceHomeScreenOnTop();
            }
            return;
        }
        ProfileGroup profileGroup = getProfileGroup(newProfileId);
        // A group the user has already logged into switches at once, with no setup and no progress
        // dialog, and reopens FragmentHolder marked with "_switchedProfiles".
        if (ProfileGroupKt.hasLoggedIn(profileGroup, app)) {
            alreadySwitched = true;
            this.previousProfileId = app.profileId;
            app.profileId = newProfileId;
            app.startupData = app.dh.getStartupData(app.profileId);
            // The flag is true only for LDAP groups.
            app.hasUsedLDAPProfile = profileGroup.getType() == ProfileGroupType.LDAP;
            app.refreshState();
            app.saveState();
            Intent intent = new Intent(activity, FragmentHolder.class);
            intent.putExtra("_switchedProfiles", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
            app.clearHistoryList();
        }
        // The group is sorted only when it was found and not yet switched; an id in no group shows
        // the error dialog, but only when showError is set.
        if (profileGroup != null && !alreadySwitched)
            sortProfileFromProfileGroup(newProfileId, profileGroup);
        else if (showError && !alreadySwitched) {
            String eMsg = this.errorMessage;
            AlertDialog alert = new AlertDialog.Builder(this.activity)
                    .setTitle(
                            DataHelper.getDatabaseString(this.context
                                    .getString(R.string.lp_Error)))
                    .setPositiveButton(
                            DataHelper.getDatabaseString(this.context
                                    .getString(R.string.lp_OK)), null)
                    .setMessage(eMsg == null ? "Cannot switch profile" : eMsg)
                    .create();
            // Kept in the static field, so the next switchProfile call closes this dialog instead
            // of switching.
            errorDialog = alert;
            alert.show();
        }

    }

    /**
     * The show flags are on only for "Y", ignoring case, and null texts fall back to defaults.
     * Example: switchProfile("P1", "y", null, "N", null) asks "Are you sure you want to switch
     * profile?" and shows no error dialog.
     */
    public void switchProfile(final String newProfileId, String pShowConfirm, String pConfirmText, String pShowError, String pErrorText) {
        // A call made while either dialog is showing only closes that dialog and ends, so repeated
        // taps do not stack dialogs.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            return;
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
            return;
        }
        showError = pShowError != null && pShowError.equalsIgnoreCase("Y");
        boolean showConfirm = pShowConfirm != null && pShowConfirm.equalsIgnoreCase("Y");
        errorMessage = pErrorText == null ? "Cannot switch profile" : pErrorText;

        if (showConfirm) {
            confirmDialog = new AlertDialog.Builder(activity)
                    .setTitle(DataHelper.getDatabaseString(this.context
                            .getString(R.string.lp_confirm)))
                    .setMessage(
                            pConfirmText == null ? "Are you sure you want to switch profile?"
                                    : pConfirmText)
                    .setPositiveButton(DataHelper.getDatabaseString(this.context
                            .getString(R.string.lp_YES)),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    // Only the Yes button activates the profile; No just closes
                                    // the dialog.
                                    activateProfile(newProfileId);

                                }
                            })
                    .setNegativeButton(DataHelper.getDatabaseString(this.context
                            .getString(R.string.lp_NO)), null)
                    .create();
            confirmDialog.show();
        } else {
            activateProfile(newProfileId);
        }
    }

    /**
     * Records a page hit under the localized change-profile label.
     */
    static void recordProfileChangeHit(SwitchProfileHelper helper) {
        ((cmApp) helper.activity.getApplication()).addHitToInsight(cmApp.INSIGHT_HIT_PAGE, DataHelper.getDatabaseString(helper.context.getString(R.string.lp_change_profile)));
    }

    /**
     * Rolls back a switch begun in AuthResultRunnable. It deletes the recent entry and menu item
     * of the failed profile, restores the saved profile, person and password, and reloads the
     * startup data and language pack for the restored profile.
     */
    static void finishProfileSwitch(SwitchProfileHelper helper,
                                    cmApp app,
                                    String existingProfile,
                                    String existingPerson,
                                    String existingPassword) {
        app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
        app.profileId = existingProfile;
        app.personId = existingPerson;
        app.password = existingPassword;
        app.startupData = app.dh.getStartupData(existingProfile);
        app.switchLanguagePack();

        // The not-connected dialog is posted only when offline; in all cases the progress dialog
        // is closed after it.
        if (!NetworkHelper.isNetworkConnected(helper.activity))
            helper.activity.runOnUiThread(new ShowNotConnectedDialogForContext(helper));

        if (helper.progressDialog != null) {
            try {
                helper.progressDialog.dismiss();

                helper.progressDialog = null;

            } catch (Exception e) {
            }

        }
    }

    /**
     * Commits the OAuth login data when an OAuth helper exists, then replaces any dialog with a
     * horizontal, non-cancelable one at progress 0. ConfigureAppRunnable then runs on a new
     * thread, given this helper and the app.
     */
    static void startConfiguration(SwitchProfileHelper parent, cmApp app) {
        if (parent.oAuthHelper != null)
            parent.oAuthHelper.commitLoginData(parent.activity);
        if (parent.progressDialog != null) {
            try {
                parent.progressDialog.dismiss();

                parent.progressDialog = null;

            } catch (Exception e) {
            }

        }
        // Hiding the action bar is posted with runOnUiThread, while the dialog below is built
        // directly on the calling thread.
        parent.activity.runOnUiThread(parent.hideActionBarRunnable);
        parent.progressDialog = new ProgressDialog(parent.activity);
        parent.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        parent.progressDialog.setTitle(DataHelper.getDatabaseString(parent.context.getString(R.string.lp_pleaseWait)));
        parent.progressDialog.setMessage(DataHelper.getDatabaseString(parent.context.getString(R.string.lp_configuring_app)));
        parent.progressDialog.setCancelable(false);
        parent.progressDialog.setProgress(0);
        parent.progressDialog.show();
        new Thread(new ConfigureAppRunnable(parent, app)).start();
    }

}
