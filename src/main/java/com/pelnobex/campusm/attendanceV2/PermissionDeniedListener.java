/*
 * Handles cancel on the location-denied dialog. It first sets the student row to "none", then
 * sends or queues the checkin without location through handleCheckin.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

class PermissionDeniedListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener owner;

    PermissionDeniedListener(LocationPermissionListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.owner.client.dataHelper.updateCheckinStatusForStudent(this.owner.model, "none");

        // continue with the checkin without location
        this.owner.client.handleCheckin(this.owner.model);
    }
}
