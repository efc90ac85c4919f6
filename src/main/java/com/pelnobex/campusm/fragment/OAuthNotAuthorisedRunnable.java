package com.pelnobex.campusm.fragment;

/** The calendar service refused the user: the calendar password prompt is shown. */
class OAuthNotAuthorisedRunnable implements Runnable {
    final OAuthCalendarListener listener;

    OAuthNotAuthorisedRunnable(OAuthCalendarListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CalendarSelect select = listener.calendarSelect;
        if (select.getActivity() != null) {
            select.app.createPasswordPromptForCalendarView("CAL", select.getActivity());
        }
    }
}
