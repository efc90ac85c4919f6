/*
 * Shows the faultstring entry of a fault map in an alert over the FeedbackDialog's activity, with
 * one localized OK button that only closes it.
 */
package com.pelnobex.campusm.dialog;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ShowFaultRunnable implements Runnable
{
  final HashMap faultInfo;
  final FeedbackDialog dialog;

  ShowFaultRunnable(FeedbackDialog dialog, HashMap faultInfo){
    this.dialog = dialog;
    this.faultInfo = faultInfo;
  }

  @Override
  public void run(){
    new AlertDialog.Builder(dialog.getActivity())
    .setMessage((String)faultInfo.get("faultstring"))
    .setPositiveButton(DataHelper.getDatabaseString(dialog.getString(R.string.lp_OK)),null)
    .show();
  }
}
