/*
 * Constant hit-description strings for the attendance check-in, history and help screens and for
 * attendance notifications; the private constructor prevents instances.
 */
package com.pelnobex.campusm.attendanceV2;

/**
 * Insight hit descriptions of the attendance screens.
 */
public final class ATMV2Insights {
    public static final String HIT_DESCRIPTION_ATMV2_CHECKIN_PAGE = "Attendance_Check-In";
    public static final String HIT_DESCRIPTION_ATMV2_HISTORY_PAGE = "Attendance_History";
    public static final String HIT_DESCRIPTION_ATMV2_HELP_PAGE = "Attendance_Help";
    public static final String HIT_DESCRIPTION_HIT_ATMV2_NOTIFICATION = "Attendance_Notification";

    private ATMV2Insights() {
    }
}
