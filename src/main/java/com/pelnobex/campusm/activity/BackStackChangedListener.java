package com.pelnobex.campusm.activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelnobex.campusm.fragment.WebApp;
import com.pelnobex.campusm.lsbuni.R;

/**
 * Keeps the main screen in step with the page stack: the current page is the one on top of the
 * content frame, a web app shown again is resumed, and an empty stack shows home.
 */
class BackStackChangedListener implements FragmentManager.OnBackStackChangedListener {

    final FragmentHolder holder;
    private int lastCount;

    BackStackChangedListener(FragmentHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = holder.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        Fragment top = fm.findFragmentById(R.id.fvContent);
        holder.currentFragment = count == 0 ? null : top;
        // a web app that was paused when a page was added over it runs again once it is on top
        if (count < lastCount && top instanceof WebApp && top.isAdded()) {
            top.onResume();
        }
        lastCount = count;
        if (count == 0) {
            holder.voidBackStack();
        }
        holder.refreshRootView();
    }
}
