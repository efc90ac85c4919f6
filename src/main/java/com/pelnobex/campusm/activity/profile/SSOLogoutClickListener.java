/*
 * On a dialog tap, reveals the SSO controller's logout WebView and loads a blank page under the
 * webHost base URL. Once that page finishes, its localStorage, the cache, form data and history,
 * and the app history list are cleared, and app.doLogout runs last.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

class SSOLogoutClickListener implements DialogInterface.OnClickListener {
    final SetupCredentialsSSOViewController controller;
    SSOLogoutClickListener(SetupCredentialsSSOViewController ctrl){
        controller = ctrl;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final cmApp app = (cmApp) controller.getApplication();
        WebView logout = controller.findViewById(R.id.logoutwebview);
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
                app.doLogout(controller);
            }
        });

        // Because the blank page gets webHost as its base, localStorage.clear acts on webHost's
        // storage. The client is set before this load so that onPageFinished is observed.
        logout.loadDataWithBaseURL(app.startupData.get("webHost"),"<html></html>","text/html","utf-8",null);
    }
}
