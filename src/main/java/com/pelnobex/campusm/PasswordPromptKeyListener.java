package com.pelnobex.campusm;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** The password prompt cannot be left with Back: the key is swallowed. */
class PasswordPromptKeyListener implements DialogInterface.OnKeyListener {
    private final PasswordPromptRunnable promptRunnable;

    PasswordPromptKeyListener(PasswordPromptRunnable promptRunnable) {
        this.promptRunnable = promptRunnable;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
