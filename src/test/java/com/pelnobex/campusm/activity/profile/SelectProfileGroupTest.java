/*
 * Tests the profile-group list built from the groups the test server sends. Each test starts with
 * doGetProfileGroups done and SelectProfileGroup set up, finds a row by its title through row, and
 * checks either the screen contents or the intent the tap starts. A group with several profiles
 * leads to AvailableProfile with its index, and a login group leads to its terms screen with its
 * type and makes P-STUDENT the profile in use.
 */
package com.pelnobex.campusm.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectProfileGroupTest {

    private SelectProfileGroup screen;

    /**
     * Runs before each test, so every test sees a freshly built list from the same server data.
     */
    @Before
    public void showGroups() throws Exception {
        TestServer.start();
        ((cmApp) RuntimeEnvironment.getApplication()).doGetProfileGroups();
        screen = Robolectric.buildActivity(SelectProfileGroup.class).setup().get();
    }

    /**
     * Finds the row whose tvTitle text matches exactly, and fails the test with the description if
     * no row does.
     */
    private View row(String description) {
        ViewGroup list = screen.findViewById(R.id.profilelist);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tvTitle);
            if (description.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + description);
    }

    @Test
    public void listsTheGroupsWithTheWelcome() {
        assertEquals("LSBU campusM", ((TextView) screen.findViewById(R.id.universityname)).getText().toString());
        // The list holds five rows for the groups the server sends.
        assertEquals(5, ((ViewGroup) screen.findViewById(R.id.profilelist)).getChildCount());
    }

    @Test
    public void aGroupOfSeveralProfilesOpensTheProfileList() {
        row("Visitors").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AvailableProfile.class.getName(), next.getComponent().getClassName());
        // Visitors sits at index 1 of the groups, and that index is passed on so AvailableProfile
        // knows which group to list.
        assertEquals(1, next.getIntExtra("profileGroupIndex", -1));
    }

    @Test
    public void aLoginGroupOpensItsTermsWithItsType() {
        row("Students and staff").performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginTermsOfUseForProfile.class.getName(), next.getComponent().getClassName());
        assertEquals("AUTHGROUP", next.getStringExtra("profileGroupType"));
        // The tap already makes P-STUDENT the profile in use before the terms screen opens.
        assertEquals("P-STUDENT", ((cmApp) RuntimeEnvironment.getApplication()).profileId);
    }
}
