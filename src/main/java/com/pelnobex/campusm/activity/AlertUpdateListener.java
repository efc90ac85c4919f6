package com.pelnobex.campusm.activity;

import androidx.fragment.app.Fragment;

import com.pelnobex.campusm.fragment.Alerts;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Given to cmApp.setAlertUpdateListener: when the alert count changes the toolbar menu is rebuilt
 * so the alert button shows or hides, and the alerts page shown lists the alerts again.
 */
public class AlertUpdateListener {

    final FragmentHolder holder;

    AlertUpdateListener(FragmentHolder holder) {
        this.holder = holder;
    }

    public void alertsUpdated() {
        holder.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.supportInvalidateOptionsMenu();
                Fragment page = holder.getSupportFragmentManager().findFragmentById(R.id.fvContent);
                if (page instanceof Alerts && page.getView() != null) {
                    ((Alerts) page).showAlerts();
                }
            }
        });
    }
}
