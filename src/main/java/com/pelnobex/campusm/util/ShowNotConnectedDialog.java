/*
 * Shows an alert saying an internet connection is needed to switch to a profile not used before.
 * Each text is a resource string mapped through DataHelper.getDatabaseString.
 */
package com.pelnobex.campusm.util;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;

class ShowNotConnectedDialog implements Runnable {
    final SwitchProfileHelper helper;

    ShowNotConnectedDialog(SwitchProfileHelper switchProfileHelper) {
        helper = switchProfileHelper;
    }

    @Override
    public void run() {
        // The dialog is built on helper.context, so that context has to be one that can show a
        // window, such as an Activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(helper.context);
        alert.setTitle(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_not_connected)));
        alert.setMessage(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)));
        alert.setPositiveButton(DataHelper.getDatabaseString(helper.context.getString(R.string.lp_OK)), null);
        alert.show();
    }
}
