/*
 * Handles the confirm button of a prompt to turn Bluetooth on by launching the system's
 * enable-Bluetooth request through the owning client's activity. It uses startActivity, so no
 * result comes back here, and it does not dismiss the dialog itself.
 */
package com.pelnobex.campusm.attendanceV2;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

/** enable listener when an activity is required to make sure bluetooth is on
 * 
 *
 */
class BluetoothEnableListener implements DialogInterface.OnClickListener {
    final AttendanceV2WebViewClient.PendingCheckin clientState;

    BluetoothEnableListener(final AttendanceV2WebViewClient.PendingCheckin pendingCheckinContainer) {
        clientState = pendingCheckinContainer;
    }
    
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        final Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        clientState.outer.activity.startActivity(enableBluetooth);
    }
}
