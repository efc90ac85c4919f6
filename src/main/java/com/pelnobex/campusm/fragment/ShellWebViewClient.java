/*
 * Catches campusm: and openURL: links in a page's WebView and hands them to the FragmentHolder as
 * parsed ActionBroker actions, with the page as the target. Other URLs, or any URL when the
 * activity is not a FragmentHolder, load normally. Each parsed action also subscribes a QR
 * listener. An action of type 9 with action 1 also registers a one-shot activity-result listener
 * that turns the picker's result into a JavaScript URL for the page.
 */
package com.pelnobex.campusm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.listener.OnQRScanListener;
import com.pelnobex.campusm.object.ActionBroker;
import com.pelnobex.campusm.util.ImagePickerUtil;

/**
 * Web client of the home and web-app pages: campusm:// and openURL: links become actions run by
 * the main screen, with the page as the fragment that gets the callbacks (a scanned QR code and a
 * picked image come back to the page that asked).
 */
class ShellWebViewClient extends WebViewClient {

    private final Fragment page;
    /**
     * At most one image listener is registered at a time; it is unregistered and nulled once a
     * picker result has been handled.
     */
    private FragmentHolder.OnActivityResultListener imageListener;

    ShellWebViewClient(Fragment page) {
        this.page = page;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true consumes the URL, but only when the host is a FragmentHolder; otherwise
        // even campusm: links fall through to the WebView.
        if (url != null && (url.startsWith("campusm:") || url.startsWith("openURL:"))
                && page.getActivity() instanceof FragmentHolder) {
            FragmentHolder holder = (FragmentHolder) page.getActivity();
            ActionBroker broker = new ActionBroker(holder);
            ActionBroker.ActionInstance ai = broker.parseUrlAction(url, true);
            // The current parser is tried first, and the legacy parser only when it returns null.
            if (ai == null) ai = broker.parseUrlActionLegacy(url);
            if (ai != null) {
                new OnQRScanListener(holder, view, ai).subscribeForQrEvent();
                if (ai.getType() == 9 && ai.getAction().equals(1)) subscribeForImage(holder);
            }
            // The URL is consumed here whatever parsing produced, so the WebView never navigates
            // to it.
            holder.performAction(ai, page);
            return true;
        }
        return false;
    }

    /** Hands the image that the picker brings back to the page, once. */
    private void subscribeForImage(final FragmentHolder holder) {
        // Dropping the previous listener first keeps two registrations from both handling the same
        // result.
        if (imageListener != null) holder.removeOnActivityResultListener(imageListener);
        imageListener = new FragmentHolder.OnActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Cancelled results and other request codes are ignored, and the listener then
                // stays registered for a later result.
                if (resultCode == Activity.RESULT_OK && (requestCode == ImagePickerUtil.REQUEST_TAKE_PICTURE
                        || requestCode == ImagePickerUtil.REQUEST_USE_EXISTING)) {
                    // The boolean is true only for the use-existing request code.
                    ImagePickerUtil.INSTANCE.onImagePickerResult(holder, data,
                            requestCode == ImagePickerUtil.REQUEST_USE_EXISTING, jsUrl -> {
                                // The cast requires the page to implement
                                // PostActionBrokerInterface, as WebApp does. A null jsUrl still
                                // unregisters the listener.
                                if (jsUrl != null) ((PostActionBrokerInterface) page).loadData(jsUrl);
                                holder.removeOnActivityResultListener(imageListener);
                                imageListener = null;
                                return null;
                            });
                }
            }
        };
        holder.addOnActivityResultListener(imageListener);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Each finished load tells the holder to end its pull-to-refresh indicator.
        if (page.getActivity() instanceof FragmentHolder) {
            ((FragmentHolder) page.getActivity()).setPullToRefreshComplete();
        }
    }
}
