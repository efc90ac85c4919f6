/*
 * Builds a two-item AlertDialog in onCreateDialog and routes a tap to whichever listener was set
 * for that item, while the cancel button only closes the dialog. Listeners must be set before the
 * user taps, and a tap on an item whose listener is null does nothing.
 */
package com.pelnobex.campusm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/** Asks whether to take a new picture or use an existing one; the chosen listener runs. */
public class ImagePicker extends DialogFragment {

    public interface OnImagePickerTakePictureListener {
        void onImagePickerReturn();
    }

    public interface OnImagePickerUseExistingListener {
        void onImagePickerReturn();
    }

    /**
     * The two listeners live only on this instance and are not put into arguments or saved state
     * here, so a dialog the system recreates starts with both of them null.
     */
    private OnImagePickerTakePictureListener takePictureListener;
    private OnImagePickerUseExistingListener useExistingListener;

    public void setTakePictureListener(OnImagePickerTakePictureListener listener) {
        this.takePictureListener = listener;
    }

    public void setUseExistingListener(OnImagePickerUseExistingListener listener) {
        this.useExistingListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item order is fixed: index 0 is take-picture and index 1 is use-existing, which the
        // which checks below rely on. Every label, including cancel, goes through
        // DataHelper.getDatabaseString.
        CharSequence[] items = {
                DataHelper.getDatabaseString(getString(R.string.shell_take_picture)),
                DataHelper.getDatabaseString(getString(R.string.shell_use_existing))};
        return new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index. A list tap closes the AlertDialog
                        // whether or not a listener ran.
                        if (which == 0 && takePictureListener != null) {
                            takePictureListener.onImagePickerReturn();
                        } else if (which == 1 && useExistingListener != null) {
                            useExistingListener.onImagePickerReturn();
                        }
                    }
                })
                .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_Cancel)), null)
                .create();
    }
}
