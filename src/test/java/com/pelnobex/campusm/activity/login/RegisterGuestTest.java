/*
 * Tests registration from a guest profile. A guest person is set up on P-GUEST, then
 * LoginFromAnonUser is opened for P-VISITOR; its login button leads to RegisterAnonUser, and
 * submitting that form ends on the home screen. The server record is then read by the original
 * guest's id, showing that this person now has the entered email, name and P-VISITOR profile, and
 * the app's profile and email follow.
 */
package com.pelnobex.campusm.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A guest registers for a profile that needs details; the server stores them and the app switches. */
@RunWith(RobolectricTestRunner.class)
public class RegisterGuestTest {

    @Test
    public void registrationStoresTheDetailsAndSwitchesToTheProfile() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        app.doGetProfileGroups();
        app.profileId = "P-GUEST";
        // doSetupAnonUser returns true once the guest is set up. The personId it leaves behind is
        // kept so the person can be looked up on the server afterwards.
        assertTrue(app.doSetupAnonUser(null)); // a guest in use
        String guest = app.personId;

        Intent intent = new Intent(app, LoginFromAnonUser.class).putExtra("selectProfileID", "P-VISITOR").putExtra("isForSwithchingGuestProfile", true);
        LoginFromAnonUser login = FirstRunFlow.open(LoginFromAnonUser.class, intent).get();
        login.findViewById(R.id.login).performClick();
        RegisterAnonUser register = FirstRunFlow.open(RegisterAnonUser.class, FirstRunFlow.awaitStarted(RegisterAnonUser.class)).get();
        // The register button's label matches the screen's title.
        assertEquals(register.getTitle().toString(), ((Button) register.findViewById(R.id.login)).getText().toString());
        ((EditText) register.findViewById(R.id.email)).setText("erin.guest@example.org");
        ((EditText) register.findViewById(R.id.password)).setText("pw-erin");
        ((EditText) register.findViewById(R.id.firstName)).setText("Erin");
        ((EditText) register.findViewById(R.id.surname)).setText("Guest");
        register.findViewById(R.id.login).performClick();

        // Registration ends on the home screen before the server data is read.
        FirstRunFlow.awaitStarted(FragmentHolder.class);
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(guest);
        assertEquals("erin.guest@example.org", person.get("email").getAsString());
        assertEquals("Erin", person.get("firstName").getAsString());
        assertEquals("P-VISITOR", person.get("profileId").getAsString());
        assertEquals("P-VISITOR", app.profileId);
        assertEquals("erin.guest@example.org", app.email);
        // isFinishing shows that LoginFromAnonUser closed itself once the registration went
        // through.
        assertTrue(login.isFinishing());
    }
}
