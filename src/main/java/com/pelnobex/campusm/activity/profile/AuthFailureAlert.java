/*
 * Shows a one-button alert whose message is the authFailureMessage entry of
 * credentials.authAccess, with credentials as the dialog context. The null button listener means a
 * tap only dismisses it, and run must execute on the UI thread because it builds and shows a
 * dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/**
 * Runnable that shows the authFailureMessage held in credentials.authAccess.
 */
class AuthFailureAlert implements Runnable {
    final SetupUniversityCredentials credentials;
    AuthFailureAlert(SetupUniversityCredentials credentials){
        this.credentials = credentials;
    }
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(credentials);
        String ok = DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK));
        CharSequence message = (CharSequence) credentials.authAccess.get("authFailureMessage");
        builder.setMessage(message).setPositiveButton(ok,null).show();
    }
}
