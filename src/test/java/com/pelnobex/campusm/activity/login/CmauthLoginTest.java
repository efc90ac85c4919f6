/*
 * Drives the CMAUTH sign-in screen under Robolectric from a fresh first run to the home screen,
 * and checks the results against the test server's data. In the web-view path, the screen loads
 * the group's sign-in page. FirstRunFlow.signInAtPage submits the user's details there and returns
 * a callback URL, and passing that URL to the web view's client hands the token to the app. In the
 * browser path, the screen starts a VIEW intent instead; the test builds the app link from the
 * returned link and token, and opens SocialLoginReturn, which starts the sign-in screen again.
 * Tests that edit the server's shared data undo the edit in a finally block, so later tests see it
 * unchanged.
 */
package com.pelnobex.campusm.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.SignedInFixture;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.LoginTermsOfUseForProfile;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import stubserver.StubServer;

/** CMAUTH login through the stand-in sign-in page, in the web view and in the browser (social). */
@RunWith(RobolectricTestRunner.class)
public class CmauthLoginTest {

    /**
     * Builds the intent for the sign-in screen of the profile group at index 3. This is the group
     * whose authAccess the tests below edit, through profileGroups.get(3) in the app or the
     * server's profileGroups array.
     */
    private static Intent cmauthGroup(cmApp app) {
        return new Intent(app, HomeViewCMAUTHSetupUniversityCredentials.class).putExtra("profileGroupIndex", 3);
    }

    /**
     * Covers the web-view path from start to finish. The loaded page is the server URL plus the
     * group's SSO path, with the app's callback as its redirect. After the callback is handled,
     * the student profile is in use, the CMAUTH1 token equals the callback's token parameter, and
     * the server's person record holds the student's email and profile.
     */
    @Test
    public void signInPageCallbackTokenSetsUpTheStudentProfile() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        HomeViewCMAUTHSetupUniversityCredentials screen = FirstRunFlow.open(HomeViewCMAUTHSetupUniversityCredentials.class, cmauthGroup(app)).get();
        WebView web = screen.findViewById(R.id.webView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(app.defaults.getProperty("serverUrl") + "/cmauth/sso/G-CMAUTH?redirect=campusm-cmauth://callback", page);

        String callback = FirstRunFlow.signInAtPage(page, "astudent", "secret1");
        // A true result shows the client takes the callback URL itself instead of letting the web
        // view load it; this call is what starts the profile setup.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));

        // The setup starts the tutorial page first, and the test opens it so the flow can go on to
        // FragmentHolder.
        FirstRunFlow.open(TutorialPage.class, FirstRunFlow.awaitStarted(TutorialPage.class));
        FirstRunFlow.awaitStarted(FragmentHolder.class);
        assertEquals("P-CM-STUDENT", app.profileId);
        assertEquals(Uri.parse(callback).getQueryParameter("token"), app.getCMAUTHToken("CMAUTH1").get("token"));
        // The person is looked up in the server's own data by the personId the app received, so
        // this checks what the server stored and not only the app's state.
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(app.personId);
        assertEquals("a.student@example.ac.uk", person.get("email").getAsString());
        assertEquals("P-CM-STUDENT", person.get("profileId").getAsString());
    }

