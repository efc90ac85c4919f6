package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * "Settings" on the geo prompt: opens the app's settings page so the user can allow location.
 */
class GeoSettingsListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener owner;

    GeoSettingsListener(LocationPermissionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", owner.client.activity.getPackageName(), null));
        owner.client.activity.startActivity(intent);
    }
}
