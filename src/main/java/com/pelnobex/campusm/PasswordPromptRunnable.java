/*
 * Builds and shows the modal change-password dialog on the given activity. It holds a password
 * field inflated from a layout, an "Ok" button wired to PasswordChangeClickListener, a log-out
 * button wired to LogoutClickListener, and a key listener. Title, message and log-out label are
 * localized lookups. setCancelable(false) stops back presses and outside touches from dismissing
 * it. The dialog is only created and stored in app.passwordPromptDialog while the activity isn't
 * finishing, since showing it on a finishing activity can fail.
 */
package com.pelnobex.campusm;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class PasswordPromptRunnable implements Runnable {
    final Activity activity;
    final cmApp app;

    PasswordPromptRunnable(cmApp app, Activity activity) {
        this.app = app;
        this.activity = activity;
    }

    @Override
    public void run() {
        View inflate = LayoutInflater.from(activity).inflate(R.layout.dialog_change_password_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(DataHelper.getDatabaseString(app.getString(R.string.lp_password_change)))
                .setMessage(DataHelper.getDatabaseString(app.getString(R.string.lp_pleaseInput_newPassword)))
                .setView(inflate).setPositiveButton("Ok", new PasswordChangeClickListener(this, inflate))
                .setNegativeButton(DataHelper.getDatabaseString(app.getString(R.string.lp_log_out)),
                        new LogoutClickListener(this))
                .setOnKeyListener(new PasswordPromptKeyListener(this))
                .setCancelable(false);
        if (!activity.isFinishing()) {
            app.passwordPromptDialog = builder.create();
            app.passwordPromptDialog.show();
        }
    }
}
