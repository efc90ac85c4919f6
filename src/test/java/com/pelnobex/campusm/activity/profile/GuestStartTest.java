/*
 * Tests picking the Guest group on a first run from Main. In the good path, the app registers a
 * new guest person, opens home after the tutorial, records P-GUEST as the most recent profile and
 * takes its home URL from the server's startup data. Two failure tests poll until profileId is
 * cleared. With the base URL pointing where no server listens, they check that the setup rolls
 * back and no screen is started. With empty startup data, they check that the group list is shown
 * again, and the data is restored in a finally block.
 */
package com.pelnobex.campusm.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.pelnobex.campusm.FirstRunFlow;
import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.Main;
import com.pelnobex.campusm.startup.TutorialPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guest group picked on the first-run screen registers a guest and opens home. */
@RunWith(RobolectricTestRunner.class)
public class GuestStartTest {

    /**
     * Opens Main on the given app and follows it to SelectProfileGroup, which the first run
     * starts.
     */
    private SelectProfileGroup groupsFromMain(cmApp app) throws Exception {
        FirstRunFlow.open(Main.class, new Intent(app, Main.class));
        return FirstRunFlow.open(SelectProfileGroup.class, FirstRunFlow.awaitStarted(SelectProfileGroup.class)).get();
    }

    @Test
    public void guestGetsANewPersonAndHomeOpens() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        SelectProfileGroup groups = groupsFromMain(app);
        FirstRunFlow.row((ViewGroup) groups.findViewById(R.id.profilelist), "Guest").performClick();

        FirstRunFlow.open(TutorialPage.class, FirstRunFlow.awaitStarted(TutorialPage.class));
        FirstRunFlow.awaitStarted(FragmentHolder.class);
        JsonObject person = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("people").getAsJsonObject(app.personId);
        assertEquals("P-GUEST", person.get("profileId").getAsString());
        // The guest's email comes from the server, and the app keeps the same value.
        assertEquals(person.get("email").getAsString(), app.email);
        assertEquals("P-GUEST", app.getRecentManager().getRecentProfiles().get(0).getProfileId());
        // expand fills {server} with the test server's address, so the expected URL matches
        // however the server was started.
        assertEquals(TestServer.start().expand("{server}/home/P-GUEST.html"), app.startupData.get("homeUrl"));
    }

    @Test
    public void failedSetupAgainstAStoppedServerRollsTheProfileBack() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        SelectProfileGroup groups = groupsFromMain(app);
        // Port 1 on localhost has no listener, so the setup's requests fail to connect.
        app.defaults.setProperty("baseURL", "http://localhost:1/campusm"); // no server listens there
        FirstRunFlow.row((ViewGroup) groups.findViewById(R.id.profilelist), "Guest").performClick();

        // Polls up to 200 times, settling between checks, until the profile set by the tap is
        // cleared. If the profile is already null, the loop ends at once.
        for (int i = 0; i < 200 && app.profileId != null; i++) {
            FirstRunFlow.settle(30);
        }
        // A longer settle after the loop lets any work left by the rollback finish before the
        // assertions.
        FirstRunFlow.settle(200);
        assertNull(app.profileId);
        assertNull(app.personId);
        // No next started activity means the failed setup opened neither the tutorial nor home.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(app.profileDoneStartup.containsKey("P-GUEST"));
    }

    @Test
    public void failedStartupAfterTheGuestSetupShowsTheGroupsAgain() throws Exception {
        cmApp app = FirstRunFlow.fresh();
        SelectProfileGroup groups = groupsFromMain(app);
        JsonObject startups = TestServer.start().data().getAsJsonObject("core").getAsJsonObject("startupData");
        JsonObject guest = startups.getAsJsonObject("P-GUEST");
        startups.add("P-GUEST", new JsonObject()); // the server has no startup data for the profile
        try {
            FirstRunFlow.row((ViewGroup) groups.findViewById(R.id.profilelist), "Guest").performClick();
            // Same polling as above: the startup fails after setup, and the wait is for the app to
            // clear the profile.
            for (int i = 0; i < 200 && app.profileId != null; i++) {
                FirstRunFlow.settle(30);
            }
            FirstRunFlow.settle(200);
            assertNull(app.profileId);
            assertEquals(View.GONE, groups.findViewById(R.id.rlSplashContainer).getVisibility());
            assertTrue(groups.getSupportActionBar().isShowing());
        } finally {
            startups.add("P-GUEST", guest);
        }
    }
}
