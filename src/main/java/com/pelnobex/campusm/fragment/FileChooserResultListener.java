/*
 * Receives the activity result of the browser's file chooser and delivers the picked files to the
 * web page's waiting file input.
 */
package com.pelnobex.campusm.fragment;

import android.content.Intent;
import android.webkit.WebChromeClient;

import com.pelnobex.campusm.activity.FragmentHolder;

/** Hands the files picked in the chooser to the page's file input, then unregisters itself. */
class FileChooserResultListener extends FragmentHolder.OnActivityResultListener {
    final transient ChromeClient chromeClient;

    FileChooserResultListener(ChromeClient chromeClient) {
        this.chromeClient = chromeClient;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other requests pass through untouched and leave this listener registered.
        if (requestCode != Browser.FILE_CHOOSER_SELECT_FILE) return;
        Browser browser = chromeClient.browser;
        if (browser.filePathCallback != null) {
            // parseResult turns the result into the Uri array the callback expects, or null when
            // nothing was picked; the callback is then cleared so it is answered only once.
            browser.filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            browser.filePathCallback = null;
        }
        // Unregistered even when the callback was already gone; if the page is detached, only the
        // browser's reference is dropped.
        if (browser.getActivity() != null) {
            ((FragmentHolder) browser.getActivity()).removeOnActivityResultListener(this);
        }
        browser.activityResultListener = null;
    }
}
