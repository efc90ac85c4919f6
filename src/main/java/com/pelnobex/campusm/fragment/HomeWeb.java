/*
 * Hosts the home page in a WebView with JavaScript and DOM storage on, and tracks whether it
 * should show the home URL or a blank page. The blank flag outlives the view: onCreateView and
 * onResume load the home URL only while blank is false. homeUrl reads the startup data, preferring
 * homeUrl and falling back to webHost. loadData also runs JavaScript in the page, as
 * toggleConfigureMode uses it.
 */
package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.cmApp;

/**
 * The home page: a web view of the profile's home (startupData homeUrl, else webHost). Its
 * campusm:// links run actions; "Arrange" toggles the page's configure mode.
 */
public class HomeWeb extends Fragment implements PostActionBrokerInterface {

    private WebView webView;
    private boolean configureMode;
    /**
     * Set by loadBlankPage and cleared by every home load; it can be set before the view exists
     * and is applied when the view is created.
     */
    private boolean blank;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new ShellWebViewClient(this));
        if (blank) {
            loadBlankPage();
        } else {
            loadHomePage();
        }
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the home only when the view shows nothing or "about:blank" while the home is
        // wanted.
        if (webView != null && !blank && (webView.getUrl() == null || "about:blank".equals(webView.getUrl()))) {
            loadHomePage();
        }
    }

    String homeUrl() {
        if (getActivity() == null) return null;
        cmApp app = (cmApp) getActivity().getApplication();
        if (app.startupData == null) return null;
        String url = app.startupData.get("homeUrl");
        // An empty homeUrl counts as missing, e.g. homeUrl "" with webHost "h" gives "h".
        if (url == null || url.isEmpty()) url = app.startupData.get("webHost");
        return url;
    }

    public void loadBlankPage() {
        blank = true;
        if (webView != null) webView.loadUrl("about:blank");
    }

    public void loadHomePage() {
        blank = false;
        String url = homeUrl();
        // Skips the load when the view already shows that URL, unlike refreshHomeWebView, which
        // always loads it.
        if (webView != null && url != null && !url.equals(webView.getUrl())) {
            webView.loadUrl(url);
        }
    }

    public void toggleConfigureMode() {
        configureMode = !configureMode;
        // Sends the new mode as a javascript: URL that calls setConfigureMode only if the page
        // defines it, e.g. setConfigureMode(true) on the first toggle.
        loadData("javascript:if(window.setConfigureMode){setConfigureMode(" + configureMode + ")}");
    }

    public void refreshHomeWebView() {
        blank = false;
        String url = homeUrl();
        if (webView != null && url != null) webView.loadUrl(url);
    }

    public void refreshHomeViewFragmentForceUpgradeAndLogout() {
        refreshHomeWebView();
    }

    public void refreshHomeViewFragmentWebContent() {
        // Reloads the current page in place, and does nothing while the blank page is shown.
        if (webView != null && !blank) webView.reload();
    }

    @Override
    public void loadData(String jsUrl) {
        if (webView != null) webView.loadUrl(jsUrl);
    }
}
