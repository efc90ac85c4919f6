/*
 * Shows a one-button alert whose message is the faultstring entry of the given map, cast to
 * String, and a tap only dismisses it. run must execute on the UI thread because it builds and
 * shows a dialog.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class FaultStringAlert implements Runnable {
    final SetupUniversityCredentials credentials;
    final HashMap map;
    FaultStringAlert(SetupUniversityCredentials credentials, HashMap map){
        this.credentials = credentials;
        this.map = map;
    }
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(credentials);
        String ok = DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK));
        builder.setMessage((String)map.get("faultstring")).setPositiveButton(ok,null).show();
    }
}
