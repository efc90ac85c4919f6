/*
 * Handles a tap on the gallery option of a PhotoInputDialog. When PermissionsHelper reports
 * cmApp.IMAGE_PERMISSION as granted, it starts an image picker whose result comes back to the
 * dialog. Otherwise it may show a denial alert pointing to the app's settings. The dialog's option
 * list is closed after each tap.
 */
package com.pelnobex.councilm.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.PermissionsHelper;
import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

class StoragePermissionClickListener implements View.OnClickListener {

    final PhotoInputDialog photoDialog;
    final OnPermissionRequestListener permissionListener;

    StoragePermissionClickListener(PhotoInputDialog photoDialog, OnPermissionRequestListener permissionListener) {
        this.photoDialog = photoDialog;
        this.permissionListener = permissionListener;
    }


    @Override
    public void onClick(View v) {
        // Only the image permission is checked here, under the key "_shouldCheckStorage", which is
        // separate from the key used for the camera and storage pair.
        if (PermissionsHelper.checkPermissions(photoDialog.getActivity(), cmApp.IMAGE_PERMISSION, "_shouldCheckStorage",
                photoDialog.getString(R.string.file_default_permission_rationale), permissionListener)) {
            // Because the dialog fragment starts the picker, the picked image is delivered to that
            // fragment's result handling with REQUEST_GALLERY as the request code.
            photoDialog.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PhotoInputDialog.REQUEST_GALLERY);

        } else {
            // The alert is built only when the flag stored under the same key is false; when it is
            // true, this tap shows nothing further.
            boolean shouldCheck = SharedPreferencesHelper.getBoolean(photoDialog.getActivity(), "_shouldCheckStorage");
            if (!shouldCheck)
                new AlertDialog.Builder(photoDialog.getActivity())
                        .setTitle(photoDialog.getString(R.string.permission_denied))
                        .setMessage(photoDialog.getString(R.string.permissions_file_failure))
                        .setPositiveButton(photoDialog.getString(R.string.permissions_settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int ord) {
                                ((FragmentHolder) photoDialog.getActivity()).launchAppSettingsIntent();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(photoDialog.getString(R.string.generic_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int ord) {
                                dialog.dismiss();
                            }
                        })
                        .show();
        }

        // Dismissed whether or not the permission was granted.
        photoDialog.optionsDialog.dismiss();
    }
}
