/*
 * Handles the prompt's "Ok" button. It reads the password field from the dialog's view, posts a
 * ProgressDialogRunnable to the UI thread, then starts PasswordChangeTask with that field on a new
 * thread.
 */
package com.pelnobex.campusm;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.pelnobex.campusm.lsbuni.R;

class PasswordChangeClickListener implements android.content.DialogInterface.OnClickListener {
    final PasswordPromptRunnable promptRunnable;
    private final View view;

    PasswordChangeClickListener(PasswordPromptRunnable promptRunnable, View view) {
        this.promptRunnable = promptRunnable;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = view.findViewById(R.id.password);
        promptRunnable.activity.runOnUiThread(new ProgressDialogRunnable(this));
        new Thread(new PasswordChangeTask(this, editText)).start();
    }
}
