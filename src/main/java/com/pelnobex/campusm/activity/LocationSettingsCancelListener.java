/*
 * Negative-button handler of the location alert: it only closes the dialog and does not use the
 * held main screen.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;

/** Closes the "location needed" alert. */
class LocationSettingsCancelListener implements DialogInterface.OnClickListener {

    final FragmentHolder holder;

    LocationSettingsCancelListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
