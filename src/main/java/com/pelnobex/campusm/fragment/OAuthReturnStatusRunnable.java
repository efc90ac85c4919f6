package com.pelnobex.campusm.fragment;

import android.view.View;

/** The OAuth calendar call answered with a status instead of views: the spinner goes. */
class OAuthReturnStatusRunnable implements Runnable {
    final OAuthCalendarListener listener;

    OAuthReturnStatusRunnable(OAuthCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.calendarSelect.progressBar.setVisibility(View.GONE);
    }
}
