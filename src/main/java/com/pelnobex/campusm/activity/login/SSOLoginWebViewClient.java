package com.pelnobex.campusm.activity.login;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.activity.profile.SetupCredentialsCMAUTHViewController;
import com.pelnobex.campusm.cmApp;

/**
 * Watches the sign-in web view of HomeViewCMAUTHSetupUniversityCredentials. When the sign-in page
 * redirects to kcmAuthCallback with ?token=<JWT>, the token is stored for the group's service and
 * fetchRoles runs off the UI thread (the token doubles as the non-empty password that asks the
 * auth endpoint for the user's roles).
 */
public class SSOLoginWebViewClient extends WebViewClient {
    private final HomeViewCMAUTHSetupUniversityCredentials activity;

    public SSOLoginWebViewClient(HomeViewCMAUTHSetupUniversityCredentials activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleCallback(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (handleCallback(url)) view.stopLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.progressBar != null) activity.progressBar.setVisibility(View.GONE);
    }

    /** True when url is the sign-in callback (and the sign-in has been taken over). */
    public boolean handleCallback(String url) {
        if (url == null || !url.startsWith(SetupCredentialsCMAUTHViewController.kcmAuthCallback)) return false;
        final String token = Uri.parse(url).getQueryParameter("token");
        if (token == null || token.isEmpty() || token.equals(activity.jwtToken)) return true;
        activity.jwtToken = token;
        cmApp app = (cmApp) activity.getApplication();
        app.setCMAUTHToken(activity.authConfig.get("ldapServiceAccess"), token);
        new Thread(null, () -> HomeViewCMAUTHSetupUniversityCredentials.fetchRoles(activity, token), "fetchRoles").start();
        return true;
    }
}
