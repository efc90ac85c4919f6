package com.pelnobex.campusm;

import android.widget.EditText;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.util.HashMap;

/**
 * Sends the password typed in the prompt (off the UI thread): the `login` service of the current
 * profile's group checks it with the stored user name. Accepted: the new password is kept, the
 * app leaves the not-authorising state and home reloads; refused: the prompt comes back.
 */
class PasswordChangeTask implements Runnable {
    private final PasswordChangeClickListener listener;
    private final EditText editText;

    PasswordChangeTask(PasswordChangeClickListener listener, EditText editText) {
        this.listener = listener;
        this.editText = editText;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        final cmApp app = listener.promptRunnable.app;
        final android.app.Activity activity = listener.promptRunnable.activity;
        String password = editText == null ? "" : editText.getText().toString();
        boolean ok = false;
        try {
            HashMap<String, String> auth = app.getAuthInfoFromProfileGroup(app.getProfileGroupByProfileID(app.profileId));
            String service = auth == null ? null : auth.get("ldapServiceAccess");
            HashMap<String, String> creds = app.getCredentialsForService(service);
            String user = creds != null ? creds.get("username") : app.email;
            if (auth != null && !password.isEmpty() && auth.get("authEndpoint") != null) {
                HashMap<String, Object> response = ServiceConnect.login(app, auth, user, password, null);
                ok = response.get("faultstring") == null && response.get("returnStatus") == null
                        && response.get("loginResponse") != null;
                if (ok) {
                    // a CMAUTH profile gets a new token with the login, so the prompt doesn't come back
                    Object token = ((HashMap<String, Object>) response.get("loginResponse")).get("cmAuthToken");
                    if (token instanceof String) app.setCMAUTHToken(service, (String) token);
                    app.setCredentialsForServiceWithUserId(service, user, password);
                    app.password = password;
                    app.saveState();
                }
            }
        } catch (Exception e) {
            ok = false;
        }
        final boolean accepted = ok;
        activity.runOnUiThread(() -> {
            if (app.progressDialog != null) {
                try {
                    app.progressDialog.dismiss();
                } catch (Exception e) {
                    // window already gone
                }
                app.progressDialog = null;
            }
            app.dismissPasswordPromptForStartupNotAuthorising();
            if (accepted) {
                FragmentHolder.setNotAuthorisingOnStartUp(false);
                if (activity instanceof FragmentHolder) ((FragmentHolder) activity).loadHomePage();
            } else {
                new PasswordPromptRunnable(app, activity).run();
            }
        });
    }
}
