/*
 * Hands the typed username and password to a WebView HTTP authentication challenge when the login
 * dialog's button is pressed.
 */
package com.pelnobex.campusm.dialog;

import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

/** Answers the HTTP auth challenge with what was typed in the login dialog. */
class LoginClickListener implements DialogInterface.OnClickListener {
    private final EditText usernameField;
    private final EditText passwordField;
    private final HttpAuthHandler handler;

    LoginClickListener(EditText usernameField, EditText passwordField, HttpAuthHandler handler) {
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are read at click time, not when the listener is built, so whatever was typed
        // last is what proceed sends for the challenge.
        handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
        dialog.dismiss();
    }
}
