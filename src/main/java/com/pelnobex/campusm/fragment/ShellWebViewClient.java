package com.pelnobex.campusm.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.object.ActionBroker;

/**
 * Web client of the home and web-app pages: campusm:// and openURL: links become actions run by
 * the main screen, with the page as the fragment that gets the callbacks.
 */
class ShellWebViewClient extends WebViewClient {

    private final Fragment page;

    ShellWebViewClient(Fragment page) {
        this.page = page;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && (url.startsWith("campusm:") || url.startsWith("openURL:"))
                && page.getActivity() instanceof FragmentHolder) {
            FragmentHolder holder = (FragmentHolder) page.getActivity();
            ActionBroker broker = new ActionBroker(holder);
            ActionBroker.ActionInstance ai = broker.parseUrlAction(url, true);
            if (ai == null) ai = broker.parseUrlActionLegacy(url);
            holder.performAction(ai, page);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (page.getActivity() instanceof FragmentHolder) {
            ((FragmentHolder) page.getActivity()).setPullToRefreshComplete();
        }
    }
}
