/*
 * Shows a dismiss-only alert whose message is the desc value of the returnStatus map nested in the
 * given map. If returnStatus is absent, rs is null and run throws before any dialog appears. run
 * must execute on the UI thread.
 */
package com.pelnobex.campusm.activity.profile;

import android.app.AlertDialog;

import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

class ReturnStatusAlert implements Runnable {
    final SetupUniversityCredentials credentials;
    final HashMap map;
    ReturnStatusAlert(SetupUniversityCredentials credentials, HashMap map){
        this.credentials = credentials;
        this.map = map;
    }
    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(credentials);
        String ok = DataHelper.getDatabaseString(credentials.getString(R.string.lp_OK));
        HashMap rs = (HashMap)map.get("returnStatus");
        builder.setMessage((String) rs.get("desc")).setPositiveButton(ok,null).show();
    }
}
