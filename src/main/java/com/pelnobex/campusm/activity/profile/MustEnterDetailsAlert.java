/*
 * Shows a dismiss-only alert with the lp_must_enter_details message. That resource string and the
 * OK label are each passed through DataHelper.getDatabaseString. run must execute on the UI thread
 * since it shows a dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class MustEnterDetailsAlert implements Runnable {
    final SetupUniversityCredentials credentials;
    MustEnterDetailsAlert(SetupUniversityCredentials credentials){
        this.credentials = credentials;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(credentials);
        String ok = DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK));
        String message = DataHelper.getDatabaseString(credentials.getString(R.string.lp_must_enter_details));
        builder.setMessage(message).setPositiveButton(ok,null).show();
    }
}
