package com.pelnobex.campusm.activity.profile;

/** First-run sign-in of an SSOGROUP group: the web sign-in of SetupCredentialsCMAUTHViewController. */
public class SetupCredentialsSSOViewController extends SetupCredentialsCMAUTHViewController {
    @Override
    protected android.content.DialogInterface.OnClickListener logoutListener() {
        return new SSOLogoutClickListener(this);
    }
}
