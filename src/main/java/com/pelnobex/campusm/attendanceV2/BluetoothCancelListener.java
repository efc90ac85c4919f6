/*
 * Handles the cancel button of a Bluetooth prompt tied to one pending check-in: it dismisses the
 * dialog, sets that check-in's status to "none" through the owning web view client's data helper,
 * then refreshes the student screen so the new status shows.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

import com.pelnobex.campusm.Dbg;

/** cancel listener when a bluetooth permission is requested/required
 * 
 *
 */
class BluetoothCancelListener implements DialogInterface.OnClickListener {
    final AttendanceV2WebViewClient.PendingCheckin clientState;

    BluetoothCancelListener(final AttendanceV2WebViewClient.PendingCheckin pendingCheckinContainer) {
        clientState = pendingCheckinContainer;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        dialog.dismiss();

        Dbg.d("checkins: checkLocationSettingAndHandleCheckin" ,"bluetooth permission request was cancelled by the user, proceeding to updateCheckinStatusForStudent");
        clientState.outer.dataHelper.updateCheckinStatusForStudent(clientState.checkin, "none");
        clientState.outer.updateStudentScreen();
    }
}
