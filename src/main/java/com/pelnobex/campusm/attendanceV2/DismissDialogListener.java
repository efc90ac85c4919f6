package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

/**
 * dismiss dialog listener 
 *
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

    /**
     * The web view client argument is not kept; the listener only dismisses its dialog.
     */
    DismissDialogListener(final AttendanceV2WebViewClient clientWebViewClient) {
        // nothing
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        dialog.dismiss();
    }
}
