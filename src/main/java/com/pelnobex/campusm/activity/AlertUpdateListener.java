package com.pelnobex.campusm.activity;

/**
 * Given to cmApp.setAlertUpdateListener: when the alert count changes the toolbar menu is rebuilt
 * so the alert button shows or hides.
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
            }
        });
    }
}
