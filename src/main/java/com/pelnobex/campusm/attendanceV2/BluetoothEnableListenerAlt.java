package com.pelnobex.campusm.attendanceV2;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

/** enable listener when an activity is required to make sure bluetooth is on.  This is a clone of BluetoothEnableListener
 * changed to take a PendingCheckinAlt
 *
 */
class BluetoothEnableListenerAlt implements DialogInterface.OnClickListener {
    final AttendanceV2WebViewClient.PendingCheckinAlt clientState;

    BluetoothEnableListenerAlt(final AttendanceV2WebViewClient.PendingCheckinAlt pendingCheckinAltContainer) {
        clientState = pendingCheckinAltContainer;
    }
    
    /**
     * Acts like BluetoothEnableListener for a PendingCheckinAlt. It only opens the system prompt
     * to enable Bluetooth; the dialog and the checkin status are left as they are.
     */
    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        
        final Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        clientState.outer.activity.startActivity(enableBluetooth);
    }
}
