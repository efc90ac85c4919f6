/*
 * Tests which screen the startup activity Main opens in three cases. A fresh install fetches
 * profile groups and asks for one. An already set-up profile goes straight to FragmentHolder. An
 * unreachable server shows CriticalError with a retry back to Main. startMain builds Main and
 * polls its started activities, so each test only sets up the app state and the server before
 * calling it.
 */
package com.pelnobex.campusm.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnobex.campusm.TestServer;
import com.pelnobex.campusm.activity.CriticalError;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cmApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** Runs Main and returns the screen it starts (waiting for its server call). */
    static Intent startMain() throws InterruptedException {
        // setup() takes the activity through create, start and resume.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Polls up to 200 times at 25 ms, about 5 s, for Main's server call to finish and a screen
        // to start.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(main).getNextStartedActivity();
            // Starts of UploadEventsJobService are skipped, since only a screen counts as Main's
            // result.
            if (next != null && !next.getComponent().getClassName().endsWith("UploadEventsJobService")) {
                return next;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("Main opened no screen");
    }

    @Test
    public void freshInstallFetchesTheGroupsAndAsksForOne() throws Exception {
        TestServer.start();
        Intent next = startMain();
        assertEquals(SelectProfileGroup.class.getName(), next.getComponent().getClassName());
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        // The test server offers five profile groups, and the app name is taken from the same
        // response.
        assertEquals(5, app.profileGroups.size());
        assertEquals("LSBU campusM", app.appName);
    }

    @Test
    public void setUpProfileOpensHome() throws Exception {
        TestServer.start();
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        // Fetches groups, picks the guest profile, sets up an anonymous user and runs startup.
        // Main should then skip the group choice.
        app.doGetProfileGroups();
        app.profileId = "P-GUEST";
        app.doSetupAnonUser(null);
        app.doStartup(null, true, true);
        assertEquals(FragmentHolder.class.getName(), startMain().getComponent().getClassName());
    }

    @Test
    public void noServerShowsTheErrorScreenWithRetry() throws Exception {
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        // Nothing listens on port 1 of localhost, so every server call fails.
        app.defaults.setProperty("baseURL", "http://localhost:1/campusm");
        Intent next = startMain();
        assertEquals(CriticalError.class.getName(), next.getComponent().getClassName());
        // CriticalError carries the Intent to run on retry, which must restart Main.
        Intent retry = next.getParcelableExtra(CriticalError.EXTRA_ACTION);
        assertNotNull(retry);
        assertEquals(Main.class.getName(), retry.getComponent().getClassName());
    }
}
