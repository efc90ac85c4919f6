/*
 * Schedules and cancels the exact alarms that later fire AttendanceCheckinReminderReceiverV2, and
 * creates or deletes the dedicated attendance notification channel. An event qualifies when it has
 * an event reference, its calendar name matches the configured lecturer or student timetable, and
 * it is not excluded. For each such event, setATM2NotificationReminders walks the role's reminder
 * settings in order and offsets the event start by each setting's padding. It sets an alarm when
 * that time falls inside the current week and is not already past. The alarm URI carries the
 * setting's position, which the receiver uses to pick the same template again, so scheduling,
 * cancelling and the receiver must see the settings in one order.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import static com.pelnobex.campusm.attendanceV2.notifications.AttendanceCheckinReminderReceiverV2.ATM2_REQUEST_CODE_STUDENT;
import static com.pelnobex.campusm.attendanceV2.notifications.AttendanceCheckinReminderReceiverV2.ATM_REQUEST_CODE_LECTURER;

import com.pelnobex.campusm.ErrorLogger;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class AttendanceNotificationManagerV2 {
    private static final String CLASS_NAME = "AttendanceNotificationManagerV2";

    /**
     * Parser instances shared by all calls; the config itself is reread from the database on every
     * getConfigData call.
     */
    private static final TimetableDataJSONParser timetableParser = new TimetableDataJSONParser();
    private static final NotificationJSONParser notificationParser = new NotificationJSONParser();

    /**
     * startsWith already covers the equals case, so any calendar name beginning with the timetable
     * name matches. Callers check the name for null first, because startsWith(null) throws.
     */
    private static boolean matchesCalendarName(CalendarItem event, String timetableName) {
        return event.getCalendarName().equals(timetableName) || event.getCalendarName().startsWith(timetableName);
    }

    /**
     * Reads the stored config for the app's current profile on each call, so a single scheduling
     * pass queries it several times.
     */
    private static String getConfigData(Context context) {
        cmApp appContext = (cmApp) context.getApplicationContext();
        AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(context);
        return dataHelper.getConfigDataForATM2(appContext.profileId);
    }

    /**
     * Android matches PendingIntents by request code and by the intent's action, data and
     * component, not its extras. Rebuilding with the same event, timetable name and index gives
     * the same PendingIntent. That is how a new alarm replaces an old one and how cancel finds it.
     */
    private static PendingIntent getNotificationIntent(Context context, int requestCode, CalendarItem item, String calType, int notificationType) {
        Dbg.d(CLASS_NAME + ": getNotificationIntent", "generating notification intent for item:" + item.getDesc1() + " : eventRef: " + item.getEventRef());
        Context appContext = context.getApplicationContext();
        Intent alarmIntent = new Intent(appContext, AttendanceCheckinReminderReceiverV2.class);
        // The values are encoded, so an '&' or '#' in a description or calendar name reaches the
        // receiver as it is.
        alarmIntent.setData(Uri.parse("ATM2Reminder://reminder" + "?calType=" + Uri.encode(calType) + "&eventID=" + Uri.encode(item.getEventRef()) + "&notificationType=" + notificationType + "&eventDesc1=" + Uri.encode(item.getDesc1())));
        alarmIntent.setAction(AttendanceCheckinReminderReceiverV2.ATM2_NOTIFICATION_REMINDER);

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent if one exists, so cancelling needs
        // no reference to the object used when scheduling.
        return PendingIntent.getBroadcast(appContext, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Uses the timetable events through the end of the current week, the same set the no-argument
     * setATM2NotificationReminders schedules from.
     */
    public static void cancelV2Notifications(Context context) {
        cancelV2Notifications(context, TTDataSelector.INSTANCE.getEventsThroughEndOfWeek());
    }

    /**
     * Creates the channel postNotification uses when the student-disable setting is true, on
     * Android O and later only. Creating a channel that already exists leaves the user's settings
     * for it in place.
     */
    public static void createATM2NotificationChannel(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String name = context.getString(R.string.atm2_notification_channel_name);
                String channelId = context.getResources().getString(R.string.atm2_notification_channel_id);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(channelId, name, importance);
                Dbg.d(CLASS_NAME + ": createATM2NotificationChannel", "cancelling all local notifications for channel: " + channelId);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                } else {
                    Dbg.d(CLASS_NAME + "createATM2NotificationChannel", "notification manager null");
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceNotificationManagerV2 : createATM2NotificationChannel : ");
        }
    }

    /**
     * Padding is in minutes and is added to the event start, so negative values remind beforehand.
     * For a 10:00 start, padding -15 gives 09:45 and padding 5 gives 10:05.
     */
    private static Date getReminderDate(CalendarItem item, NotificationDataModel notificationData) {
        return new Date(item.getStart().getTime() + (notificationData.getNotificationPadding())*60*1000);
    }

    /**
     * Runs on Android O and later only; a null NotificationManager throws into the catch, which
     * logs it.
     */
    public static void deleteATM2NotificationChannel(Context context) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = context.getResources().getString(R.string.atm2_notification_channel_id);
                Dbg.d(CLASS_NAME + ": createATM2NotificationChannel", "cancelling all local notifications for channel: " + channelId);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.deleteNotificationChannel(channelId);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceNotificationManagerV2 : deleteATM2NotificationChannel : ");
        }
    }

    /**
     * Null when the config gives no staff timetable name; scheduling and cancelling then skip the
     * lecturer role.
     */
    @Nullable
    public static String getStaffTimetableName(Context context) {
        return timetableParser.getStaffTimetableName(getConfigData(context));
    }

    /**
     * Null when the config gives no student timetable name; the student role is then skipped.
     */
    @Nullable
    public static String getStudentTimetableName(Context context) {
        return timetableParser.getStudentTimetableName(getConfigData(context));
    }

    public static void setATM2NotificationReminders(Context context) {
        setATM2NotificationReminders(context, TTDataSelector.INSTANCE.getEventsThroughEndOfWeek());
    }

    /**
     * Times already past are skipped rather than fired at once. Otherwise an exact RTC_WAKEUP
     * alarm is set that may fire during Doze, replacing any alarm with an equal PendingIntent.
     * Where exact alarms are not permitted, the call can throw SecurityException, which the
     * caller's try block catches.
     */
    private static void scheduleNotification(AlarmManager alarmManager, Date reminderDate, PendingIntent notificationIntent) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (reminderDate.before(Calendar.getInstance().getTime())) {
            Dbg.i(CLASS_NAME + ": setNotification", "reminder date is before current date, therefore will not create a notification for the notification for date " + dateFormat.format(reminderDate));
        } else {
            Dbg.i(CLASS_NAME + ": setNotification", "before setExactAndAllowWhileIdle for date: " + dateFormat.format(reminderDate));
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminderDate.getTime(), notificationIntent);
        }
    }

    /**
     * Reminders are allowed only for a null flag or the exact string "false"; any other value,
     * such as "true" or "FALSE", excludes the event.
     */
    private static boolean shouldNotifyAttendance(CalendarItem item) {
         return item.getAttendanceExclude() == null || item.getAttendanceExclude().equals("false");
    }

    /**
     * Mirrors scheduling. For every matching event it cancels one alarm per setting index from 0
     * to size-1, using the same request code and timetable name whether or not that alarm was set.
     * Cancelling an absent alarm does nothing. There is no try block here, so exceptions reach the
     * caller.
     */
    public static void cancelV2Notifications(Context context, Collection<CalendarItem> events) {
        Dbg.i(CLASS_NAME + ":cancelV2Notifications", "cancelling old notifications");
        String studentTimetableName = getStudentTimetableName(context);
        Dbg.i(CLASS_NAME + ": cancelATM2NotificationRemindersForStudent", "cancelling notifications for " + studentTimetableName);
        Collection<NotificationDataModel> rawStudentNotifications = notificationParser.extractNotificationSettingsForStudent(getConfigData(context));
        if (rawStudentNotifications == null || rawStudentNotifications.isEmpty() || studentTimetableName == null) {
            Dbg.i(CLASS_NAME + ": cancelATM2NotificationRemindersForStudent", "No notification settings found, skipping cancelling notifications");
        } else {

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) {
                Dbg.d(CLASS_NAME, "null alarm manager");
            } else {
                for (CalendarItem item : events) {
                    if (item.getEventRef() != null && matchesCalendarName(item, studentTimetableName) && shouldNotifyAttendance(item)) {
                        for (int i = 0; i < rawStudentNotifications.size(); i++) {
                            Dbg.i(CLASS_NAME + ": cancelATM2NotificationRemindersForStudent", "cancelling notification for: " + item.getDesc1() + " eventRef: " + item.getEventRef());
                            alarmManager.cancel(getNotificationIntent(context, ATM2_REQUEST_CODE_STUDENT, item, studentTimetableName, i));
                        }
                    }
                }
            }
        }

        // The lecturer pass runs regardless of the student pass's outcome, with its own config
        // read and null checks.
        String lecturerTimetableName = getStaffTimetableName(context);
        Collection<NotificationDataModel> rawLecturerNotifications = notificationParser.extractNotificationSettingsForLecturer(getConfigData(context));
        if (rawLecturerNotifications != null && !rawLecturerNotifications.isEmpty() && lecturerTimetableName != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (alarmManager == null) {
                Dbg.d(CLASS_NAME, "null alarm manager");
            } else {
                for (CalendarItem item : events) {
                    if (item.getEventRef() != null && matchesCalendarName(item, lecturerTimetableName) && shouldNotifyAttendance(item)) {
                        for (int i = 0; i < rawLecturerNotifications.size(); i++) {
                            Dbg.i(CLASS_NAME + ": cancelATM2NotificationRemindersForLecturer", "cancelling notification for: " + item.getDesc1() + " eventRef: " + item.getEventRef());
                            alarmManager.cancel(getNotificationIntent(context, ATM_REQUEST_CODE_LECTURER, item, lecturerTimetableName, i));
                        }
                    }
                }
            }
        } else {
            Dbg.i(CLASS_NAME + ": cancelATM2NotificationRemindersForLecturer", "No notification settings found, skipping cancelling notifications");
        }
    }

    /**
     * Sets lecturer reminders first and then student ones, each in its own try block, so a failure
     * in one role still lets the other run. Nothing is cancelled beforehand; alarms with the same
     * identity are replaced instead of duplicated.
     */
    public static void setATM2NotificationReminders(Context context, Collection<CalendarItem> allEvents) {
        try {
            String lecturerTimetableName = getStaffTimetableName(context);
            Collection<NotificationDataModel> rawLecturerNotifications = notificationParser.extractNotificationSettingsForLecturer(getConfigData(context));
            Dbg.i(CLASS_NAME + ": setATM2NotificationRemindersForLecturer", "Setting notification reminders for " + lecturerTimetableName);
            if (rawLecturerNotifications == null || rawLecturerNotifications.isEmpty() || lecturerTimetableName == null) {
                Dbg.i(CLASS_NAME + ": setATM2NotificationRemindersForStudent", "No notification settings. Notifications reminders not set");
            } else {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null) {
                    Dbg.d(CLASS_NAME, "null alarm manager");
                } else {
                    // The strict comparisons below exclude a reminder falling exactly on either
                    // week bound.
                    Date startOfWeekDate = TTCalendarUtilKt.getStartOfWeek(Calendar.getInstance()).getTime();
                    Date endOfWeekDate = TTCalendarUtilKt.getEndOfWeek(Calendar.getInstance()).getTime();

                    for (CalendarItem item : allEvents) {
                        if (item.getEventRef() != null && matchesCalendarName(item, lecturerTimetableName) && shouldNotifyAttendance(item)) {
                            // Tracks the position in the settings collection and advances even for
                            // skipped settings, so it stays equal to the index the receiver passes
                            // to get(). With paddings [-30, -10], if the -30 reminder falls
                            // outside the week, the -10 reminder still goes out as index 1.
                            int notificationType = 0;
                            for (NotificationDataModel notificationData : rawLecturerNotifications) {
                                Date reminderDate = getReminderDate(item, notificationData);
                                if (startOfWeekDate.before(reminderDate) && endOfWeekDate.after(reminderDate)) {
                                    PendingIntent notificationIntent = getNotificationIntent(context, ATM_REQUEST_CODE_LECTURER, item, lecturerTimetableName, notificationType);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Dbg.d(CLASS_NAME + ": setATM2NotificationRemindersForStudent", "before setting notification for item: " + item.getDesc1() + " for date:  " + dateFormat.format(reminderDate));
                                    scheduleNotification(alarmManager, reminderDate, notificationIntent);
                                }

                                notificationType++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, "setATM2NotificationRemindersForLecturer : ");
        }

        try {
            String timetableName = getStudentTimetableName(context);
            Dbg.i(CLASS_NAME + ": setATM2NotificationRemindersForStudent", "Setting notification reminders for " + timetableName);
            Collection<NotificationDataModel> rawNotifications = notificationParser.extractNotificationSettingsForStudent(getConfigData(context));
            if (rawNotifications == null || rawNotifications.isEmpty() || timetableName == null) {
                Dbg.i(CLASS_NAME + ": setATM2NotificationRemindersForStudent", "No notification settings. Notifications reminders not set");
            } else {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager == null) {
                    Dbg.d(CLASS_NAME, "Null alarm manager");
                } else {
                    Date startOfWeekDate = TTCalendarUtilKt.getStartOfWeek(Calendar.getInstance()).getTime();
                    Date endOfWeekDate = TTCalendarUtilKt.getEndOfWeek(Calendar.getInstance()).getTime();

                    for (CalendarItem item : allEvents) {
                        if (item.getEventRef() != null && matchesCalendarName(item, timetableName) && shouldNotifyAttendance(item)) {
                            int notificationType = 0;

                            for (NotificationDataModel notificationData : rawNotifications) {
                                Date reminderDate = getReminderDate(item, notificationData);
                                // This is the same window test as the lecturer pass, written as
                                // after and before on the reminder date.
                                if (reminderDate.after(startOfWeekDate) && reminderDate.before(endOfWeekDate)) {
                                    PendingIntent notificationIntent = getNotificationIntent(context, ATM2_REQUEST_CODE_STUDENT, item, timetableName, notificationType);
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Dbg.d(CLASS_NAME + ": setATM2NotificationRemindersForStudent", "before setting notification for item: " + item.getDesc1() + " for date:  " + dateFormat.format(reminderDate));
                                    scheduleNotification(alarmManager, reminderDate, notificationIntent);

                                }
                                // Advances for every setting, scheduled or not, which keeps the
                                // index aligned with the receiver's lookup.
                                notificationType++;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs a student-pass failure; the lecturer pass above has already finished.
            ErrorLogger.logError(e, "setATM2NotificationRemindersForStudent : ");

        }

    }
}
