package com.pelnobex.campusm.util;

import static com.pelnobex.campusm.SignedInFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.AvailableProfile;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.TutorialPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Profile switch from a page action; OAuth login of a group. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileHelperTest {

    @Test
    public void switchToANewProfileSetsItUpAndOpensHome() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        FragmentHolder fh = openHome();
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-GUEST");
        Intent home = waitForStart(fh, FragmentHolder.class);
        assertNotNull(home);
        // A profile not set up before is recorded in profileDoneStartup, and the server's person
        // record moves to it; the home URL then comes from the new profile's startup data.
        assertEquals("P-GUEST", app.profileId);
        assertTrue(app.profileDoneStartup.containsKey("P-GUEST"));
        assertEquals("P-GUEST", person(app.personId).get("profileId").getAsString());
        assertTrue(app.startupData.get("homeUrl").endsWith("/home/P-GUEST.html"));
    }

    @Test
    public void confirmedSwitchToAProfileSetUpBeforeNeedsNoSetup() throws Exception {
        // Signing in on P-GUEST first marks it as set up, so the later switch back to it can skip
        // setup.
        signInStudent("P-GUEST");
        cmApp app = signInStudent("P-STUDENT");
        FragmentHolder fh = openHome();
        // The link asks for confirmation with its own URL-encoded message, decoded to "Go to
        // guest?"; until the positive button is pressed the profile stays P-STUDENT.
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-GUEST&prompt_confirm=Y&prompt_confirm_message=Go%20to%20guest%3F");
        AlertDialog confirm = (AlertDialog) waitForDialog(null);
        assertEquals("Go to guest?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        assertEquals("P-STUDENT", app.profileId);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForStart(fh, FragmentHolder.class));
        assertEquals("P-GUEST", app.profileId);
        assertTrue(app.startupData.get("homeUrl").endsWith("/home/P-GUEST.html"));
        // no setup ran: the server still has the person on the profile set up last
        assertEquals("P-STUDENT", person(app.personId).get("profileId").getAsString());
    }

    @Test
    public void switchBackToASignedInGroupGoesToTheProfileTheRolesAllow() throws Exception {
        // The same staff user signs in on P-STAFF and then on P-GUEST; asking afterwards for
        // P-STUDENT lands on P-STAFF, the profile that user's staff role allows.
        signIn("P-STAFF", "b.staff@example.ac.uk", "Bea", "Staff", "secret2", "staff");
        cmApp app = signIn("P-GUEST", "b.staff@example.ac.uk", "Bea", "Staff", "secret2", "staff");
        FragmentHolder fh = openHome();
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-STUDENT");
        assertNotNull(waitForStart(fh, FragmentHolder.class));
        assertEquals("P-STAFF", app.profileId);
        assertEquals("P-STAFF", person(app.personId).get("profileId").getAsString());
    }

    @Test
    public void offlineSwitchToANewProfileSaysNotConnectedAndStays() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        FragmentHolder fh = openHome();
        // Clearing the active network makes the device look offline; a profile never set up needs
        // the server, so the switch shows the not-connected message and leaves the profile, home
        // URL and setup record as they were.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-GUEST");
        // The progress dialog shown first is kept both to wait for a later dialog than it and to
        // check that it closes.
        Dialog progress = ShadowDialog.getLatestDialog();
        AlertDialog alert = (AlertDialog) waitForDialog(progress);
        assertNotNull(alert);
        assertEquals(fh.getString(com.pelnobex.campusm.lsbuni.R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        waitUntil(() -> !progress.isShowing());
        assertEquals("P-STUDENT", app.profileId);
        assertTrue(app.startupData.get("homeUrl").endsWith("/home/P-STUDENT.html"));
        assertFalse(app.profileDoneStartup.containsKey("P-GUEST"));
    }

    @Test
    public void switchWhoseStartupFailsAfterSetupStaysOnTheProfileInUse() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        // The test server's live data is edited in place: P-GUEST's startup data is swapped for an
        // empty object and put back in finally, so other tests see the original.
        JsonObject startups = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("startupData");
        JsonObject guest = startups.getAsJsonObject("P-GUEST");
        startups.add("P-GUEST", new JsonObject()); // the server has no startup data for the profile
        try {
            FragmentHolder fh = openHome();
            homePageOpens(fh, "campusm://switchprofile?profile_id=P-GUEST");
            Dialog progress = ShadowDialog.getLatestDialog();
            waitUntil(() -> !progress.isShowing());
            assertEquals("P-STUDENT", app.profileId);
            assertTrue(app.startupData.get("homeUrl").endsWith("/home/P-STUDENT.html"));
            // Staying put means the action bar is still shown and no activity was started.
            assertTrue(fh.getSupportActionBar().isShowing());
            assertNull(shadowOf(fh).getNextStartedActivity());
        } finally {
            startups.add("P-GUEST", guest);
        }
    }

    @Test
    public void switchToAnUnknownProfileShowsTheErrorMessage() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        FragmentHolder fh = openHome();
        // With show_profile_switch_error_message=Y, an unknown profile shows the link's own
        // message, URL-decoded to "No such profile".
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-NONE&show_profile_switch_error_message=Y&profile_switch_error_message=No%20such%20profile");
        AlertDialog error = (AlertDialog) waitForDialog(null);
        assertEquals("No such profile", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertEquals("P-STUDENT", app.profileId);
        assertNull(shadowOf(fh).getNextStartedActivity());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal queued by the button click run before the
        // dialog is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(error.isShowing());
    }

    /** Switches to the OAuth group's profile and signs in at the stand-in provider as the user. */
    private static FragmentHolder oauthSignIn(String user, String password) throws Exception {
        signInStudent("P-STUDENT");
        FragmentHolder fh = openHome();
        homePageOpens(fh, "campusm://switchprofile?profile_id=P-OA-STUDENT");
        Dialog signIn = waitForDialog(null);
        WebView page = findWebView(signIn.getWindow().getDecorView());
        // The sign-in dialog's WebView must have loaded the authorise endpoint on the test server.
        String authorise = shadowOf(page).getLastLoadedUrl();
        assertTrue(authorise.startsWith(TestServer.start().url() + "/oauth/authorise?"));
        // the user signs in on the provider's page: its form posts and redirects with the code
        String state = android.net.Uri.parse(authorise).getQueryParameter("state");
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.start().url() + "/oauth/authorise").openConnection();
        // Redirects are not followed, so the 302 and its Location header, which carries the code,
        // can be read.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + user + "&password=" + password + "&state=" + state
                + "&redirect_uri=" + OAuthHelper.REDIRECT_URI).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        String redirect = c.getHeaderField("Location");
        // The redirect is given to the WebView's client as a navigation would be; true means the
        // client claimed the URL and carries the sign-in on from there.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        return fh;
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null if there
     * is none.
     */
    private static WebView findWebView(android.view.View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void oauthUserWithOneProfileIsSetUpOnIt() throws Exception {
        // astudent has exactly one profile, so sign-in sets it up directly and home opens; the
        // OAuth access token is stored under OAUTH1.
        FragmentHolder fh = oauthSignIn("astudent", "secret1");
        assertNotNull(waitForStart(fh, FragmentHolder.class));
        cmApp app = (cmApp) fh.getApplication();
        assertEquals("P-OA-STUDENT", app.profileId);
        assertTrue(app.hasUsedOAuthProfile);
        assertEquals("a.student@example.ac.uk", app.email);
        assertEquals("P-OA-STUDENT", person(app.personId).get("profileId").getAsString());
        assertNotNull(app.getToken("OAUTH1", "accessToken", null));
    }

    @Test
    public void oauthUserWithTwoProfilesChoosesOneAndHomeOpens() throws Exception {
        cmApp.hasShowTutorialPage = Boolean.FALSE; // a process that has shown no tutorial yet, so home waits for it
        FragmentHolder fh = oauthSignIn("bstaff", "secret2");
        // bstaff has two profiles, so a chooser opens instead, with the group index, email and
        // person id as extras, while the app stays on P-STUDENT.
        Intent choose = waitForStart(fh, AvailableProfile.class);
        assertNotNull(choose);
        cmApp app = (cmApp) fh.getApplication();
        assertEquals(app.profileGroups.indexOf(app.getProfileGroupByProfileID("P-OA-STAFF")), choose.getIntExtra("profileGroupIndex", -1));
        assertEquals("b.staff@example.ac.uk", choose.getStringExtra("email"));
        assertEquals("P2002", choose.getStringExtra("personId"));
        assertNotNull(app.oaHelper);
        assertEquals("P-STUDENT", app.profileId);
        // the pick: set up, the tutorial shown, home
        AvailableProfile pick = Robolectric.buildActivity(AvailableProfile.class, choose).setup().get();
        // Picking the row leads to the tutorial page, which must be built and set up before home
        // starts.
        FirstRunFlow.row(pick.findViewById(R.id.availableprofile_list), "Staff (partner)").performClick();
        Robolectric.buildActivity(TutorialPage.class, waitForStart(pick, TutorialPage.class)).setup();
        assertNotNull(waitForStart(pick, FragmentHolder.class));
        assertEquals("P-OA-STAFF", person(app.personId).get("profileId").getAsString());
        assertNotNull(app.getToken("OAUTH1", "accessToken", null));
    }

    @Test
    public void oauthUserWithNoProfileGetsTheFailureMessage() throws Exception {
        // noprofile has no profile, so an alert with the failure text follows the progress dialog
        // and the app stays on P-STUDENT.
        FragmentHolder fh = oauthSignIn("noprofile", "secret3");
        Dialog progress = ShadowDialog.getLatestDialog();
        AlertDialog alert = (AlertDialog) waitForDialog(progress);
        assertEquals("Your account has no profile in this app", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals("P-STUDENT", ((cmApp) fh.getApplication()).profileId);
    }
}
