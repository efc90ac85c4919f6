package com.pelnobex.campusm.fragment;

/** Starts the username/password calendar views request (on the UI thread, as AsyncTask needs). */
class CalendarServiceCallRunnable implements Runnable {
    final CalendarSelect select;

    CalendarServiceCallRunnable(CalendarSelect select) {
        this.select = select;
    }

    @Override
    public void run() {
        if (select.getActivity() != null) select.new CalendarLoadTask().execute();
    }
}
