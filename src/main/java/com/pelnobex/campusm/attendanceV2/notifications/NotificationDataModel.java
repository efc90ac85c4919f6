package com.pelnobex.campusm.attendanceV2.notifications;

/**
 * One configured reminder: title and message (with {startTime}-style placeholders) and the
 * padding in minutes added to the event start.
 */
public class NotificationDataModel {
    private final String notificationTitle;
    private final String notificationMessage;
    private final int notificationPadding;

    public NotificationDataModel(String title, String message, int padding) {
        this.notificationTitle = title;
        this.notificationMessage = message;
        this.notificationPadding = padding;
    }

    public String getNotificationTitle() { return notificationTitle; }
    public String getNotificationMessage() { return notificationMessage; }
    public int getNotificationPadding() { return notificationPadding; }
}
