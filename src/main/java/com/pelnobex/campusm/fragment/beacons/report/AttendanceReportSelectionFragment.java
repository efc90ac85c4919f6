/*
 * A titled "Report attendance" page; its BACKSTACK_TAG value is distinct from the tags of the
 * other three attendance report pages.
 */
package com.pelnobex.campusm.fragment.beacons.report;

import com.pelnobex.campusm.fragment.ShellPageFragment;

/** Page "Report attendance" of the main screen. */
public class AttendanceReportSelectionFragment extends ShellPageFragment {
    public static final String BACKSTACK_TAG = "ATTENDANCE_REPORT_SELECTION";

    public AttendanceReportSelectionFragment() {
        super("Report attendance");
    }
}
