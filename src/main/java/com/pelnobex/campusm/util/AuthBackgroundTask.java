package com.pelnobex.campusm.util;

import com.pelnobex.campusm.cmApp;

import java.util.HashMap;

/**
 * Off the UI thread after an OAuth authorisation: trades the code for a token and reads the
 * user's attributes and allowed profiles, then hands them to AuthResultRunnable on the UI thread
 * (attributes null when the exchange failed).
 */
class AuthBackgroundTask implements Runnable {
    final SwitchProfileHelper helper;
    final cmApp app;
    private final String key;
    private final String serviceName;

    AuthBackgroundTask(SwitchProfileHelper helper, cmApp app, String key, String serviceName) {
        this.helper = helper;
        this.app = app;
        this.key = key;
        this.serviceName = serviceName;
    }

    @Override
    public void run() {
        HashMap attributes = null;
        HashMap result = null;
        HashMap messages = null;
        OAuthHelper oAuth = helper.oAuthHelper != null ? helper.oAuthHelper : new OAuthHelper();
        HashMap<String, Object> login = oAuth.exchangeLoginCode(app, helper.groupIndex, key, serviceName);
        if (login != null) {
            attributes = (HashMap) login.get("attributes");
            result = (HashMap) login.get("result");
            messages = (HashMap) login.get("messages");
            if (result == null) result = new HashMap();
            if (result.get("profiles") == null) result.put("profiles", new java.util.ArrayList());
            if (messages == null) messages = new HashMap();
        }
        helper.activity.runOnUiThread(new AuthResultRunnable(this, attributes, result, messages));
    }
}
