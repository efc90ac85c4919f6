package com.pelnobex.campusm.fragment;

import com.pelnobex.campusm.Dbg;

import kotlin.jvm.functions.Function1;

/** Runs on the UI thread once the startup timetable refresh has answered. */
class TimetableRefreshedRunnable implements Runnable {
    final Function1 callback;

    TimetableRefreshedRunnable(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Dbg.d("CalendarSelect", "timetable refreshed");
    }
}
