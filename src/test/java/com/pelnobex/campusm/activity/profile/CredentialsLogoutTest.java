/*
 * Tests the log-out menu of the CMAUTH and LDAP credential screens, each starting from a student
 * already signed in through SignedInFixture. logOut opens the screen for the group of the profile
 * in use, picks the menu item, confirms the dialog and lets the log-out web view finish. It then
 * checks that the web view clears local storage and that the app is back at Main with no profile.
 * Each test first stores a credential of its kind so it can check that log-out removed it.
 */
package com.pelnobex.campusm.activity.profile;

import static com.pelnobex.campusm.SignedInFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The log-out menu of the CMAUTH and LDAP sign-in screens. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsLogoutTest {

    /** Menu "Log out" → OK on the screen of the profile's group: web storage cleared, back to the start. */
    private static void logOut(Class<? extends AppCompatActivity> type, cmApp app) throws Exception {
        // The group index is derived from the profile in use, so the screen opened is the one for
        // the group the student signed in through.
        Intent open = new Intent(app, type).putExtra("profileGroupIndex", app.profileGroups.indexOf(app.getProfileGroupByProfileID(app.profileId)));
        AppCompatActivity screen = Robolectric.buildActivity(type, open).setup().get();
        // A true result means the screen handled the menu item.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(1)));
        AlertDialog sure = (AlertDialog) waitForDialog(null);
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the OK click, which sets up the log-out
        // web view.
        ShadowLooper.idleMainLooper();
        WebView blank = screen.findViewById(R.id.logoutwebview);
        // Robolectric loads no pages, so the test calls onPageFinished itself, with the web host
        // from startup data, to make the client go on.
        shadowOf(blank).getWebViewClient().onPageFinished(blank, app.startupData.get("webHost"));
        assertEquals("javascript:localStorage.clear();", shadowOf(blank).getLastLoadedUrl());
        assertNotNull(waitForStart(screen, Main.class));
        assertNull(app.profileId);
    }

    @Test
    public void cmauthScreenLogoutClearsTheTokenAndGoesToTheStart() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        // The token expires an hour ahead (now in seconds since the epoch plus 3600), so it is
        // still valid until log-out removes it.
        app.setCMAUTHToken("CMAUTH1", jwt("astudent", System.currentTimeMillis() / 1000 + 3600));
        logOut(SetupCredentialsCMAUTHViewController.class, app);
        assertNull(app.getCMAUTHToken("CMAUTH1"));
    }

    @Test
    public void ldapScreenLogoutWipesTheProfileAndGoesToTheStart() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        app.setCredentialsForServiceWithUserId("LDAP1", "astudent", "secret1");
        logOut(SetupUniversityCredentials.class, app);
        assertFalse(app.profileDoneStartup.containsKey("P-STUDENT"));
        assertNull(app.getCredentialsForServiceWithUserId("LDAP1", app));
    }
}
