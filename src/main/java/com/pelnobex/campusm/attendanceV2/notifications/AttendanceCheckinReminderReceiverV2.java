/*
 * Turns a fired attendance reminder alarm into a visible notification. onReceive reads the alarm's
 * data URI, which holds the event reference, calendar type and reminder index, and loads the
 * attendance config for the current profile. It then chooses the student or lecturer branch by
 * matching the calendar type against the configured timetable names. That branch looks up the
 * event, fills the title and message templates of the chosen reminder setting, and passes them to
 * postNotification. postNotification builds the tap action through getATM2ReminderIntent and posts
 * on a channel picked by a stored setting; each of the three methods catches and logs its own
 * exceptions.
 */
package com.pelnobex.campusm.attendanceV2.notifications;

import com.pelnobex.campusm.ErrorLogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;
import com.pelnobex.campusm.object.ActionBroker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Runs once per alarm broadcast set by AttendanceNotificationManagerV2, whose data URI names one
 * event and one reminder setting; nothing is kept between broadcasts.
 */
public class AttendanceCheckinReminderReceiverV2 extends BroadcastReceiver {

    /**
     * Serves as the extra key on the tap intent and as the query parameter name in the alarm URI.
     */
    public static final String NOTIFICATION_TYPE = "notificationType";
    /**
     * The manager writes the literal "eventID" into the alarm URI rather than this constant, so
     * both must change together.
     */
    public static final String EVENT_ID_PARAM = "eventID";
    public final static String ATM2_NOTIFICATION_REMINDER = "com.pelnobex.campusm.attendanceV2Reminder";
    /**
     * Request codes the manager passes to PendingIntent.getBroadcast. All events of one role share
     * a code and are told apart by their data URI, which Android includes when matching
     * PendingIntents.
     */
    public static final int ATM2_REQUEST_CODE_STUDENT = 500001;
    public static final int ATM_REQUEST_CODE_LECTURER = 500002;

    /**
     * Builds the intent a tapped reminder opens. makeRestartActivityTask makes a fresh main intent
     * for FragmentHolder with NEW_TASK and CLEAR_TASK, so the tap replaces the app's current task.
     * If anything throws, the error is logged and null is returned.
     */
    public static Intent getATM2ReminderIntent(Context context, String notificationType) {

        Intent result = null;
        try {
            Intent regularReminderIntent = new Intent(context, FragmentHolder.class);
            regularReminderIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            result = Intent.makeRestartActivityTask(regularReminderIntent.getComponent());

            // When called from postNotification, the user type is "student" or "lecturer".
            result.putExtra("launchCode", ActionBroker.MENU_OPTION_ATTENDANCEV2);
            result.putExtra(NOTIFICATION_TYPE, notificationType);
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceCheckinReminderReceiverV2 : getATM2ReminderIntent : ");
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            Dbg.i("AttendanceCheckinReminderReceiverV2 : onReceive : ","Inside onReceive");

            cmApp appContext = (cmApp) context.getApplicationContext();
            NotificationJSONParser notificationJSONParser = new NotificationJSONParser();
            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(context);
            String configData = dataHelper.getConfigDataForATM2(appContext.profileId);

            TimetableDataJSONParser jsonParser = new TimetableDataJSONParser();
            // Both names come from the same config, and events are routed by prefix-matching their
            // calendar type against them.
            String studentTimetableName = jsonParser.getStudentTimetableName(configData);
            String staffTimetableName = jsonParser.getStaffTimetableName(configData);

            if (configData != null){

                List<NotificationDataModel> studentNotifications = notificationJSONParser.extractNotificationSettingsForStudent(configData);
                ArrayList<NotificationDataModel> staffNotifications = notificationJSONParser.extractNotificationSettingsForLecturer(configData);

                // getQueryParameter decodes what the manager encoded with Uri.encode.
                // notificationType is a zero-based position in the role's settings list: a URI
                // with notificationType=1 selects the second setting.
                String eventRef  = intent.getData().getQueryParameter(EVENT_ID_PARAM);
                int notificationType = Integer.parseInt(intent.getData().getQueryParameter(NOTIFICATION_TYPE));
                String eventDesc1 = intent.getData().getQueryParameter("eventDesc1");
                String calType = intent.getData().getQueryParameter("calType");

                Dbg.i("AttendanceCheckinReminderReceiverV2 : onReceive : ","Event Desc->"+eventDesc1+", calType->"+calType+", Notification Type->"+notificationType);

                // The student test runs first, so a calType matching both names counts as student.
                // Prefix matching lets a name "Student" accept "Student Timetable". A null
                // timetable name makes startsWith throw, and the outer catch logs that.
                if (calType.equals(studentTimetableName) || calType.startsWith(studentTimetableName) ) {

                    CalendarItemV2 event = dataHelper.getAttendanceV2CheckinEventByEventRef(eventRef);

                    if (event != null) {

                        // The index must lie inside the settings list. The manager counts it over
                        // the same parsed list in the same order, so a config change between
                        // scheduling and firing can select another setting, or throw into the
                        // outer catch.
                        String notificationTitle = studentNotifications.get(notificationType).getNotificationTitle();

                        String notificationMessage = studentNotifications.get(notificationType).getNotificationMessage();

                        // The pattern gives abbreviated weekday, two-digit day, abbreviated month
                        // and 24-hour time in the device locale.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.getDefault());

                        String startTime = simpleDateFormat.format(event.getStart());
                        String endTime = simpleDateFormat.format(event.getEnd());

                        // Each placeholder is replaced literally. The event's getters give an empty
                        // string for a missing location, class name or teacher name.
                        notificationTitle = notificationTitle.replace("{startTime}",startTime);
                        notificationTitle = notificationTitle.replace("{location}",event.getLocAdd1());
                        notificationTitle = notificationTitle.replace("{className}",event.getDesc1());
                        notificationTitle = notificationTitle.replace("{endTime}",endTime);
                        notificationTitle = notificationTitle.replace("{teacherName}",event.getTeacherName());

                        notificationMessage = notificationMessage.replace("{startTime}",startTime);
                        notificationMessage = notificationMessage.replace("{location}",event.getLocAdd1());
                        notificationMessage = notificationMessage.replace("{className}",event.getDesc1());
                        notificationMessage = notificationMessage.replace("{endTime}",endTime);
                        notificationMessage = notificationMessage.replace("{teacherName}",event.getTeacherName());


                        // Students are reminded only while the event has no check-in status; once
                        // any status is stored, the reminder is dropped.
                        if (event.getCheckinStatus() == null) {
                            postNotification(appContext,notificationTitle,notificationMessage,"student");
                        }
                    }

                } else if (calType.equals(staffTimetableName) || calType.startsWith(staffTimetableName) ) {

                    // Lecturer events come from a separate lookup and also need a non-null event
                    // reference. There is no check-in test here, so a found event is always passed
                    // to postNotification.
                    CalendarItem event = dataHelper.getAttendanceV2EventForLecturerByEventRef(eventRef);

                    if (event != null && event.getEventRef() != null ) {

                        String notificationTitle = staffNotifications.get(notificationType).getNotificationTitle();


                        String notificationMessage = staffNotifications.get(notificationType).getNotificationMessage();

                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM HH:mm", Locale.getDefault());

                        String startTime = simpleDateFormat.format(event.getStart());
                        String endTime = simpleDateFormat.format(event.getEnd());

                        notificationTitle = notificationTitle.replace("{startTime}",startTime);
                        notificationTitle = notificationTitle.replace("{location}",event.getLocAdd1());
                        notificationTitle = notificationTitle.replace("{className}",event.getDesc1());
                        notificationTitle = notificationTitle.replace("{endTime}",endTime);
                        notificationTitle = notificationTitle.replace("{teacherName}",event.getTeacherName());


                        notificationMessage = notificationMessage.replace("{startTime}",startTime);
                        notificationMessage = notificationMessage.replace("{location}",event.getLocAdd1());
                        notificationMessage = notificationMessage.replace("{className}",event.getDesc1());
                        notificationMessage = notificationMessage.replace("{endTime}",endTime);
                        notificationMessage = notificationMessage.replace("{teacherName}",event.getTeacherName());

                        postNotification(appContext,notificationTitle,notificationMessage,"lecturer");


                    }


                }

            }

        } catch (Exception e) {
            // Exceptions from parsing, lookup or templating are logged here and do not escape
            // onReceive.
            ErrorLogger.logError(e, "AttendanceCheckinReminderReceiverV2 : onReceive : ");

        }
    }

