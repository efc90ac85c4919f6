/*
 * Shows the same not-connected alert for switching to a profile not used before. It builds the
 * dialog on helper.activity but still reads its resource strings through helper.context, and the
 * null positive-button listener means OK only closes it.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;

class ShowNotConnectedDialogForContext implements Runnable {
    final SwitchProfileHelper helper;

    ShowNotConnectedDialogForContext(SwitchProfileHelper switchProfileHelper) {
        helper = switchProfileHelper;
    }

    @Override
    public void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(helper.activity);
        alert.setTitle(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_not_connected)));
        alert.setMessage(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)));
        alert.setPositiveButton(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_OK)), null);
        alert.show();
    }
}
