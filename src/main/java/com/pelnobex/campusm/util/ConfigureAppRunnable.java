package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

/**
 * Last step of an OAuth profile switch, off the UI thread: runs startup for the new profile, then
 * pre-seeds images and opens home; a failed startup rolls back to nothing more than closing the
 * dialog (the profile stays, as in the other switch paths).
 */
class ConfigureAppRunnable implements Runnable {
    private final SwitchProfileHelper parent;
    private final cmApp app;

    ConfigureAppRunnable(SwitchProfileHelper parent, cmApp app) {
        this.parent = parent;
        this.app = app;
    }

    @Override
    public void run() {
        if (app.doStartup(parent.activity, true, true)) {
            parent.doPreSeed();
        } else {
            parent.activity.runOnUiThread(() -> {
                if (parent.progressDialog != null) {
                    try {
                        parent.progressDialog.dismiss();
                    } catch (Exception e) {
                        // window already gone
                    }
                    parent.progressDialog = null;
                }
            });
        }
    }
}
