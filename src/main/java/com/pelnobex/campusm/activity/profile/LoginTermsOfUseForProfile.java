/*
 * Sits between choosing a profile group and signing in to it. onCreate reads the group map at
 * profileGroupIndex from app.profileGroups; absent or blank terms go straight to proceed(), and
 * otherwise a dialog shows them, where only Accept reaches proceed() and Cancel finishes.
 * proceed() matches the type extra case-insensitively to a credentials screen and passes it the
 * same index. OAUTH groups are parsed and handed to SwitchProfileHelper, and any other type just
 * finishes.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ProfileGroup;
import com.pelnobex.campusm.object.ProfileParser;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.SwitchProfileHelper;

import java.util.HashMap;

/**
 * First run, before signing in to a group (extras profileGroupIndex, profileGroupType): shows the
 * group's terms of use ("termsOfUse"), if any; accepting them opens the group's sign-in:
 * AUTHGROUP → SetupUniversityCredentials, SSOGROUP → SetupCredentialsSSOViewController,
 * CMAUTH → SetupCredentialsCMAUTHViewController, OAUTH → the provider's sign-in.
 */
public class LoginTermsOfUseForProfile extends AppCompatActivity {
    private int profileGroupIndex;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_profiles);
        cmApp app = (cmApp) getApplication();
        // Index 0 is used when the extra is missing; the list lookup below expects the index to be
        // in range.
        profileGroupIndex = getIntent().getIntExtra("profileGroupIndex", 0);
        type = getIntent().getStringExtra("profileGroupType");
        HashMap<?, ?> group = (HashMap<?, ?>) app.profileGroups.get(profileGroupIndex);
        Object terms = group.get("termsOfUse");
        // Terms made only of whitespace count as no terms, so the dialog is skipped and sign-in
        // opens at once.
        if (terms == null || terms.toString().trim().isEmpty()) {
            proceed();
            return;
        }
        // With setCancelable(false), back or a tap outside cannot dismiss the terms, so the user
        // must choose Accept or Cancel.
        new AlertDialog.Builder(this)
                .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_terms_of_use)))
                .setMessage(terms.toString())
                .setCancelable(false)
                .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_accept)), (d, w) -> proceed())
                .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), (d, w) -> finish())
                .show();
    }

    private void proceed() {
        cmApp app = (cmApp) getApplication();
        Class<?> next = null;
        if ("AUTHGROUP".equalsIgnoreCase(type)) next = SetupUniversityCredentials.class;
        else if ("SSOGROUP".equalsIgnoreCase(type)) next = SetupCredentialsSSOViewController.class;
        else if ("CMAUTH".equalsIgnoreCase(type)) next = SetupCredentialsCMAUTHViewController.class;
        if (next != null) {
            Intent i = new Intent(this, next);
            i.putExtra("profileGroupIndex", profileGroupIndex);
            startActivity(i);
            // Finishing after the start takes the terms screen off the back stack, so back from
            // the sign-in screen does not show the terms again.
            finish();
        } else if ("OAUTH".equalsIgnoreCase(type)) {
            // the provider's sign-in, then one profile starts at once, several go to AvailableProfile
            ProfileGroup group = ProfileParser.INSTANCE.parseProfileGroup((HashMap<?, ?>) app.profileGroups.get(profileGroupIndex));
            // This screen is not finished on the OAUTH path; SwitchProfileHelper takes over from
            // here.
            new SwitchProfileHelper(this).sortProfileFromProfileGroup(app.profileId, group);
        } else {
            // Reached for a null or unknown type; the activity closes without starting anything.
            finish();
        }
    }
}
