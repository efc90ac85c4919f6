package com.pelnobex.campusm.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * A guest asks for a profile that needs the user's details: this screen leads to the registration
 * (RegisterAnonUser) for the profile in extra "selectProfileID"; with
 * "isForSwithchingGuestProfile" the app switches to it once registered.
 */
public class LoginFromAnonUser extends AppCompatActivity implements View.OnClickListener {
    private static LoginFromAnonUser instance;

    /** The screen while it is open, so the registration can close it; null otherwise. */
    public static Activity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_login);
        setTitle(DataHelper.getDatabaseString(getString(R.string.lp_Log_in)));
        ((LinearLayout) findViewById(R.id.llLoginExtras)).setVisibility(View.GONE);
        findViewById(R.id.email).setVisibility(View.GONE);
        findViewById(R.id.password).setVisibility(View.GONE);
        Button register = findViewById(R.id.login);
        register.setText(DataHelper.getDatabaseString(getString(R.string.lp_register)));
        register.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent i = new Intent(this, RegisterAnonUser.class);
        i.putExtras(getIntent());
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
