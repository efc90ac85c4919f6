/*
 * show adds a fragment with no view that holds the listener. Its onCreate builds and shows the
 * camera / gallery options dialog. A button's permission result either starts the camera or
 * gallery activity or ends the fragment. onActivityResult passes a gallery Uri or a camera
 * thumbnail to the listener. Every path ends in finish, which removes the fragment: a cancelled
 * options dialog, a refused permission, a failed camera start and every activity result.
 */
package com.pelnobex.councilm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.helper.SharedPreferencesHelper;
import com.pelnobex.campusm.listener.OnPermissionRequestListener;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Adds a photo to a report: a small options dialog offers the camera or the gallery, each behind
 * its permission check (CameraPermissionClickListener, StoragePermissionClickListener). This
 * fragment has no view; it stays added to receive the permission and activity results, hands the
 * photo (a gallery Uri or a camera thumbnail) to its listener and then removes itself.
 */
public class PhotoInputDialog extends Fragment {

    /**
     * Request codes that tell onActivityResult whether the result came from the gallery or the
     * camera.
     */
    static final int REQUEST_GALLERY = 0;
    static final int REQUEST_CAMERA = 1;

    public interface OnPhotoSelectedListener {
        void onPhotoSelected(Uri uri, Bitmap bitmap);
    }

    Dialog optionsDialog;
    private OnPhotoSelectedListener listener;

    /**
     * The listener is set before the fragment is added. commitAllowingStateLoss lets the add go
     * through even after the activity's state is saved.
     */
    public static PhotoInputDialog show(FragmentManager fragmentManager, OnPhotoSelectedListener listener) {
        PhotoInputDialog dialog = new PhotoInputDialog();
        dialog.listener = listener;
        fragmentManager.beginTransaction().add(dialog, "_PHOTOINPUT").commitAllowingStateLoss();
        return dialog;
    }

    static void openCamera(PhotoInputDialog dialog) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // If the camera activity cannot be started, the fragment is removed instead of waiting
            // for a result.
            dialog.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            dialog.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnPermissionRequestListener cameraResult = new OnPermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                // The flag is cleared whatever the user answered. The camera opens only when every
                // requested permission was granted.
                SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckCameraAndStorage", false);
                if (allGranted(results)) openCamera(PhotoInputDialog.this);
                else finish();
            }
        };
        OnPermissionRequestListener storageResult = new OnPermissionRequestListener() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                // Same rule for the gallery: the flag is cleared, and the picker of external
                // images starts only when all permissions were granted.
                SharedPreferencesHelper.saveBoolean(getActivity(), "_shouldCheckStorage", false);
                if (allGranted(results)) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                } else {
                    finish();
                }
            }
        };
        View options = android.view.LayoutInflater.from(getActivity()).inflate(R.layout.dialog_photo_input, null);
        options.findViewById(R.id.btnCamera).setOnClickListener(new CameraPermissionClickListener(this, cameraResult));
        options.findViewById(R.id.btnGallery).setOnClickListener(new StoragePermissionClickListener(this, storageResult));
        optionsDialog = new AlertDialog.Builder(getActivity()).setView(options).create();
        // Cancelling the options dialog (back or outside touch) removes the fragment, so it does
        // not stay added with nothing to wait for.
        optionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Shown from onCreate, so each creation of the fragment shows the options dialog once.
        optionsDialog.show();
    }

    private static boolean allGranted(int[] results) {
        // Null or empty results count as refused.
        if (results == null || results.length == 0) return false;
        for (int r : results) {
            if (r != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener hears only of a successful result with data. A gallery pick gives a Uri and
        // a null bitmap. A camera shot gives the "data" extra bitmap and a null Uri.
        if (resultCode == Activity.RESULT_OK && data != null && listener != null) {
            if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                listener.onPhotoSelected(data.getData(), null);
            } else if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                listener.onPhotoSelected(null, (Bitmap) data.getExtras().get("data"));
            }
        }
        // Runs for every result, including failures and unknown request codes.
        finish();
    }

    void finish() {
        // Does nothing once the fragment is no longer added, so a second call has no effect.
        if (isAdded()) getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}
