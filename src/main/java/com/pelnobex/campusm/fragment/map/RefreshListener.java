/*
 * Each pull-to-refresh gesture starts a new thread running RealTimeRefreshRunnable for the list.
 */
package com.pelnobex.campusm.fragment.map;

import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/** Pull-to-refresh on the position list fetches the live notes again. */
class RefreshListener implements PullToRefreshAttacher.OnRefreshListener {
    final PositionListFragment fragment;

    RefreshListener(PositionListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefreshStarted(View view) {
        // A new thread is started on every pull, so a second pull during a slow call runs a second
        // request alongside the first.
        new Thread(new RealTimeRefreshRunnable(fragment)).start();
    }
}
