package com.pelnobex.campusm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.util.ImagePickerUtil;

/**
 * A web app page (argument "url"): campusm:// links run actions whose answers come back to the
 * page; the back key first goes back in the page's own history.
 */
public class WebApp extends Fragment implements PostActionBrokerInterface {

    private WebView webView;
    private FragmentHolder.OnActivityResultListener imageListener;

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
    public void onAttach(@NonNull android.content.Context context) {
        super.onAttach(context);
        if (context instanceof FragmentHolder) {
            final Activity activity = (Activity) context;
            imageListener = new FragmentHolder.OnActivityResultListener() {
                @Override
                public void onActiviyResult(int requestCode, int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK && (requestCode == ImagePickerUtil.REQUEST_TAKE_PICTURE
                            || requestCode == ImagePickerUtil.REQUEST_USE_EXISTING)) {
                        ImagePickerUtil.INSTANCE.onImagePickerResult(activity, data,
                                requestCode == ImagePickerUtil.REQUEST_USE_EXISTING, url -> {
                                    if (url != null) loadData(url);
                                    return null;
                                });
                    }
                }
            };
            ((FragmentHolder) context).addOnActivityResultListener(imageListener);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof FragmentHolder && imageListener != null) {
            ((FragmentHolder) getActivity()).removeOnActivityResultListener(imageListener);
        }
        super.onDetach();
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
