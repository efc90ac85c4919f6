/*
 * Receives the outcome of the location permission request started by ChromeClient and answers the
 * WebView's geolocation callback for the stored origin. It first stores _shouldCheckLocation as
 * false, which ChromeClient reads to deny later prompts directly. A grant is re-checked against
 * the actual permission before the origin is allowed. A denial shows a dialog with settings and
 * cancel buttons.
 */
package com.pelnobex.campusm.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

class LocationPermissionListener extends OnPermissionRequestListener
{
    final GeolocationPermissions.Callback callback;
    final String origin;
    final ChromeClient chromeClient;

    LocationPermissionListener(ChromeClient chromeClient, GeolocationPermissions.Callback callback, String origin) {
        super();
        this.chromeClient = chromeClient;
        this.callback = callback;
        this.origin = origin;
    }

    /**
     * Expects at least one entry in grantResults, because only index 0, the location permission,
     * is read.
     */
    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults)
    {
        // the location permission has been asked for, don't check it again
        SharedPreferencesHelper.saveBoolean(chromeClient.browser.getActivity(),"_shouldCheckLocation", false);

        // Permissions has been granted
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // Check again to ensure that the permission has been granted
            if (ContextCompat.checkSelfPermission(chromeClient.browser.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                callback.invoke(origin,false, false);
            else
                callback.invoke(origin,true, false);
        }
        // Permissions not granted
        else
        {
            // The settings and cancel buttons get SettingsClickListener and CancelClickListener,
            // each built with this listener.
            new AlertDialog.Builder(chromeClient.browser.getActivity())
                    .setTitle(chromeClient.browser.getString(R.string.permission_denied))
                    .setMessage(chromeClient.browser.getString(R.string.permissions_location_failure))
                    .setPositiveButton(chromeClient.browser.getString(R.string.permissions_settings), new SettingsClickListener(this))
                    .setNegativeButton(chromeClient.browser.getString(R.string.generic_cancel), new CancelClickListener(this))
                    .show();
        }
    }
}
