package com.pelnobex.campusm.util;

/**
 * The kinds of feedback a user can send. ERROR and IDEAS are the older names of REPORT_A_PROBLEM
 * and APP_FEATURE_REQUEST; the wire value is the ordinal sent to FeedbackDialog.
 */
public enum FeedbackType {
    FEEDBACK, REPORT_A_PROBLEM, APP_FEATURE_REQUEST, PRESELECT;

    public static final FeedbackType ERROR = REPORT_A_PROBLEM;
    public static final FeedbackType IDEAS = APP_FEATURE_REQUEST;
}
