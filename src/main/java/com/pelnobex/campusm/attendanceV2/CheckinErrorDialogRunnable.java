/*
 * Shows an alert with the check-in error message and a single OK button that only dismisses it.
 * Being a Runnable lets the caller post it to the UI thread, where Android requires dialogs to be
 * shown; the client's activity is the dialog's context.
 */
package com.pelnobex.campusm.attendanceV2;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelnobex.campusm.lsbuni.R;

/**
 * runnable for throwing dialog when a checkin error has occurred.
 *
 */
class CheckinErrorDialogRunnable implements Runnable {

    final AttendanceV2WebViewClient webViewClient;
    
    CheckinErrorDialogRunnable(final AttendanceV2WebViewClient client) {
        webViewClient = client;
    }
    
    @Override
    public void run() {
        new AlertDialog.Builder(webViewClient.activity)
            .setMessage(R.string.lp_checkinErrorMsg)
            .setPositiveButton(R.string.lp_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int which) {
                    dialog.dismiss();
                }
            }).show();
    }
}
