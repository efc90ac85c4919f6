package com.pelnobex.campusm.attendanceV2;

/**
 * Names that make up the attendance product screen URL: webHost/productscreen/{product}/{screen}.
 */
public final class AttendanceConfigurationParameters {
    public static final String attendanceProductName = "attendance";
    public static final String attendanceScreenNameForStudent = "student";
    public static final String attendanceScreenNameForLecturer = "lecturer";

    private AttendanceConfigurationParameters() {
    }
}
