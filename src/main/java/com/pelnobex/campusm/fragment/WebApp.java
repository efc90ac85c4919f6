package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;


/**
 * A web app page (argument "url"): campusm:// links run actions whose answers come back to the
 * page; the back key first goes back in the page's own history.
 */
public class WebApp extends Fragment implements PostActionBrokerInterface {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new ShellWebViewClient(this));
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url != null) webView.loadUrl(url);
        return webView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    /** Goes back in the page's history; false when there is none (the page itself closes). */
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void loadData(String jsUrl) {
        if (webView != null) webView.loadUrl(jsUrl);
    }
}
