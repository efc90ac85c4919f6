package com.pelnobex.campusm.attendanceV2;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

/**
 * Listens to Button press from Message Box.  User requests permissions again
 * Allow our app to access nearby devices - bluetooth
 *
 */
class BluetoothScanPermissionListener implements DialogInterface.OnClickListener {

    final AttendanceV2WebViewClient webViewClient;

    BluetoothScanPermissionListener(final AttendanceV2WebViewClient clientWebViewClient) {
        webViewClient = clientWebViewClient;
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        dialog.dismiss();
        // The request code 999 is what the activity's permission result callback gets back for
        // this request.
        ActivityCompat.requestPermissions(webViewClient.activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 999);
    }
}
