/*
 * Handles the password prompt's log-out button by showing a LogoutDialog in DialogTheme under the
 * tag "_LOGOUT". The activity from PasswordPromptRunnable must be a FragmentActivity, or the cast
 * throws.
 */
package com.pelnobex.campusm;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.councilm.dialog.LogoutDialog;

class LogoutClickListener implements android.content.DialogInterface.OnClickListener {
    private final PasswordPromptRunnable promptRunnable;

    LogoutClickListener(PasswordPromptRunnable promptRunnable) {
        this.promptRunnable = promptRunnable;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        LogoutDialog logoutDialog = new LogoutDialog();
        logoutDialog.setStyle(R.style.DialogTheme, R.style.DialogTheme);
        logoutDialog.show(((FragmentActivity) promptRunnable.activity).getSupportFragmentManager(), "_LOGOUT");
    }
}
