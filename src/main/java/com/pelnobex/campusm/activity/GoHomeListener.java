package com.pelnobex.campusm.activity;

/**
 * Given to cmApp.setGoHomeListener: when the app asks to go home, the main screen drops its page
 * stack and shows the home page again.
 */
public class GoHomeListener {

    final FragmentHolder holder;

    GoHomeListener(FragmentHolder holder) {
        this.holder = holder;
    }

    public void goHome() {
        holder.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.forceHomeScreenOnTop();
            }
        });
    }
}
