/*
 * Signs a student in, logs out from the Settings menu, and checks the wipe and the restart.
 * Confirming the logout loads a blank page on the webHost base URL. When that page finishes, local
 * storage is cleared and the profile, person and stored credentials are wiped. The test drains
 * every started activity and checks that Main was started exactly once. It then starts Main with
 * that same intent and expects it to reach SelectProfileGroup.
 */
package com.pelnobex.campusm.fragment;

import static com.pelnobex.campusm.SignedInFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.activity.profile.SelectProfileGroup;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Log out from Settings, then start again. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogoutTest {

    @Test
    public void logoutWipesTheProfileOnceAndTheAppStartsAgain() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        // Stores LDAP1 credentials so the test can check below that logout removes them.
        app.setCredentialsForServiceWithUserId("LDAP1", "astudent", "secret1");
        FragmentHolder fh = openHome();
        fh.navigate(FragmentHolder.PAGE_SETTINGS, null);
        ShadowLooper.idleMainLooper();
        Settings settings = (Settings) fh.getCurrentFragment();
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout)));
        AlertDialog sure = (AlertDialog) waitForDialog(null);
        // The confirmation must show the "are you sure you want to log out" text before anything
        // is wiped.
        assertEquals(fh.getString(R.string.lp_areYouSure_youWantto_logoutofApp), ((android.widget.TextView) sure.findViewById(android.R.id.message)).getText().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WebView blank = settings.getView().findViewById(R.id.logoutwebview);
        // The blank page is loaded with webHost as its base URL, so the localStorage clear applies
        // to that origin.
        assertEquals(app.startupData.get("webHost"), shadowOf(blank).getLastLoadDataWithBaseURL().baseUrl);
        // The shadow WebView never finishes a page itself, so the test calls onPageFinished to
        // carry on the logout.
        shadowOf(blank).getWebViewClient().onPageFinished(blank, app.startupData.get("webHost"));
        assertEquals("javascript:localStorage.clear();", shadowOf(blank).getLastLoadedUrl());

        Intent start = null;
        int starts = 0;
        // Drains the whole queue of started activities, so a second start of Main would be counted
        // rather than missed.
        for (Intent next = shadowOf(fh).getNextStartedActivity(); next != null; next = shadowOf(fh).getNextStartedActivity()) {
            if (Main.class.getName().equals(next.getComponent().getClassName())) {
                start = next;
                starts++;
            }
        }
        assertEquals("doLogout runs once and goes back to the start", 1, starts);
        assertNull(app.profileId);
        assertNull(app.personId);
        assertNull(app.getCredentialsForService("LDAP1"));
        assertTrue(app.profileDoneStartup.isEmpty());

        // Restarting from the captured intent checks that the app starts cleanly with no profile
        // and goes to profile group selection.
        Main main = Robolectric.buildActivity(Main.class, start).setup().get();
        assertNotNull(waitForStart(main, SelectProfileGroup.class));
    }
}
