package com.pelnobex.campusm.fragment;

import android.view.View;
import android.widget.ArrayAdapter;

/** Shows the calendar views the OAuth call stored, and hides the spinner. */
class OAuthCalendarsLoadedRunnable implements Runnable {
    final OAuthCalendarListener listener;

    OAuthCalendarsLoadedRunnable(OAuthCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CalendarSelect select = listener.calendarSelect;
        ((ArrayAdapter<?>) select.listView.getAdapter()).notifyDataSetChanged();
        select.progressBar.setVisibility(View.GONE);
    }
}
