/*
 * A titled "Report attendance" page whose BACKSTACK_TAG string sets it apart from the other three
 * attendance report pages.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Report attendance" of the main screen. */
public class AttendanceReportIntroFragment extends ShellPageFragment {
    public static final String BACKSTACK_TAG = "ATTENDANCE_REPORT_INTRO";

    public AttendanceReportIntroFragment() {
        super("Report attendance");
    }
}
