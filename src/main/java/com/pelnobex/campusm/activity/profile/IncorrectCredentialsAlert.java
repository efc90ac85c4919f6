/*
 * Shows a dismiss-only alert titled with the lp_incorrect_user_or_password text and carrying the
 * lp_please_try_again message. Each resource string, like the OK label, is first passed through
 * DataHelper.getDatabaseString. run must execute on the UI thread since it shows a dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class IncorrectCredentialsAlert implements Runnable {
    final SetupUniversityCredentials credentials;
    IncorrectCredentialsAlert(SetupUniversityCredentials credentials){
        this.credentials = credentials;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(credentials);
        String ok = DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK));
        String title = DataHelper.getDatabaseString(credentials.getString(R.string.lp_incorrect_user_or_password));
        String message = DataHelper.getDatabaseString(credentials.getString(R.string.lp_please_try_again));
        builder.setTitle(title).setMessage(message).setPositiveButton(ok,null).show();
    }
}
