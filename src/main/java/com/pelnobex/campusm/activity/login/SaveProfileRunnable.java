/*
 * Copies each non-empty profile value the user typed into the shared cmApp object, then persists
 * the app state and either confirms or switches profile. A value is applied only when its string
 * isn't empty, so a blank field keeps the earlier stored value. After storing, the email and name
 * fields are cleared and show the saved value as their hint. It touches views and shows dialogs,
 * so it has to run on the UI thread.
 */
package com.pelnobex.campusm.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Holds the form values together with the fields they came from, so run can both store each value
 * and clear its field.
 */
class SaveProfileRunnable implements Runnable {
    final RegisterAnonUser activity;
    final String password;
    final cmApp app;
    final EditText passwordField;
    final String email;
    final EditText emailField;
    final String firstName;
    final EditText firstNameField;
    final String surname;
    final EditText surnameField;

    SaveProfileRunnable(RegisterAnonUser activity, String password, cmApp app, EditText passwordField, String email, EditText emailField, String firstName, EditText firstNameField, String surname, EditText surnameField) {
        this.activity = activity;
        this.password = password;
        this.app = app;
        this.passwordField = passwordField;
        this.email = email;
        this.emailField = emailField;
        this.firstName = firstName;
        this.firstNameField = firstNameField;
        this.surname = surname;
        this.surnameField = surnameField;
    }

    @Override
    public void run() {
        // The password field is cleared but, unlike the other three, gets no hint, so the stored
        // password is not shown back.
        if (!this.password.equals("")) {
            this.app.password = this.password;
            this.passwordField.setText("");
        }
        if (!this.email.equals("")) {
            this.app.email = this.email;
            this.emailField.setText("");
            this.emailField.setHint(this.app.email);
        }
        if (!this.firstName.equals("")) {
            this.app.firstName = this.firstName;
            this.firstNameField.setText("");
            this.firstNameField.setHint(this.app.firstName);
        }
        if (!this.surname.equals("")) {
            this.app.surname = this.surname;
            this.surnameField.setText("");
            this.surnameField.setHint(this.app.surname);
        }
        // The profile id is read from the activity when run executes, not at construction, and is
        // stored even when all four strings were empty.
        this.app.profileId = this.activity.selectedProfileId;
        // Called only after all fields and the profile id are set, so whatever it persists
        // includes them.
        this.app.saveState();
        if (!this.activity.switchAfterRegister) {
            new AlertDialog.Builder(this.activity).setMessage(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_register_successfully))).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tells the caller that registration succeeded.
                    SaveProfileRunnable.this.activity.setResult(Activity.RESULT_OK);
                    SaveProfileRunnable.this.activity.finish();
                    // getInstance can return null when that screen is not open, hence the check
                    // before finishing it.
                    if (LoginFromAnonUser.getInstance() != null) {
                        LoginFromAnonUser.getInstance().finish();
                    }
                }
            }).show();
        } else {
            // With switchAfterRegister set, no confirmation dialog is shown and the selected
            // profile is opened directly.
            RegisterAnonUser.switchToProfile(this.activity, this.activity.selectedProfileId, true);
        }
    }
}
