/*
 * Collects an e-mail address and a name on a login layout whose password field is hidden, then
 * configures the current profile for that user in the background. onClick checks the input and the
 * network on the UI thread, shows a progress dialog, and runs setup, startup and image pre-seeding
 * on a worker thread. The outcome is posted back to the UI thread, which dismisses the dialog and
 * either opens home or reports an error.
 */
package com.pelnobex.campusm.startup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;
import com.pelnobex.campusm.util.NetworkHelper;

/**
 * A profile (app.profileId) that needs the user's own details: e-mail, first name and surname are
 * entered, then the profile is set up and started and home opens.
 */
public class LoginUserInput extends AppCompatActivity implements View.OnClickListener {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Hiding the password field leaves only the three detail fields; the password given to
        // setup comes from app.password instead.
        findViewById(R.id.password).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.email)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_email)));
        ((EditText) findViewById(R.id.firstName)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_first_name)));
        ((EditText) findViewById(R.id.surname)).setHint(DataHelper.getDatabaseString(getString(R.string.lp_surname)));
        findViewById(R.id.login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final cmApp app = (cmApp) getApplication();
        final String email = ((EditText) findViewById(R.id.email)).getText().toString().trim();
        final String first = ((EditText) findViewById(R.id.firstName)).getText().toString().trim();
        final String surname = ((EditText) findViewById(R.id.surname)).getText().toString().trim();
        // Only the e-mail is required; empty names are passed on as empty strings after trimming.
        if (email.isEmpty()) {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_must_enter_details)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
            return;
        }
        // Checked before the progress dialog appears, so when offline the user stays on the form
        // with a message.
        if (!NetworkHelper.isNetworkConnected(this)) {
            new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_mustBeOnline_toRegisterFor_thisProfile)))
                    .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
            return;
        }
        progressDialog = ProgressDialog.show(this, DataHelper.getDatabaseString(getString(R.string.lp_pleaseWait)),
                DataHelper.getDatabaseString(getString(R.string.lp_configuring_app)), true);
        new Thread(null, () -> {
            // The && short-circuits: startup runs only if setup succeeded, so ok is true only when
            // both returned true.
            boolean ok = app.doSetup(this, first, surname, email, app.password, true, false) && app.doStartup(this, true, true);
            // Runs on the worker thread while the progress dialog is still up, and is given that
            // dialog.
            if (ok) app.doPreSeedImages(this, progressDialog);
            runOnUiThread(() -> {
                // The field may already be null, and dismiss can throw if the activity's window is
                // gone by the time the thread finishes, hence the guard.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // window already gone
                    }
                    progressDialog = null;
                }
                if (ok) {
                    TutorialPage.release();
                    app.clearHistoryList();
                    Intent home = new Intent(this, FragmentHolder.class);
                    // With CLEAR_TOP, any activities above an existing FragmentHolder in the task
                    // are closed, and this screen finishes right after.
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    finish();
                } else {
                    // On failure the form stays open with its entries, so the user can press the
                    // button again.
                    new AlertDialog.Builder(this).setMessage(DataHelper.getDatabaseString(getString(R.string.lp_unknownError)))
                            .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_OK)), null).show();
                }
            });
        }, "setupUserInput").start();
    }
}
