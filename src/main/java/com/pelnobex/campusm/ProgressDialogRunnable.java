/*
 * Shows an indeterminate "please wait / loading" progress dialog with localized text on the
 * prompt's activity and stores it in app.progressDialog. It must run on the UI thread;
 * PasswordChangeClickListener posts it there before starting the change thread.
 */
package com.pelnobex.campusm;

import android.app.ProgressDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class ProgressDialogRunnable implements Runnable {
    private final PasswordChangeClickListener listener;

    ProgressDialogRunnable(PasswordChangeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PasswordPromptRunnable passwordPromptRunnable = listener.promptRunnable;
        cmApp app = passwordPromptRunnable.app;
        app.progressDialog = ProgressDialog.show(passwordPromptRunnable.activity, DataHelper.getDatabaseString(app.getString(R.string.lp_pleaseWait))
                , DataHelper.getDatabaseString(app.getString(R.string.lp_loading)), true);
    }
}
