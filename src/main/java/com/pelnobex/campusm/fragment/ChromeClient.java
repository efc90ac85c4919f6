/*
 * Handles the WebView's browser-level requests for Browser: geolocation prompts, JavaScript alerts
 * and file choosers. Geolocation is allowed when the location permission is held; otherwise the
 * request goes through PermissionsHelper with a LocationPermissionListener that answers the
 * callback later. Alerts starting with TITLEBACK:: carry the page title injected by
 * Browser.onPageFinished and set the activity title, while other alerts show a dialog. File
 * chooser requests store the callback on the Browser and register a result listener on the
 * FragmentHolder before the chooser activity starts.
 */
package com.pelnobex.campusm.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

class ChromeClient extends WebChromeClient {
    /**
     * Shared with LocationPermissionListener, which reaches the activity and strings through this
     * field.
     */
    final Browser browser;

    ChromeClient(Browser browser) {
        super();
        this.browser = browser;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        int permission = ContextCompat.checkSelfPermission(browser.getActivity(),android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission already granted
        if (permission == PackageManager.PERMISSION_GRANTED)
        {
            // The last argument false means the grant is not retained, so later requests come
            // through this method again.
            callback.invoke(origin, true, false);
        }
        else
        {
            // The listener answers the callback after the system permission dialog. If
            // checkPermissions returns true, the origin is allowed now. Otherwise, once
            // LocationPermissionListener has stored _shouldCheckLocation as false, the origin is
            // denied at once and a dialog offers the settings.
            OnPermissionRequestListener permissionListener = new LocationPermissionListener(this , callback, origin);

            // Permissions handled, continue the application
            if (PermissionsHelper.checkPermissions(browser.getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION, "_shouldCheckLocation", browser.getString(R.string.location_webview_permission_rationale), permissionListener))
                callback.invoke(origin, true, false);
            else if (!SharedPreferencesHelper.getBoolean(browser.getActivity(), "_shouldCheckLocation"))
            {
                callback.invoke(origin, false, false);
                new AlertDialog.Builder(browser.getActivity())
                        .setTitle(browser.getString(R.string.permission_denied))
                        .setMessage(browser.getString(R.string.permissions_location_failure))
                        .setPositiveButton(browser.getString(R.string.permissions_settings), new PermissionSettingsListener(this))
                        .setNegativeButton(browser.getString(R.string.generic_cancel), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

        try{
            // 11 is the length of "TITLEBACK::", so the message TITLEBACK::Home sets the title to
            // Home.
            if(message.startsWith("TITLEBACK::")){
                String title = message.substring(11);
                browser.getActivity().setTitle(title);
            } else {
                new android.app.AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        // Confirmed even when setting the title or showing the dialog fails, so the page's script
        // is not left waiting on the alert; returning true marks the alert as handled here.
        result.confirm();

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uriCallback, FileChooserParams fileChooserParams) {

        // A still-pending callback is answered with null first, so the earlier chooser request
        // gets a reply before it is replaced.
        if (browser.filePathCallback != null) {
            browser.filePathCallback.onReceiveValue(null);
            browser.filePathCallback = null;
        }
        browser.filePathCallback = uriCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            // Replaces any earlier listener, so only the newest chooser result listener stays
            // registered on the holder.
            if(browser.activityResultListener != null) {
                ((FragmentHolder) browser.getActivity()).removeOnActivityResultListener(browser.activityResultListener);
                browser.activityResultListener = null;
            }
            browser.activityResultListener = new FileChooserResultListener(this);
            ((FragmentHolder)browser.getActivity()).addOnActivityResultListener(browser.activityResultListener);
            browser.getActivity().startActivityForResult(intent, Browser.FILE_CHOOSER_SELECT_FILE);
            return true;
        } catch (ActivityNotFoundException e) {
            // With no chooser activity the stored callback is dropped, and returning false tells
            // the WebView that no chooser was shown.
            browser.filePathCallback = null;
            Toast.makeText(browser.getActivity().getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
