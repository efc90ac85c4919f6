package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/** "Settings" after a location refusal: the page is told no, then the app settings open. */
class SettingsClickListener implements DialogInterface.OnClickListener {
    final LocationPermissionListener listener;

    SettingsClickListener(LocationPermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        listener.callback.invoke(listener.origin, false, false);
        ((FragmentHolder) listener.chromeClient.browser.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }
}
