/*
 * Shows an alert dialog over a campus map fragment's activity with the given title and message. It
 * has one translated OK button with no listener, so pressing it just closes the dialog.
 */
package com.pelnobex.campusm.fragment.map;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class ShowAlertRunnable implements Runnable {
    final String message;
    final String title;
    final CampusMapFragment fragment;
    ShowAlertRunnable(CampusMapFragment frag,String msg, String ttl){
        message = msg;
        title = ttl;
        fragment = frag;
    }
    @Override
    public void run(){
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(DataHelper.getDatabaseString(fragment.getString(R.string.lp_OK)), null)
                .show();
    }
}