    /**
     * Covers the browser (social) path. With socialLoginRedirect set, opening the screen starts a
     * VIEW intent carrying platform=android instead of loading the web view, and the flow ends at
     * the profile choice with the token passed along and stored.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void socialSignInReturnLinkCompletesTheLogin() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        // Setting socialLoginRedirect on group 3's authAccess switches the screen to the browser
        // path. The value is the link-service URL with the app's callback URL-encoded inside it,
        // and the whole string is encoded once more.
        HashMap<String, Object> auth = (HashMap<String, Object>) ((HashMap<String, Object>) app.profileGroups.get(3)).get("authAccess");
        auth.put("socialLoginRedirect", Uri.encode("https://links.example.org/?link=" + Uri.encode("campusm-cmauth://callback")));
        ActivityController<HomeViewCMAUTHSetupUniversityCredentials> screen = FirstRunFlow.open(HomeViewCMAUTHSetupUniversityCredentials.class, cmauthGroup(app));

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("android", browser.getData().getQueryParameter("platform"));
        // The URL returned after sign-in carries link and token query parameters, which the next
        // step joins into the app link.
        Uri back = Uri.parse(FirstRunFlow.signInAtPage(browser.getData().toString(), "bstaff", "secret2"));
        // the link service (a stand-in: the test) opens the app link with the token
        Intent appLink = new Intent(Intent.ACTION_VIEW, Uri.parse(back.getQueryParameter("link") + "?token=" + back.getQueryParameter("token")));
        // Resolving the link through the package manager checks that the app's manifest routes the
        // callback scheme to SocialLoginReturn before the test opens it.
        ResolveInfo handler = app.getPackageManager().resolveActivity(appLink, 0);
        assertEquals(SocialLoginReturn.class.getName(), handler.activityInfo.name);
        FirstRunFlow.open(SocialLoginReturn.class, appLink.setClassName(app, handler.activityInfo.name));
        // SocialLoginReturn starts the sign-in screen again, and newIntent delivers that intent to
        // the screen already open so it can go on with the token.
        screen.newIntent(FirstRunFlow.awaitStarted(HomeViewCMAUTHSetupUniversityCredentials.class));

        // For this user the flow ends at HomeViewProfileAvailableProfile, whose intent carries the
        // email and the same token as the return link; the token is also stored under CMAUTH1.
        Intent choice = FirstRunFlow.awaitStarted(HomeViewProfileAvailableProfile.class);
        assertEquals("b.staff@example.ac.uk", choice.getStringExtra("email"));
        assertEquals(back.getQueryParameter("token"), choice.getStringExtra("cmAuthToken"));
        assertEquals(back.getQueryParameter("token"), app.getCMAUTHToken("CMAUTH1").get("token"));
    }

    /** The user signs in at the browser's page; the link service opens the app's return link with the token. */
    private static Intent returnLink(cmApp app, Uri page, String user, String password) throws Exception {
        // Unlike the test above, this builds the intent for SocialLoginReturn directly, without
        // resolving the link. It returns the intent that SocialLoginReturn starts for the sign-in
        // screen, and the caller opens it.
        Uri back = Uri.parse(FirstRunFlow.signInAtPage(page.toString(), user, password));
        FirstRunFlow.open(SocialLoginReturn.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(back.getQueryParameter("link") + "?token=" + back.getQueryParameter("token"))).setClass(app, SocialLoginReturn.class));
        return FirstRunFlow.awaitStarted(HomeViewCMAUTHSetupUniversityCredentials.class);
    }

    /**
     * Runs the social path from Main on a first run. The server's own group 3 gets a redirect and
     * a failure message. A first sign-in by a user with no matching profile shows that message as
     * the alert, and a second sign-in by the student, from the same browser page, finishes the
     * setup.
     */
    @Test
    public void firstRunSocialSignInSaysTheGroupsMessageForNoProfileAndOpensHomeForOne() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        // This edits the server's shared data, so the finally block removes both properties again
        // for later tests.
        JsonObject auth = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("orgs").getAsJsonObject("LSBU")
                .getAsJsonArray("profileGroups").get(3).getAsJsonObject().getAsJsonObject("authAccess");
        auth.addProperty("socialLoginRedirect", Uri.encode("https://links.example.org/?link=" + Uri.encode("campusm-cmauth://callback")));
        auth.addProperty("authFailureMessage", "No profile of this app is open to you");
        try {
            FirstRunFlow.open(Main.class, new Intent(app, Main.class));
            SelectProfileGroup groups = FirstRunFlow.open(SelectProfileGroup.class, FirstRunFlow.awaitStarted(SelectProfileGroup.class)).get();
            FirstRunFlow.row((ViewGroup) groups.findViewById(R.id.profilelist), "Single sign-on").performClick();
            FirstRunFlow.open(LoginTermsOfUseForProfile.class, FirstRunFlow.awaitStarted(LoginTermsOfUseForProfile.class));
            FirstRunFlow.open(SetupCredentialsCMAUTHViewController.class, FirstRunFlow.awaitStarted(SetupCredentialsCMAUTHViewController.class));
            // The CMAUTH setup screen starts the browser. Its page URL is kept so both sign-ins
            // below use the same page.
            Uri page = shadowOf(app).getNextStartedActivity().getData();

            FirstRunFlow.open(HomeViewCMAUTHSetupUniversityCredentials.class, returnLink(app, page, "noprofile", "secret3"));
            assertEquals("No profile of this app is open to you", FirstRunFlow.awaitAlert());

            Intent login = returnLink(app, page, "astudent", "secret1");
            FirstRunFlow.open(HomeViewCMAUTHSetupUniversityCredentials.class, login);
            FirstRunFlow.open(TutorialPage.class, FirstRunFlow.awaitStarted(TutorialPage.class));
            FirstRunFlow.awaitStarted(FragmentHolder.class);
            assertEquals("P-CM-STUDENT", app.profileId);
            assertEquals(login.getData().getQueryParameter("token"), app.getCMAUTHToken("CMAUTH1").get("token"));
        } finally {
            auth.remove("socialLoginRedirect");
            auth.remove("authFailureMessage");
        }
    }

    /** Signs the student in at the web view's sign-in page of the CMAUTH group; returns the screen. */
    private static HomeViewCMAUTHSetupUniversityCredentials signedIn(cmApp app) throws Exception {
        HomeViewCMAUTHSetupUniversityCredentials screen = FirstRunFlow.open(HomeViewCMAUTHSetupUniversityCredentials.class, cmauthGroup(app)).get();
        WebView web = screen.findViewById(R.id.webView);
        String callback = FirstRunFlow.signInAtPage(shadowOf(web).getLastLoadedUrl(), "astudent", "secret1");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
        return screen;
    }

    /**
     * Points group 3's authEndpoint at a route that answers with an empty loginResponse. After
     * sign-in, the screen shows the unknown-error text as the alert and hides its progress view
     * instead of leaving it showing.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aRolesAnswerOfAnotherShapeHidesTheSpinnerAndSaysSo() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        StubServer server = TestServer.start();
        // The route answers 200 with a loginResponse element in the server's namespace but no
        // children, which is well-formed but of another shape than a roles answer.
        server.route("/roles-empty-answer", r -> StubServer.Response.text(200, "text/xml; charset=utf-8", "<loginResponse xmlns='" + StubServer.NS + "'/>"));
        ((HashMap<String, Object>) ((HashMap<String, Object>) app.profileGroups.get(3)).get("authAccess")).put("authEndpoint", server.url() + "/roles-empty-answer");
        HomeViewCMAUTHSetupUniversityCredentials screen = signedIn(app);
        assertEquals(DataHelper.getDatabaseString(app.getString(R.string.lp_unknownError)), FirstRunFlow.awaitAlert());
        assertEquals(View.GONE, screen.findViewById(R.id.progress).getVisibility());
    }

    /**
     * Empties the student's startup data on the server, so the setup succeeds but the startup
     * after it fails. The app first takes P-CM-STUDENT and then drops back to null, and the screen
     * hides the splash and shows its action bar again.
     */
    @Test
    public void startupFailingAfterSetupTakesTheSplashDown() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        JsonObject startups = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("startupData");
        JsonObject student = startups.getAsJsonObject("P-CM-STUDENT");
        startups.add("P-CM-STUDENT", new JsonObject()); // the server has no startup data for the profile
        try {
            HomeViewCMAUTHSetupUniversityCredentials screen = signedIn(app);
            // Waiting for the profile to be set before waiting for null makes sure the second wait
            // sees the rollback after setup, not the null from before it.
            SignedInFixture.waitUntil(() -> "P-CM-STUDENT".equals(app.profileId));
            SignedInFixture.waitUntil(() -> app.profileId == null);
            assertNull(app.profileId);
            assertEquals(View.GONE, screen.findViewById(R.id.rlSplashContainer).getVisibility());
            assertTrue(screen.getSupportActionBar().isShowing());
        } finally {
            // Puts the saved object back so later tests get the student's startup data.
            startups.add("P-CM-STUDENT", student);
        }
    }
}
