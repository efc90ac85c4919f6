package com.pelnobex.campusm.dialog;

/** Told when the user cancels the HTTP login dialog. */
public interface OnLoginDialogActionListener {
    void onCancel();
}
