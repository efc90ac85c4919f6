/*
 * Continues a student checkin once the location permission prompt returns. If fine location is
 * granted, a GPS checkin goes to the location-settings check. A beacon-only checkin is instead
 * marked waiting, redrawn and handed to the upload service, and one needing neither does nothing
 * here. If the permission is missing, a dialog built from the GPS notification settings offers
 * settings or cancel, handled by GeoSettingsListener and PermissionDeniedListener.
 */
package com.pelnobex.campusm.attendanceV2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;

class LocationPermissionListener extends OnPermissionRequestListener {

    final AttendanceV2WebViewClient client;
    final CheckinRequestDataModel model;
    final String url;

    LocationPermissionListener(final AttendanceV2WebViewClient client, final CheckinRequestDataModel model, final String url) {
        this.client = client;
        this.model = model;
        this.url = url;
    }

    @Override
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        // Android returns an empty result array when the prompt is interrupted. That case ends
        // here with no status change.
        if (grantResults != null && grantResults.length > 0) {
            Dbg.d("showGPSAlert", "location permissions granted");
            // check if permission is granted
            if (ContextCompat.checkSelfPermission(client.activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
                // location permission is granted, we can proceed
                if (model.isGpsRequired()) {
                    client.checkLocationSettingAndHandleCheckin(url, model);
                }else if (model.isBeaconsRequired()){
                    // bluetooth scan required checkin
                    client.updateWaitingStatusForStudentCheckin(model);
                    client.updateStudentScreen();
                    AttendanceV2WebViewClient.startUploadATM2EventsService(client.app, url);
                }
            } else {
                Dbg.d("showGPSAlert", "location permissions denied");
                // permission is denied, alert dialogs will be shown
                ContentValues cvGeoSettings = client.gpsSettings.getGeoNotificationSettings();
                new AlertDialog.Builder(client.activity)
                    .setTitle(cvGeoSettings.getAsString("geoMessageTitle"))
                    .setMessage(cvGeoSettings.getAsString("geoMessage"))
                    .setPositiveButton(cvGeoSettings.getAsString("geoMessageSettingsLabel"),
                        new GeoSettingsListener(this))
                    .setNegativeButton(cvGeoSettings.getAsString("geoMessageCancelLabel"),
                        new PermissionDeniedListener(this))
                    .show();
            }
        }
    }
}
