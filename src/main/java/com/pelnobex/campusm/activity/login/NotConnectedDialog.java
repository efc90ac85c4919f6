/*
 * Shows a one-button alert, with a localized title and message, saying an internet connection is
 * needed to switch to a profile not used before; ProfileSelector posts it when it rolls back
 * offline.
 */
package com.pelnobex.campusm.activity.login;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

class NotConnectedDialog implements Runnable {
  final ProfileSelector selector;

  NotConnectedDialog(ProfileSelector profileSelector) {
    selector = profileSelector;
  }

  public void run() {
    new AlertDialog.Builder(selector.activity)
    .setTitle(DataHelper.getDatabaseString(selector.activity.getString(R.string.lp_not_connected)))
    .setMessage(DataHelper.getDatabaseString(selector.activity.getString(R.string.lp_must_be_connected_to_internet_to_switch_profile_not_used_before)))
    .setPositiveButton(DataHelper.getDatabaseString(selector.activity.getString(R.string.lp_OK)), null)
    .show();
  }
}
