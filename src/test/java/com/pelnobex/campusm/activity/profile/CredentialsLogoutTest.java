package com.pelnobex.campusm.activity.profile;

import static com.pelnobex.campusm.SignedInFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.startup.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** J12 from a credentials screen: the CMAUTH sign-in screen's log-out menu. */
@RunWith(RobolectricTestRunner.class)
public class CredentialsLogoutTest {

    @Test
    public void cmauthScreenLogoutClearsTheTokenAndGoesToTheStart() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        app.setCMAUTHToken("CMAUTH1", jwt("astudent", System.currentTimeMillis() / 1000 + 3600));
        Intent open = new Intent(app, SetupCredentialsCMAUTHViewController.class)
                .putExtra("profileGroupIndex", app.profileGroups.indexOf(app.getProfileGroupByProfileID("P-CM-STUDENT")));
        SetupCredentialsCMAUTHViewController screen = Robolectric.buildActivity(SetupCredentialsCMAUTHViewController.class, open).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(1)));
        AlertDialog sure = (AlertDialog) waitForDialog(null);
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        WebView blank = screen.findViewById(R.id.logoutwebview);
        shadowOf(blank).getWebViewClient().onPageFinished(blank, app.startupData.get("webHost"));
        assertEquals("javascript:localStorage.clear();", shadowOf(blank).getLastLoadedUrl());
        assertNotNull(waitForStart(screen, Main.class));
        assertNull(app.getCMAUTHToken("CMAUTH1"));
        assertNull(app.profileId);
    }
}
