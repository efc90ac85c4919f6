/*
 * Positive-button handler of the location alert: it closes the dialog first, then opens the
 * location settings.
 */
package com.pelnobex.campusm.activity;

import android.content.DialogInterface;
import android.content.Intent;

/** Opens the system location settings from the "location needed" alert. */
class LocationSettingsOkListener implements DialogInterface.OnClickListener {

    final FragmentHolder holder;

    LocationSettingsOkListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // If the location settings intent cannot be started, the main screen's app settings page
        // is opened instead.
        try {
            holder.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception ex) {
            holder.launchAppSettingsIntent();
        }
    }
}
