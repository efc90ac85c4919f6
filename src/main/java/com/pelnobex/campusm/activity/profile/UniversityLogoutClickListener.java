/*
 * When the dialog button is tapped, reveals the logout WebView of credentials and loads a blank
 * page whose base URL is webHost. After that page finishes, its localStorage, the WebView cache,
 * form data and history, and the app history list are cleared before app.doLogout(credentials)
 * runs.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

class UniversityLogoutClickListener implements DialogInterface.OnClickListener {
    final SetupUniversityCredentials credentials;
    UniversityLogoutClickListener(SetupUniversityCredentials credentials){
        this.credentials = credentials;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final cmApp app = (cmApp) credentials.getApplication();
        WebView logout = credentials.findViewById(R.id.logoutwebview);
        logout.setVisibility(View.VISIBLE);
        logout.getSettings().setJavaScriptEnabled(true);
        logout.getSettings().setDomStorageEnabled(true);
        logout.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:localStorage.clear();");
                view.clearCache(true);
                view.clearFormData();
                view.clearHistory();
                app.clearHistoryList();
                app.doLogout(credentials);
            }
        });

        // Loading empty HTML with webHost as base makes localStorage.clear run in that origin. The
        // WebViewClient is attached before this call so that the finish callback is received.
        logout.loadDataWithBaseURL(app.startupData.get("webHost"),"<html></html>","text/html","utf-8",null);
    }
}
