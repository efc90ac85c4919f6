package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

/** "Cancel" after a location refusal: the page is told that it may not use the location. */
class CancelClickListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener listener;

    CancelClickListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.callback.invoke(listener.origin, false, false);
        dialog.dismiss();
    }
}
