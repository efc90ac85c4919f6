/*
 * Tests a first run into the Visitors group, which holds two profiles. Main leads to
 * SelectProfileGroup, and the Visitors row opens AvailableProfile with both profiles listed.
 * Tapping Applicant sets P-APPLICANT at once and opens LoginUserInput. After the details are
 * submitted, the flow reaches home, the server stores the person with the entered email under
 * P-APPLICANT, and profileDoneStartup records the profile.
 */
package com.pelnobex.campusm.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.LoginUserInput;
import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A group of two profiles lists both; the one tapped asks for the user's details, is set up and opens home. */
@RunWith(RobolectricTestRunner.class)
public class AvailableProfileTest {

    @Test
    public void tappedProfileIsSetUpWithTheEnteredDetails() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        FirstRunFlow.open(Main.class, new Intent(app, Main.class));
        SelectProfileGroup groups = FirstRunFlow.open(SelectProfileGroup.class, FirstRunFlow.awaitStarted(SelectProfileGroup.class)).get();
        // The Visitors row is found by its title text; a group with more than one profile opens
        // the profile list instead of a login.
        FirstRunFlow.row((ViewGroup) groups.findViewById(R.id.profilelist), "Visitors").performClick();

        AvailableProfile profiles = FirstRunFlow.open(AvailableProfile.class, FirstRunFlow.awaitStarted(AvailableProfile.class)).get();
        ViewGroup list = profiles.findViewById(R.id.availableprofile_list);
        assertEquals(2, list.getChildCount());
        FirstRunFlow.row(list, "Applicant").performClick();
        // The profile id is set as soon as the row is tapped, before any details are entered.
        assertEquals("P-APPLICANT", app.profileId);

        LoginUserInput details = FirstRunFlow.open(LoginUserInput.class, FirstRunFlow.awaitStarted(LoginUserInput.class)).get();
        ((EditText) details.findViewById(R.id.email)).setText("dana.applicant@example.org");
        ((EditText) details.findViewById(R.id.firstName)).setText("Dana");
        ((EditText) details.findViewById(R.id.surname)).setText("Applicant");
        details.findViewById(R.id.login).performClick();

        FirstRunFlow.awaitStarted(FragmentHolder.class);
        // The person is read from the server's data by the personId the app received, so the check
        // covers what the server stored.
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(app.personId);
        assertEquals("dana.applicant@example.org", person.get("email").getAsString());
        assertEquals("P-APPLICANT", person.get("profileId").getAsString());
        assertTrue(app.profileDoneStartup.containsKey("P-APPLICANT"));
    }
}
