/*
 * Shows a dialog telling the user they must be online to switch to a profile not used before.
 * Title, message and button text each pass through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowNotConnectedDialogRunnable implements Runnable {
    final RegisterAnonUser activity;

    ShowNotConnectedDialogRunnable(RegisterAnonUser activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null listener on the OK button means a tap only dismisses the dialog.
        new AlertDialog.Builder(this.activity).setTitle(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_not_connected))).setMessage(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before))).setPositiveButton(DataHelper.getDatabaseString(this.activity.getString(R.string.lp_OK)), null).show();
    }
}
