/*
 * When run, makes the held CalendarSelect's progressBar visible; because it touches a view, it
 * must run on the UI thread.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;

/** Shows the calendar list's spinner. */
class LoadingStartedRunnable implements Runnable {
    final CalendarSelect select;

    LoadingStartedRunnable(CalendarSelect select) {
        this.select = select;
    }

    @Override
    public void run() {
        select.progressBar.setVisibility(View.VISIBLE);
    }
}
