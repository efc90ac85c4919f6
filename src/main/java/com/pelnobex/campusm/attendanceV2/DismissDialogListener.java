/*
 * Stateless click handler that dismisses whatever dialog it is attached to, for any button.
 */
package com.pelnobex.campusm.attendanceV2;

import android.content.DialogInterface;

/**
 * dismiss dialog listener 
 *
 */
class DismissDialogListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        dialog.dismiss();
    }
}
