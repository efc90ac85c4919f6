/*
 * Checks the guards that FragmentHolder applies when it opens for a signed-in profile, using the
 * SignedInFixture helpers. A CMAUTH token close to expiry forces a logout back to Main. A missing
 * token blanks the home page and shows a password prompt that reloads home on success, comes back
 * on a wrong password and can log out. With biometrics required on a secure device, the app
 * launches BiometricActivity. Both static FragmentHolder flags are cleared before each test, so
 * every test starts with them false.
 */
package com.pelnobex.campusm.activity;

import static com.pelnobex.campusm.SignedInFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.security.BiometricActivity;
import com.pelnobex.campusm.startup.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** FragmentHolder's resume guards (CMAUTH token expiry, missing token password prompt, biometric lock). */
@RunWith(RobolectricTestRunner.class)
public class ResumeGuardsTest {

    @Before
    public void reset() {
        FragmentHolder.setNotAuthorisingOnStartUp(false);
        FragmentHolder.askForBiometricOnResume = false;
    }

    @Test
    public void tokenAboutToExpireForcesLogout() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        // The expiry argument is the current Unix time in seconds plus 60, giving a token one
        // minute from running out.
        app.setCMAUTHToken("CMAUTH1", jwt("astudent", System.currentTimeMillis() / 1000 + 60));
        FragmentHolder fh = openHome();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(fh.getString(R.string.lp_forcelogout_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog starts Main and clears the profile id, the CMAUTH1 token and that
        // profile's startup record.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForStart(fh, Main.class));
        assertNull(app.profileId);
        assertNull(app.getCMAUTHToken("CMAUTH1"));
        assertFalse(app.profileDoneStartup.containsKey("P-CM-STUDENT"));
    }

    /** No token: blank home and the password prompt; returns the prompt's dialog with the password typed. */
    private static AlertDialog promptWith(FragmentHolder fh, String password) {
        cmApp app = (cmApp) fh.getApplication();
        // The not-authorising flag is set and home loads about:blank, because no token was
        // available when the page opened.
        assertTrue(FragmentHolder.isNotAuthorisingOnStartUp());
        assertEquals("about:blank", shadowOf(homeWebView(fh)).getLastLoadedUrl());
        AlertDialog prompt = app.passwordPromptDialog;
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return prompt;
    }

    @Test
    public void missingTokenPromptsForThePasswordAndReloadsHome() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        // An old password is set so the test can see it replaced by the typed one.
        app.password = "old-password";
        FragmentHolder fh = openHome();
        promptWith(fh, "secret1");
        // The password check finishes off the main thread, so this polls until the flag is
        // cleared. The home page then reloads with homeUrl and a token is stored.
        waitUntil(() -> !FragmentHolder.isNotAuthorisingOnStartUp());
        assertFalse(FragmentHolder.isNotAuthorisingOnStartUp());
        assertEquals("secret1", app.password);
        assertEquals(app.startupData.get("homeUrl"), shadowOf(homeWebView(fh)).getLastLoadedUrl());
        assertNotNull(app.getCMAUTHToken("CMAUTH1"));
    }

    @Test
    public void wrongPasswordBringsThePromptBack() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        FragmentHolder fh = openHome();
        AlertDialog first = promptWith(fh, "not-it");
        // A rejected password brings up a new prompt dialog, so the wait is for a different
        // instance, not the same one shown again.
        waitUntil(() -> app.passwordPromptDialog != null && app.passwordPromptDialog != first);
        assertNotSame(first, app.passwordPromptDialog);
        assertTrue(app.passwordPromptDialog.isShowing());
        assertTrue(FragmentHolder.isNotAuthorisingOnStartUp());
        // app.password stays at secret1 and does not take the rejected not-it.
        assertEquals("secret1", app.password);
    }

    @Test
    public void promptLogOutButtonLogsOut() throws Exception {
        cmApp app = signInStudent("P-CM-STUDENT");
        FragmentHolder fh = openHome();
        // The prompt's negative button asks for confirmation in an androidx AlertDialog.
        // waitForDialog is given the prompt and returns the dialog shown after it.
        app.passwordPromptDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) waitForDialog(app.passwordPromptDialog);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(waitForStart(fh, Main.class));
        // Main is the only activity started, and the profile id is cleared.
        assertNull(shadowOf(fh).getNextStartedActivity());
        assertNull(app.profileId);
    }

    @Test
    public void biometricLockAsksTheDeviceAndRecordsTheUnlock() throws Exception {
        cmApp app = signInStudent("P-STUDENT");
        // Both the profile's biometric setting and a secure keyguard and device are needed for the
        // lock to be launched.
        app.startupData.put("biometricSetting", "1");
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        FragmentHolder fh = openHome();
        Intent lock = waitForStart(fh, BiometricActivity.class);
        assertNotNull(lock);
        ActivityController<BiometricActivity> controller = Robolectric.buildActivity(BiometricActivity.class, lock).setup();
        BiometricActivity bio = controller.get();
        // BiometricActivity starts a device check for a result. Returning RESULT_OK finishes it,
        // records the user as authenticated and clears the ask-on-resume flag.
        Intent deviceCheck = shadowOf(bio).getNextStartedActivityForResult().intent;
        shadowOf(bio).receiveResult(deviceCheck, Activity.RESULT_OK, null);
        assertTrue(bio.isFinishing());
        assertTrue(BiometricActivity.getUserAuthenticationStatus(app));
        assertFalse(FragmentHolder.askForBiometricOnResume);
    }
}
