/*
 * On a dialog tap, reveals the controller's logout WebView and loads a blank page under the
 * webHost base URL. When that page finishes, the page's localStorage, the WebView cache, form data
 * and history, and then the app history list are cleared, and app.doLogout runs last.
 */
package com.pelnobex.campusm.activity.profile;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

class CMAUTHLogoutClickListener implements DialogInterface.OnClickListener {
    final SetupCredentialsCMAUTHViewController controller;
    CMAUTHLogoutClickListener(SetupCredentialsCMAUTHViewController ctrl){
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

        // The webHost base URL gives the blank page that origin, so localStorage.clear removes
        // webHost's data. The client is set before this call so that onPageFinished fires.
        logout.loadDataWithBaseURL(app.startupData.get("webHost"),"<html></html>","text/html","utf-8",null);
    }
}
