/*
 * Tests the LDAP sign-in screen for the profile group at index 2 under Robolectric. Each test
 * starts from a fresh first run with the screen open, types a user and password through logIn, and
 * checks either the profile the app ends on or the alert it shows. Alert texts are compared
 * through DataHelper.getDatabaseString, the way the app turns a resource into shown text. The last
 * test reads the screen's loginInProgress and progressDialog fields directly to see that a failed
 * login leaves the screen ready to try again.
 */
package com.pelnobex.campusm.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.SignedInFixture;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** LDAP login on HomeViewSetupUniversityCredentials against the stand-in directory. */
@RunWith(RobolectricTestRunner.class)
public class LdapLoginTest {

    private cmApp app;
    private HomeViewSetupUniversityCredentials screen;

    /**
     * Runs before each test, so every test gets a new app state and its own screen.
     */
    @Before
    public void openLogin() throws Exception {
        app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        Intent intent = new Intent(app, HomeViewSetupUniversityCredentials.class);
        intent.putExtra("profileGroupIndex", 2); // "Students and staff" (AUTHGROUP)
        screen = FirstRunFlow.open(HomeViewSetupUniversityCredentials.class, intent).get();
    }

    /**
     * Fills both fields and clicks login. The outcome comes later, so callers wait through
     * FirstRunFlow or SignedInFixture.
     */
    private void logIn(String user, String password) {
        ((EditText) screen.findViewById(R.id.email)).setText(user);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
    }

    /**
     * Turns a resource id into the text the app shows for it, so assertions compare the alert with
     * the same text the screen uses.
     */
    private String text(int id) {
        return DataHelper.getDatabaseString(app.getString(id));
    }

    /**
     * After a good login, the app holds P-STUDENT, the server stores the person, and the LDAP1
     * credentials keep the username. Switching to P-GUEST and back through switchprofile links
     * then opens home each time without the login screen.
     */
    @Test
    public void userWithOneMatchingProfileIsSetUpAndHomeOpensAndASwitchBackToItNeedsNoLogin() throws Exception {
        logIn("astudent", "secret1");
        FragmentHolder home = FirstRunFlow.open(FragmentHolder.class, FirstRunFlow.awaitStarted(FragmentHolder.class)).get();
        assertEquals("P-STUDENT", app.profileId);
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(app.personId);
        assertEquals("a.student@example.ac.uk", person.get("email").getAsString());
        assertEquals("P-STUDENT", person.get("profileId").getAsString());
        assertEquals("astudent", app.getCredentialsForServiceWithUserId("LDAP1", app).get("username"));
        // to the guest profile and back to the group: home again, no login screen
        SignedInFixture.homePageOpens(home, "campusm://switchprofile?profile_id=P-GUEST");
        home = FirstRunFlow.open(FragmentHolder.class, FirstRunFlow.awaitStarted(FragmentHolder.class)).get();
        assertEquals("P-GUEST", app.profileId);
        SignedInFixture.homePageOpens(home, "campusm://switchprofile?profile_id=P-STUDENT");
        FirstRunFlow.awaitStarted(FragmentHolder.class);
        assertEquals("P-STUDENT", app.profileId);
    }

    @Test
    public void wrongPasswordGivesThePasswordMessage() throws Exception {
        logIn("astudent", "not-secret");
        assertEquals(text(R.string.lp_password_error_msg), FirstRunFlow.awaitAlert());
        assertEquals(null, app.profileId);
    }

    @Test
    public void emptyPasswordAsksForIt() throws Exception {
        logIn("astudent", "");
        assertEquals(text(R.string.lp_enter_your_password), FirstRunFlow.awaitAlert());
    }

    @Test
    public void offlineGivesTheMustBeOnlineMessage() throws Exception {
        // Clearing the active network info makes the app see no connection, so it shows the
        // must-be-online message instead of logging in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn("astudent", "secret1");
        assertEquals(text(R.string.lp_mustBeOnline_toRegisterFor_thisProfile), FirstRunFlow.awaitAlert());
    }

    /**
     * The route answers with a returnStatus that has a desc but no type. Right after the click,
     * the login is in progress; the test then waits for the screen to clear the flag and drop its
     * progress dialog, so another attempt can start.
     */
    @Test
    public void aStatusWithoutItsTypeEndsTheLoginSoItCanBeTriedAgain() throws Exception {
        StubServer server = TestServer.start();
        server.route("/ldap-status-without-type", r -> StubServer.Response.text(200, "text/xml; charset=utf-8",
                "<loginResponse xmlns='" + StubServer.NS + "'><returnStatus><desc>Try later</desc></returnStatus></loginResponse>"));
        // The screen reads its endpoint from authAccess, so this login goes to the route added
        // above.
        screen.authAccess.put("authEndpoint", server.url() + "/ldap-status-without-type");
        logIn("astudent", "secret1");
        assertTrue(screen.loginInProgress);
        SignedInFixture.waitUntil(() -> !screen.loginInProgress);
        assertFalse(screen.loginInProgress);
        assertNull(screen.progressDialog);
    }
}
