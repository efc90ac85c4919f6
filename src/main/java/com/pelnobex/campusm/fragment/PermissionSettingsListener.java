/*
 * Reaches the activity through the ChromeClient's browser fragment, asks it to open the app's
 * system settings, then dismisses the alert.
 */
package com.pelnobex.campusm.fragment;

import android.content.DialogInterface;

import com.pelnobex.campusm.activity.FragmentHolder;

/** "Settings" in the location-denied alert: opens the app's system settings. */
class PermissionSettingsListener implements DialogInterface.OnClickListener {
    final ChromeClient chromeClient;

    PermissionSettingsListener(ChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    /**
     * The cast requires the browser's activity to be a FragmentHolder, and fails with
     * ClassCastException otherwise.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((FragmentHolder) chromeClient.browser.getActivity()).launchAppSettingsIntent();
        dialog.dismiss();
    }
}
