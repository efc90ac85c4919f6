package com.pelnobex.campusm.fragment;

/** Page "Attendance" of the main screen. */
public class SettingsAttendance extends ShellPageFragment {

    public SettingsAttendance() {
        super("Attendance");
    }
}
