package com.pelnobex.campusm.fragment;

/** Loads the calendar list on the thread it runs on. */
class LoadCalendarsRunnable implements Runnable {
    final CalendarSelect select;

    LoadCalendarsRunnable(CalendarSelect select) {
        this.select = select;
    }

    @Override
    public void run() {
        if (select.getActivity() != null) select.loadCalendars();
    }
}
