/*
 * Runs the device's confirm-credential screen when opened and records the outcome, and offers
 * static helpers that read and write the lock settings in the cmPrefs preferences and the startup
 * data. onCreate starts the system prompt once; its result comes back through onActivityResult to
 * done, which either stores the success flag and closes, or closes the task. A device that gives
 * no prompt counts as confirmed.
 */
package com.pelnobex.campusm.security;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;

/**
 * The biometric lock: asks the device to confirm the user (its screen-lock / biometric prompt).
 * A confirmed user is recorded in cmPrefs USER_AUTHENTICATION_SUCCESSFULL; a cancelled prompt
 * closes the app. Also holds the lock settings: the profile's (startupData biometricSetting
 * 1 = offered, biometricTimeout seconds) and the user's (100 off, 101/102 on).
 */
public class BiometricActivity extends AppCompatActivity {
    private static final String PREFS = "cmPrefs";
    private static final int REQUEST_CONFIRM = 7101;

    private static SharedPreferences prefs(cmApp app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Falls back on a missing map, a missing key or text that does not parse; spaces are trimmed
     * first, so " 30 " gives 30 while "30s" gives the fallback.
     */
    private static int startupInt(cmApp app, String key, int fallback) {
        try {
            String v = app.startupData == null ? null : app.startupData.get(key);
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static int getStartupBiometricSetting(cmApp app) {
        return startupInt(app, "biometricSetting", 0);
    }

    public static int getStartupBiometricTimeout(cmApp app) {
        return startupInt(app, "biometricTimeout", 0);
    }

    public static int getUserBiometricSetting(cmApp app) {
        // The key carries the current profileId, so each profile keeps its own choice; a profile
        // that never saved one reads 101.
        return prefs(app).getInt("USER_BIOMETRIC_SETTING_" + app.profileId, 101);
    }

    public static void saveUserBiometricSetting(cmApp app, int setting) {
        prefs(app).edit().putInt("USER_BIOMETRIC_SETTING_" + app.profileId, setting).apply();
    }

    public static long getBiometricBackgroundTimestamp(cmApp app) {
        // One key shared by all profiles, unlike the user setting; 0 when never saved.
        return prefs(app).getLong("BIOMETRIC_BACKGROUND_TIMESTAMP", 0);
    }

    public static void saveBiometricBackgroundTimestamp(cmApp app, long timestamp) {
        prefs(app).edit().putLong("BIOMETRIC_BACKGROUND_TIMESTAMP", timestamp).apply();
    }

    public static boolean getUserAuthenticationStatus(cmApp app) {
        return prefs(app).getBoolean("USER_AUTHENTICATION_SUCCESSFULL", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set,
        // which leads to done(true) below.
        Intent confirm = km == null ? null : km.createConfirmDeviceCredentialIntent(null, null);
        if (confirm == null) {
            done(true);
        } else if (savedInstanceState == null) {
            startActivityForResult(confirm, REQUEST_CONFIRM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a back press, counts as a failed confirmation.
        if (requestCode == REQUEST_CONFIRM) done(resultCode == RESULT_OK);
    }

    private void done(boolean authenticated) {
        cmApp app = (cmApp) getApplication();
        FragmentHolder.askForBiometricOnResume = false;
        if (authenticated) {
            prefs(app).edit().putBoolean("USER_AUTHENTICATION_SUCCESSFULL", true).apply();
            app.addHitToInsight(cmApp.INSIGHT_HIT_BIOMETRICS, "BIOMETRIC_SUCCESS");
            finish();
        } else {
            // Closes this activity and those below it in the task, which is how a declined prompt
            // closes the app.
            finishAffinity();
        }
    }
}
