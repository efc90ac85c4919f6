/*
 * After a failed OAuth calendar call, reaches the CalendarSelect through the listener, hides its
 * spinner, refreshes the list adapter and shows the error as a long toast.
 */
package com.pelnobex.campusm.fragment;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

/** The OAuth calendar call failed: the emptied list is shown and the error toasted. */
class OAuthCalendarErrorRunnable implements Runnable {
    final OAuthCalendarListener listener;
    final String error;

    OAuthCalendarErrorRunnable(OAuthCalendarListener listener, String error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void run() {
        CalendarSelect select = listener.calendarSelect;
        select.progressBar.setVisibility(View.GONE);
        ((ArrayAdapter<?>) select.listView.getAdapter()).notifyDataSetChanged();
        // With the fragment detached, the view updates above still run and only the toast is
        // skipped.
        if (select.getActivity() != null) Toast.makeText(select.getActivity(), error, Toast.LENGTH_LONG).show();
    }
}
