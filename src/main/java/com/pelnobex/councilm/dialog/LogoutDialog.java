/*
 * Confirms a logout. Yes first dismisses the startup password prompt, then clears the history
 * list, then logs out with the current activity. No has no listener, so it only closes the dialog.
 * Titles and button labels come from DataHelper.getDatabaseString.
 */
package com.pelnobex.councilm.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

/** Asks whether to log out; Yes wipes the profile (cmApp.doLogout) and returns to the start. */
public class LogoutDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final cmApp app = (cmApp) requireActivity().getApplication();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(DataHelper.getDatabaseString(getString(R.string.lp_log_out)))
                .setMessage(DataHelper.getDatabaseString(getString(R.string.lp_confirm_logout)))
                .setPositiveButton(DataHelper.getDatabaseString(getString(R.string.lp_YES)), (d, w) -> {
                    app.dismissPasswordPromptForStartupNotAuthorising();
                    app.clearHistoryList();
                    // requireActivity throws if the fragment is no longer attached when Yes is
                    // tapped.
                    app.doLogout(requireActivity());
                })
                .setNegativeButton(DataHelper.getDatabaseString(getString(R.string.lp_NO)), null)
                .create();
    }
}