    /**
     * Shows the reminder on the channel chosen by the student-disable setting.
     */
    private void postNotification(cmApp appContext, String title, String messageBody, String userType) {

        try {
            Context context = appContext.getApplicationContext();
            // Create the notification intent
            Intent activityIntent = getATM2ReminderIntent(context,userType);
            // If getATM2ReminderIntent has returned null, addFlags throws and the catch below
            // drops the notification.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Students get request code 0 and lecturers get 1; -1 would only apply to a user type
            // onReceive never passes.
            int requestCode = -1;

            if (userType.equals("student")) {
                requestCode = 0;
            } else if (userType.equals("lecturer")) {
                requestCode = 1;
            }

            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with the same request code and
            // an equal intent before making a new one. As a result, only the newest reminder of
            // each user type holds a live tap action.
            PendingIntent notificationIntent = PendingIntent.getActivity(context, requestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(appContext);

            // True selects the dedicated attendance channel, which the manager can also create or
            // delete; false posts on the app's default channel.
            boolean isATM2NotificationDisabled = dataHelper.canStudentDisableATM2Notifications();

            String defAppChannelId = "";
            String defAppChannelName = "";

            if (isATM2NotificationDisabled) {
                defAppChannelId = context.getString(R.string.atm2_notification_channel_id);
                defAppChannelName = context.getString(R.string.atm2_notification_channel_name);

            }else {
                defAppChannelId = context.getString(R.string.default_notification_channel_id);
                defAppChannelName = context.getString(R.string.default_notification_channel_name);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = defAppChannelId;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = defAppChannelName;
                // High importance lets the notification appear as a heads-up on Android O and
                // later.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                // Creating a channel that already exists is allowed on Android. Calling it on
                // every post keeps the channel present even after deleteATM2NotificationChannel has
                // removed it.
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = null;
            // From Android O the channel governs sound and importance. Below O there are no
            // channels, so the compat builder sets priority and sound on the notification itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(notificationIntent)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(messageBody))
                        .setChannelId(channelId)
                        .build();
            } else {
                notification = new NotificationCompat.BigTextStyle(new NotificationCompat.Builder(context)
                        .setTicker(title)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(notificationIntent)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT))
                        .setBigContentTitle(title)
                        .bigText(messageBody)
                        .build();
            }

            // nextInt(1000) returns 0 to 999, so ids run from 1 to 1000. Reminders normally stack,
            // but two that draw the same id replace one another.
            notificationManager.notify(new Random().nextInt(1000) + 1, notification);
        } catch (Exception e) {
            ErrorLogger.logError(e, "AttendanceCheckinReminderReceiverV2 : postNotification : ");

        }

    }


}
