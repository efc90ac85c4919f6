/*
 * Tests the choice between profiles after an LDAP sign-in by a user who matches two profiles in
 * group 2. choiceAfterLogin makes P-STUDENT the profile in use, signs in the staff user, checks
 * the email on the intent the login starts, and opens the choice screen from it. One test picks
 * Staff and checks that the app and the server end on P-STAFF. The other empties P-STAFF's startup
 * data on the server so the startup fails after setup, and checks that the app returns to
 * P-STUDENT with the list shown again.
 */
package com.pelnobex.campusm.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.SignedInFixture;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An LDAP user with two matching profiles chooses one on HomeViewProfileAvailableProfile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileChoiceTest {

    /** The staff user, signed in again while on the student profile, at the profile choice. */
    private static HomeViewProfileAvailableProfile choiceAfterLogin(cmApp app) throws Exception {
        app.doGetProfileGroups();
        // Setting the profile directly stands for a user already on the student profile; both the
        // tick in the list and the rollback test depend on it.
        app.profileId = "P-STUDENT"; // the profile in use when the user logs in again
        Intent intent = new Intent(app, HomeViewSetupUniversityCredentials.class);
        intent.putExtra("profileGroupIndex", 2);
        HomeViewSetupUniversityCredentials login = FirstRunFlow.open(HomeViewSetupUniversityCredentials.class, intent).get();
        ((EditText) login.findViewById(R.id.email)).setText("bstaff");
        ((EditText) login.findViewById(R.id.password)).setText("secret2");
        login.findViewById(R.id.login).performClick();

        Intent choice = FirstRunFlow.awaitStarted(HomeViewProfileAvailableProfile.class);
        assertEquals("b.staff@example.ac.uk", choice.getStringExtra("email"));
        return FirstRunFlow.open(HomeViewProfileAvailableProfile.class, choice).get();
    }

    /**
     * Both rows are listed. The right-hand compound drawable (index 2) of a row's title marks the
     * profile in use, so Student has one and Staff does not.
     */
    @Test
    public void bothProfilesListedCurrentTickedTappedOneOpensHome() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        HomeViewProfileAvailableProfile screen = choiceAfterLogin(app);
        ViewGroup list = screen.findViewById(R.id.availableprofile_list);
        assertEquals(2, list.getChildCount());
        assertNotNull(((TextView) FirstRunFlow.row(list, "Student").findViewById(R.id.tvTitle)).getCompoundDrawables()[2]);
        assertNull(((TextView) FirstRunFlow.row(list, "Staff").findViewById(R.id.tvTitle)).getCompoundDrawables()[2]);

        FirstRunFlow.row(list, "Staff").performClick();
        FirstRunFlow.awaitStarted(FragmentHolder.class);
        assertEquals("P-STAFF", app.profileId);
        // profileDoneStartup holding P-STAFF shows that the startup for the new profile finished,
        // not only the switch.
        assertTrue(app.profileDoneStartup.containsKey("P-STAFF"));
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(app.personId);
        assertEquals("b.staff@example.ac.uk", person.get("email").getAsString());
        assertEquals("P-STAFF", person.get("profileId").getAsString());
    }

    @Test
    public void startupFailingAfterSetupGoesBackToTheProfileInUseWithTheListShown() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        HomeViewProfileAvailableProfile screen = choiceAfterLogin(app);
        JsonObject startups = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("startupData");
        JsonObject staff = startups.getAsJsonObject("P-STAFF");
        startups.add("P-STAFF", new JsonObject()); // the server has no startup data for the profile
        try {
            FirstRunFlow.row(screen.findViewById(R.id.availableprofile_list), "Staff").performClick();
            // The wait ends once the app is back on the profile set in choiceAfterLogin. The
            // splash being gone and the action bar showing mean the list is usable again.
            SignedInFixture.waitUntil(() -> "P-STUDENT".equals(app.profileId));
            assertEquals("P-STUDENT", app.profileId);
            assertEquals(View.GONE, screen.findViewById(R.id.rlSplashContainer).getVisibility());
            assertTrue(screen.getSupportActionBar().isShowing());
        } finally {
            // Restores the staff startup data for later tests.
            startups.add("P-STAFF", staff);
        }
    }
}
