/*
 * Shows the description carried in a server response as a dialog with one OK button.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowStatusDialogRunnable implements Runnable {
    final RegisterAnonUser activity;
    final HashMap response;

    ShowStatusDialogRunnable(RegisterAnonUser activity, HashMap response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        // Expects response to hold a returnStatus HashMap with a desc String. Unlike the button,
        // the message is shown as received, without getDatabaseString.
        new AlertDialog.Builder(this.activity).setMessage((String) ((HashMap) this.response.get("returnStatus")).get("desc")).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
