package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

/** cancel listener when a bluetooth permission is requested/required.  This is a clone of BluetoothCancelListener
 * changed to take a PendingCheckinAlt
 *
 */
class BluetoothCancelListenerAlt implements DialogInterface.OnClickListener {
    final AttendanceV2WebViewClient.PendingCheckinAlt clientState;

    BluetoothCancelListenerAlt(final AttendanceV2WebViewClient.PendingCheckinAlt pendingCheckinAltContainer) {
        clientState = pendingCheckinAltContainer;
    }

    /**
     * Acts like BluetoothCancelListener but holds a PendingCheckinAlt. The checkin is marked
     * "none" before the student screen is refreshed, so the refresh shows the cancelled state.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        dialog.dismiss();
        clientState.outer.dataHelper.updateCheckinStatusForStudent(clientState.checkin, "none");
        clientState.outer.updateStudentScreen();
    }
}
