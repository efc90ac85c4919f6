package com.pelnobex.campusm.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnobex.campusm.activity.profile.SocialLoginManager;

/**
 * The social sign-in's return link (kcmAuthCallback?token=<JWT>, opened from the browser): hands it
 * to the CMAUTH screen of the group SocialLoginManager kept, which finishes the login.
 */
public class SocialLoginReturn extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Integer groupIndex = SocialLoginManager.INSTANCE.getPendingProfileGroupIndex(this);
        if (groupIndex != null && groupIndex >= 0 && getIntent().getData() != null) {
            Intent login = new Intent(this, HomeViewCMAUTHSetupUniversityCredentials.class);
            login.setData(getIntent().getData());
            login.putExtra("profileGroupIndex", groupIndex.intValue());
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(login);
        }
        finish();
    }
}
