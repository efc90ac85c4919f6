/*
 * Signs a user into a profile group through a single sign-on web page or a social login, then
 * picks the profile their roles allow and starts the app on it. onCreate chooses the group by the
 * intent's profileGroupIndex and either loads the sign-on page into the WebView or hands off to
 * SocialLoginManager. fetchRoles reads the identity from jwtToken, asks the auth endpoint for role
 * names and posts selectProfileRunnable. With one matching profile, runStartup runs on a
 * background thread and chains showSplashRunnable, showConfigProgressRunnable, doPreSeed and
 * openHomeRunnable; with several, HomeViewProfileAvailableProfile lets the user choose.
 * progressDialog, userDetails, userRoles and previousProfileId are shared by these runnables and
 * threads, and finishSetupRunnable rolls the profile switch back when setup or startup fails.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.activity.profile.SocialLoginManager;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileGroupKt;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.recent.RecentProfile;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.ActionBarIconUtilKt;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.SimpleCrypto;
import com.pelnobex.campusm.util.jwt.JWT;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.QName;

public class HomeViewCMAUTHSetupUniversityCredentials extends AppCompatActivity {

    /**
     * Made visible in onCreate and hidden in only two places: the error path of fetchRoles and
     * finishSetupRunnable.
     */
    ProgressBar progressBar = null;

    /**
     * The group's "authAccess" map, or an empty map when that entry is missing or not a map. With
     * the empty map, every lookup (authEndpoint, credentials, ldapServiceAccess,
     * authFailureMessage) gives null.
     */
    HashMap<String, String> authConfig;
    /**
     * Filled by fetchRoles with mail, randompassword, personId, first_name, last_name and
     * rolesLoadFailed. It is read by the single-profile setup and copied into extras for the
     * profile chooser. All values are strings, so rolesLoadFailed is stored as "true" or "false"
     * and parsed back with Boolean.valueOf.
     */
    private HashMap<String, String>  userDetails;
    /**
     * Null means roles were never requested because no password was given, and that turns role
     * matching off. An empty list means roles were requested but none came back.
     */
    private ArrayList<String>    userRoles;
    private HashMap<String, Object> profileGroup;
    /**
     * The profile that was active before the single-profile switch, so that finishSetupRunnable
     * can restore it.
     */
    private String previousProfileId;
    
    private WebView webView;
    /**
     * fetchRoles does nothing at all while this is null, not even show the error dialog.
     */
    String jwtToken;
    /**
     * Replaced and dismissed only through runOnUiThread runnables. doPreSeed reads it on its
     * background thread and hands it to doPreSeedImages.
     */
    private ProgressDialog progressDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_credentials_sso_view);

        ActionBarIconUtilKt.setActionBarIcon(this, getSupportActionBar());

        // Writes any pending cookies to storage before the sign-on page starts setting new ones.
        CookieManager.getInstance().flush();

        webView = findViewById(R.id.webView);

        cmApp app = (cmApp) getApplication();

        Intent theIntent = getIntent();
        Bundle theBundle = theIntent.getExtras();

        // Bundle.getInt returns 0 when the key is absent, so a missing index selects the first
        // group.
        int profileGroupIndex = theBundle.getInt("profileGroupIndex");
        // The group stays in app.profileGroups, and its position there is sent again as
        // profileGroupIndex when several profiles match.
        profileGroup = (HashMap<String, Object>) app.profileGroups.get(profileGroupIndex);
        if(profileGroup.containsKey("authAccess") && profileGroup.get("authAccess") instanceof HashMap<?,?>) {
            this.authConfig = (HashMap<String, String>) profileGroup.get("authAccess");
        } else {
            this.authConfig = new HashMap<String, String>();
        }

        userDetails = new HashMap<String, String>();
        userRoles = new ArrayList<String>();

        ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup(profileGroup);
        // Only the social-login test is made on the parsed ProfileGroup; every later lookup uses
        // the raw profileGroup map.
        boolean isSocialLogin = ProfileGroupKt.isSocialLogin(group);
        // Social login hands off to SocialLoginManager, so the WebView is neither configured nor
        // loaded for it. Opened by its return link (SocialLoginReturn), the screen finishes the
        // login as onNewIntent does.
        if(isSocialLogin && theIntent.getData() != null) {
            new SSOLoginWebViewClient(this).handleCallback(theIntent.getData().toString());
        } else if(isSocialLogin) {
            SocialLoginManager.INSTANCE.doSocialLogin(group,this);
        }

        if(!isSocialLogin) {
            CookieManager.getInstance().flush();
            webView.setWebViewClient(new SSOLoginWebViewClient(this));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDatabaseEnabled(true);
            // Web database storage goes into an app-private directory named "databases".
            webSettings.setDatabasePath(getApplicationContext().getDir("databases",Context.MODE_PRIVATE).getPath());
            webSettings.setDomStorageEnabled(true);
            // Lets a secure sign-on page still load some plain-HTTP sub-resources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Keeps cookies that other domains set during the sign-on redirects.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        progressBar = findViewById(R.id.progress);
        // The spinner covers both the page load and the social hand-off until an error or a
        // rollback hides it.
        progressBar.setVisibility(View.VISIBLE);

        if(!isSocialLogin) {
            // Example: with groupId 42 the URL is the web host, then kcmAuthSSOPath, then
            // "42?redirect=", then kcmAuthCallback. The empty-string concatenation turns the
            // groupId Object into text.
            String ssologinUrl = cmApp.getWebHost(app) + SetupCredentialsCMAUTHViewController.kcmAuthSSOPath + "" + profileGroup.get("groupId") + "?" + "redirect=" + SetupCredentialsCMAUTHViewController.kcmAuthCallback;
            webView.loadUrl(ssologinUrl);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    

    /**
     * Static and given the activity explicitly. It reads the identity from the JWT, asks the auth
     * endpoint for roles, and then posts profile selection to the UI thread. On any exception the
     * spinner is hidden and the user told of the error instead.
     */
    static void fetchRoles(HomeViewCMAUTHSetupUniversityCredentials credentials, final String password) {
        // Any exception here, including a ClassCastException from the response casts, lands in the
        // catch below.
        try {
            // jwt INFO
            if (credentials.jwtToken != null) {
                JWT jwt = new JWT(credentials.jwtToken);

                // All identity fields come from JWT claims; only username goes into the login
                // request, and the rest go to userDetails.
                String username = jwt.getClaim("username").asString();
                String mail = jwt.getClaim("mail").asString();
                String personId = jwt.getClaim("cmPersonId").asString();
                String firstname = jwt.getClaim("firstName").asString();
                String lastname = jwt.getClaim("lastName").asString();
                // Stays false when no password was given, because no roles request is made.
                Boolean rolesLoadFailed = false;

                credentials.userDetails.put("mail", mail);
                // An 8-character random string that is stored only here and passed on as the
                // "password" extra when several profiles match.
                credentials.userDetails.put("randompassword", SimpleCrypto.genRandStringLength(8));
                credentials.userDetails.put("personId", personId);
                credentials.userDetails.put("first_name", firstname);
                credentials.userDetails.put("last_name", lastname);

                // With an empty or null password, userRoles becomes null, so selectProfileRunnable
                // keeps every profile and the chooser gets nullMatchingRoles.
                if (password == null || password.length() <= 0) {
                    credentials.userRoles = null;
                } else {
                    HashMap<String, Object> data;
                    HashMap<String, Object> loginResponse;
                    ServiceConnect connectToService = new ServiceConnect();
                    org.dom4j.Document loginpayload = DocumentHelper.createDocument();

                    // Builds a dom4j login document whose root element is in the fixed namespace,
                    // with username and password children added by NetworkHelper.
                    Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
                    org.dom4j.Element rootNode = loginpayload.addElement(new QName("login", ns));
                    NetworkHelper.createdom4jElementWithContent(rootNode, "username", username);
                    NetworkHelper.createdom4jElementWithContent(rootNode, "password", "");

                    connectToService.app = (cmApp) credentials.getApplication();
                    connectToService.dom4jpayload = loginpayload;
                    connectToService.url = credentials.authConfig.get("authEndpoint");
                    connectToService.basicAuthUser = credentials.authConfig.get("authUsername");
                    connectToService.basicAuthPassword = credentials.authConfig.get("authPassword");
                    // The same ldapServiceAccess id selects both the service access and the CMAUTH
                    // token looked up next.
                    connectToService.serviceAccessId = credentials.authConfig.get("ldapServiceAccess");

                    HashMap<String, Object> apiServiceAccess = ((cmApp) credentials.getApplication()).getCMAUTHToken(credentials.authConfig.get("ldapServiceAccess"));
                    // The request carries a CMAUTH token only when the app holds one for this
                    // service access.
                    if(apiServiceAccess != null) {
                        String authorization = (String) apiServiceAccess.get("token");
                        connectToService.cmAuthToken = authorization;
                    }

                    data = connectToService.callService();

                    // The response may wrap its fields under "loginResponse" or return them at the
                    // top level, and both shapes are read the same way.
                    if(data.containsKey("loginResponse"))
                        loginResponse = (HashMap<String, Object>) data.get("loginResponse");
                    else
                        loginResponse = data;

                    if (loginResponse.containsKey("rolesLoadFailed")) {
                        // A plain string comparison, so only the exact value "true" marks the
                        // roles as failed.
                        rolesLoadFailed = loginResponse.get("rolesLoadFailed").equals("true");
                    }

                    // Role names arrive either as a list or, for a single role, as a map with one
                    // roleName entry. If neither is present, userRoles stays the empty list
                    // created in onCreate.
                    if (loginResponse.get("roleNames") instanceof ArrayList<?> ) {
                        credentials.userRoles = (ArrayList<String>) loginResponse.get("roleNames");
                    } else if(loginResponse.get("roleNames") instanceof HashMap<?,?>) {
                        // Appends to the list created in onCreate. That list is still non-null on
                        // this branch, because only an empty password sets it to null.
                        credentials.userRoles.add((String)((HashMap<String, Object>)loginResponse.get("roleNames")).get("roleName"));
                    }
                }

                credentials.userDetails.put("rolesLoadFailed", rolesLoadFailed ? "true" : "false");

                // Profile selection shows dialogs and starts activities, so it is posted to the UI
                // thread instead of running on the caller's thread.
                credentials.runOnUiThread(credentials.selectProfileRunnable);
            }

        } catch (Exception x) { // catch all for the dom4j and processing...
            x.printStackTrace();
            // Any failure hides the spinner and shows a generic error, and the user stays on this
            // screen.
            credentials.runOnUiThread(() -> {
                credentials.progressBar.setVisibility(View.GONE);
                new AlertDialog.Builder(credentials).setMessage(DataHelper.getDatabaseString(credentials.getString(R.string.lp_unknownError)))
                        .setPositiveButton(DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK)), null).show();
            });
        }

    }

    private Runnable selectProfileRunnable = new Runnable() {
        public void run() {
            ArrayList<HashMap<String, Object>> profiles;
            ArrayList<HashMap<String, Object>> matchedProfiles;
            cmApp app = (cmApp) getApplication();

            // "profiles" may be a list or a map keyed by id. For a map its values are copied, and
            // their order is whatever the HashMap yields.
            if (profileGroup.get("profiles") instanceof ArrayList<?>) {
                profiles = (ArrayList<HashMap<String, Object>>) profileGroup.get("profiles");
            } else {
                profiles = new ArrayList<HashMap<String, Object>>();
                profiles.addAll(((HashMap<String, HashMap<String, Object>>) profileGroup.get("profiles")).values());
            }

            // Only these profiles survive; their count decides between failure, direct setup and
            // the chooser.
            matchedProfiles = new ArrayList<HashMap<String, Object>>();

            // Only determine matching profiles for AUTHGROUP and CMAUTH groups
            if (userRoles != null
                    && (((String) profileGroup.get("type")).equalsIgnoreCase("AUTHGROUP") ||
                    ((String) profileGroup.get("type")).equalsIgnoreCase("CMAUTH"))) {
                ArrayList<String> matchingRoles;

                // Check for match only if user roles have already been determined
                for (int i = 0; i < profiles.size(); i++) {
                    HashMap<String, Object> profile = profiles.get(i);
                    matchingRoles = new ArrayList<String>();
                    if (profile.containsKey("matchingRoles")) {
                        if (profile.get("matchingRoles") instanceof ArrayList<?> ) {
                            matchingRoles = (ArrayList<String>) profile.get("matchingRoles");
                        } else {
                            matchingRoles = new ArrayList<String>();
                            // A single role converted from JSON to XML arrives as a map holding
                            // roleName, not a list.
                            if(profile.get("matchingRoles") instanceof HashMap<?,?>) // JSON->XML functionality...
                            {
                                matchingRoles.add((String)((HashMap<String, Object>)profile.get("matchingRoles")).get("roleName"));
                            }
                        }
                    }
                    if (matchingRoles.size() > 0) {
                        boolean found = false;
                        for (String clientRole : userRoles) {

                            for (String matchingRole : matchingRoles) {
                                if (clientRole.equals(matchingRole)) {
                                    matchedProfiles.add(profile);
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    } else {
                        // Profiles with no role restriction, or with a matchingRoles value that is
                        // neither a list nor a map, are always offered.
                        matchedProfiles.add(profile);
                    }
                }

                // Keeps a copy, so later changes to userRoles do not reach app.userAppRoles.
                app.userAppRoles = new ArrayList<String>(userRoles);
            } else {
                // No role matching applies when roles are unknown or the group type is neither
                // AUTHGROUP nor CMAUTH, so every profile is kept and no app roles are recorded.
                matchedProfiles = new ArrayList<HashMap<String, Object>>(profiles);
                app.userAppRoles = new ArrayList<String>();
            }

            // No matching profile means the user's roles open nothing, so the group's
            // authFailureMessage is shown and the profile is left unchanged.
            if (matchedProfiles.size() < 1) {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }
                }

                AlertDialog.Builder alertBox = new AlertDialog.Builder(HomeViewCMAUTHSetupUniversityCredentials.this);
                alertBox.setMessage(authConfig.get("authFailureMessage"));
                alertBox.setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null);
                alertBox.show();
            } else if (matchedProfiles.size() == 1) {
                // An indeterminate dialog that stays up until showConfigProgressRunnable or
                // finishSetupRunnable dismisses it.
                progressDialog = ProgressDialog.show(HomeViewCMAUTHSetupUniversityCredentials.this,
                        DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                        DataHelper.getDatabaseString(getString(R.string.lp_loading)), true);

                HashMap<String, Object> profile = matchedProfiles.get(0);

                // Saved before the switch so finishSetupRunnable can return to it if setup fails.
                previousProfileId = app.profileId;
                app.profileId = (String) profile.get("profileId");

                RecentProfile recentProfile = new RecentProfile();
                recentProfile.setProfileId(app.profileId);
                recentProfile.setDesc(app.getProfileDescriptionByProfileID(app.profileId));
                // Added to recents now; finishSetupRunnable deletes this entry again on failure.
                app.getRecentManager().insertRecentProfile(recentProfile);

                app.hasUsedLDAPProfile = true;
                //update the currentLanguage text variable to load the correct language pack.
                app.switchLanguagePack();

                // Clears the feed list and its last-update value, so the previous profile's feeds
                // are not reused for the new one.
                app.availableFeeds = null;
                app.availableFeedsLUD = 0;

                app.startupData = app.dh.getStartupData(app.profileId);

                app.personId = userDetails.get("personId");

                //check post login credentials, if so refresh and save state.
                if (app.profileDoneStartup != null && app.profileDoneStartup.containsKey(app.profileId)) {

                    app.refreshState();
                    app.saveState();
                }

                Runnable runnable = new Runnable() {
                    public void run() {
                        runStartup(HomeViewCMAUTHSetupUniversityCredentials.this);
                    }
                };

                // runStartup runs off the UI thread and posts every screen change back through
                // runOnUiThread.
                Thread thread = new Thread(null, runnable, "setupStartupBackground");
                thread.start();
            } else // Many profiles matched
            {
                // Registers this screen under "UNIAUTHSETUP" in the shared map so it can be looked
                // up later; onBackPressed removes the entry.
                app.screensToFinish.put("UNIAUTHSETUP", HomeViewCMAUTHSetupUniversityCredentials.this);

                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                    }
                }

                Intent intent = new Intent(HomeViewCMAUTHSetupUniversityCredentials.this, HomeViewProfileAvailableProfile.class);
                intent.putExtra("profileGroupIndex", app.profileGroups.indexOf(profileGroup));
                intent.putExtra("email", userDetails.get("mail"));
                intent.putExtra("firstname", userDetails.get("first_name"));
                intent.putExtra("lastname", userDetails.get("last_name"));
                intent.putExtra("password", userDetails.get("randompassword"));
                // Converted back from the "true"/"false" string stored by fetchRoles.
                intent.putExtra("rolesLoadFailed", Boolean.valueOf(userDetails.get("rolesLoadFailed")));
                intent.putExtra("personId", userDetails.get("personId"));

                // The token is added only when one exists and is non-empty.
                if (app.getCMAUTHToken(authConfig.get("ldapServiceAccess")) != null) {
                    String authorization = (String) app.getCMAUTHToken(authConfig.get("ldapServiceAccess")).get("token");
                    if (authorization != null && !"".equals(authorization)) {
                        intent.putExtra("cmAuthToken", authorization);
                    }
                }

                if (userRoles == null) {
                    intent.putExtra("nullMatchingRoles", true);
                }

                startActivity(intent);
            }
        }
    };

    /**
     * Runs on the "setupStartupBackground" thread. A failed doSetup or doStartup leads to
     * finishSetupRunnable, and success leads to the configuration progress dialog. Setup is given
     * the name and mail from userDetails, but the password comes from app.password.
     */
    static void runStartup(final HomeViewCMAUTHSetupUniversityCredentials activity) {
        cmApp app = (cmApp) activity.getApplication();
        if (app.doSetup(activity, activity.userDetails.get("first_name"), activity.userDetails.get("last_name"), activity.userDetails.get("mail"), app.password, true, Boolean.valueOf(activity.userDetails.get("rolesLoadFailed")))) {
            // The tutorial shows only for a profile with no startup record. Otherwise the tutorial
            // gate is released at once, so doPreSeed is not left waiting.
            if (app.profileDoneStartup == null || !app.profileDoneStartup.containsKey(app.profileId)) {
                Intent tutorialIntent = new Intent(activity, TutorialPage.class);

                //start the tutorial pages
                activity.startActivity(tutorialIntent);
            } else {
                // no tutorial this time: release doPreSeed's wait for it
                TutorialPage.release();
            }

            // The splash is shown before doStartup, and finishSetupRunnable hides it again on
            // failure.
            activity.runOnUiThread(activity.showSplashRunnable);
            if (app.doStartup(activity, true, true)) {
                activity.runOnUiThread(activity.showConfigProgressRunnable);
            } else {
                activity.runOnUiThread(activity.finishSetupRunnable);
            }
        } else {
            activity.runOnUiThread(activity.finishSetupRunnable);
        }
    }

    /**
     * Undoes the profile switch: drops the recent entry, restores previousProfileId along with its
     * startup data and language, and hides the progress UI and the splash a failed startup shows.
     */
    private Runnable finishSetupRunnable = new Runnable() {
        public void run() {
            cmApp app = (cmApp) getApplication();
            // Removes the recent entry for the profile being abandoned before profileId is put
            // back.
            app.recentManager.deleteRecentProfileAndMenuItem(app.profileId);
            app.profileId = previousProfileId;
            // Startup data and language pack must follow the restored profile id, so each is
            // reloaded after it.
            app.startupData = app.dh.getStartupData(app.profileId );
            app.switchLanguagePack();
            if (progressBar != null)
                progressBar.setVisibility(View.GONE);
            // Hides the splash, which may already be visible when doStartup fails after
            // showSplashRunnable.
            findViewById(R.id.rlSplashContainer).setVisibility(View.GONE);
            getSupportActionBar().show();

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Covers the screen during startup and hides the action bar, which finishSetupRunnable shows
     * again.
     */
    private Runnable showSplashRunnable = new Runnable() {
        public void run() {
            RelativeLayout splashContainer = findViewById(R.id.rlSplashContainer);
            splashContainer.setVisibility(View.VISIBLE);
            getSupportActionBar().hide();
        }
    };

    private Runnable showConfigProgressRunnable = new Runnable() {
        public void run() {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }
            // Replaces the indeterminate dialog with a non-cancelable horizontal one that starts
            // at 0 and is handed to doPreSeedImages.
            progressDialog = new ProgressDialog(HomeViewCMAUTHSetupUniversityCredentials.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)));
            progressDialog.setMessage(DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)));
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
            progressDialog.show();

            Runnable runnable = new Runnable() {
                public void run() {
                    doPreSeed();
                }
            };

            // Image pre-seeding and the tutorial wait run on their own thread, so the UI thread
            // stays free to show the tutorial.
            Thread thread = new Thread(null, runnable, "preSeedImages");
            thread.start();
        }
    };

    /**
     * Runs on the "preSeedImages" thread. Home opens only after images are pre-seeded and the
     * tutorial gate is released.
     */
    public void doPreSeed() {
        cmApp app = ((cmApp) getApplication());
        app.doPreSeedImages(this, progressDialog);

        if (!cmApp.hasShowTutorialPage) {
            // Let it continue, when the tutorial page is displayed: TutorialPage.release() sets the
            // flag and notifies the boxed instance the field held, and the flag is checked again
            // under that instance's lock, so a release just before the wait is not missed.
            Boolean shown = cmApp.hasShowTutorialPage;
            synchronized (shown) {
                try {
                    while (!cmApp.hasShowTutorialPage) shown.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached after an interrupted wait as well, so home opens even then.
        runOnUiThread(openHomeRunnable);
    }

    private Runnable openHomeRunnable = new Runnable() {
        public void run() {
            cmApp app = ((cmApp) getApplication());

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }

            // Registers this screen again before home opens, so it can be found in the shared map
            // afterwards.
            app.screensToFinish.put("UNIAUTHSETUP", HomeViewCMAUTHSetupUniversityCredentials.this);

            Intent intent = new Intent(HomeViewCMAUTHSetupUniversityCredentials.this, FragmentHolder.class);
            startActivity(intent);

            // The new home screen starts with an empty history.
            app.clearHistoryList();
        }
    };

    /** The social sign-in's return link (SocialLoginReturn) brings the token back here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // String.valueOf turns missing data into the text "null" instead of throwing.
        new SSOLoginWebViewClient(this).handleCallback(String.valueOf(intent.getData()));
    }

    @Override
    public void onBackPressed() {
        cmApp app = ((cmApp) getApplication());
        // Leaving by the back key removes this screen's entry from the map of screens to finish.
        app.screensToFinish.remove("UNIAUTHSETUP");
        super.onBackPressed();

    }

}
