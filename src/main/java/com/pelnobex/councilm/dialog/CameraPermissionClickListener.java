/*
 * Handles a tap on the camera option of a PhotoInputDialog. It asks PermissionsHelper to check the
 * camera permission together with cmApp.IMAGE_PERMISSION and opens the camera when that check
 * passes. Otherwise it may show a denial alert that leads to the app's settings. The dialog
 * supplies the activity and the strings, and its options dialog is dismissed after the tap
 * whatever the outcome.
 */
package com.pelnobex.councilm.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

class CameraPermissionClickListener implements View.OnClickListener {
    final PhotoInputDialog photoDialog;
    final OnPermissionRequestListener permissionListener;

    CameraPermissionClickListener(PhotoInputDialog photoDialog, OnPermissionRequestListener permissionListener) {
        this.photoDialog = photoDialog;
        this.permissionListener = permissionListener;
    }

    @Override
    public void onClick(View v) {
        // Both permissions are checked as one group, so the camera opens only when
        // checkMultiplePermissions returns true for the pair.
        String[] permissions = new String[]{Manifest.permission.CAMERA, cmApp.IMAGE_PERMISSION};
        if (PermissionsHelper.checkMultiplePermissions(photoDialog.getActivity(), permissions,
                "_shouldCheckCameraAndStorage", photoDialog.getString(R.string.camera_and_storage_default_permission_rationale), permissionListener)) {
            PhotoInputDialog.openCamera(photoDialog);
        } else {
            // Reads the preference stored under the same key that was given to the helper; the
            // alert below is built only when it is false, otherwise nothing more is shown here.
            boolean shouldCheck = SharedPreferencesHelper.getBoolean(photoDialog.getActivity(), "_shouldCheckCameraAndStorage");
            if (!shouldCheck)
                new AlertDialog.Builder(photoDialog.getActivity())
                        .setTitle(photoDialog.getString(R.string.permission_denied))
                        .setMessage(photoDialog.getString(R.string.permission_camera__failure))
                        .setPositiveButton(photoDialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((FragmentHolder) photoDialog.getActivity()).launchAppSettingsIntent();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(photoDialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
        }

        // Runs on every path, granted or not, so the options dialog always closes after a tap.
        photoDialog.optionsDialog.dismiss();
    }
}
