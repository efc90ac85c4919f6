/*
 * Handles the broadcasts sent by attendance notifications: check in to a class, dismiss the
 * prompt, or open a location screen. For a check-in, it finds the calendar item from the event ref
 * and compares the current time with the class end minus a configured padding. If that time has
 * passed, it posts a "window closed" notice. Otherwise it builds an AttendanceQueueItem from the
 * calendar item, its location record and the last known device location, and hands it to
 * CheckInRunnable on a new thread. Every notification here and in CheckInRunnable uses id 9920, so
 * each one replaces the one before it.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

public class BeaconReceiver extends BroadcastReceiver {

	/**
	 * Each action string is built from BASE_PACKAGE, and onReceive matches actions with exact
	 * equals checks, so senders must use these constants unchanged.
	 */
	public static final String BASE_PACKAGE = "com.pelnobex.campusm.lsbuni";
	public static final String ACTION_WAKEUP = BASE_PACKAGE + ".BEACON_WAKEUP";
	public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";
	public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";
	public static final String ACTION_CHECKIN = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
	public static final String ACTION_NOT_NOW = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
	public static final String ACTION_NEVER = BASE_PACKAGE + ".ATTENDANCE_NEVER";
	public static final String EXTRA_EVENT_REF = "eventRef";
	public static final int NOTIFICATION_AUTO_CHECKIN = 2001;
	public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + ".TOUCHPOINT";
	public static final String EXTRA_LOC_REF = "locRef";

    public BeaconReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored without doing anything.
        if (intent != null) {
			String eventRef = null;

			cmApp app = (cmApp) context.getApplicationContext();


			String action = intent.getAction();

			if (action.equals(ACTION_CHECKIN)){
				// If the extra is missing, eventRef stays null and the check-in branch only
				// cancels the prompt.
				if ((intent.getExtras() != null) && (intent.getExtras().containsKey(EXTRA_EVENT_REF))){
					eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
				}

				// The prompt is cancelled under id 9920 before the outcome is known, and the
				// result notification reuses that id.
				NotificationManagerCompat.from(context).cancel(9920);

				if (eventRef != null){
					CalendarItem calendarItem = app.dh.getCalendarItemFromEventRef(eventRef);
					if (calendarItem != null){
						HashMap<String,Object> location = app.dh.getLocationFromLocRef(app.profileId, calendarItem.getLocCode());
						Long now = System.currentTimeMillis();
						// windowEnd is the class end minus the padding in milliseconds, so the
						// property must parse as a long. For example, a class ending at 10:00 with
						// a padding of 600000 closes at 09:50, and a tap at 09:55 gets the closed
						// notice.
						long windowEnd = calendarItem.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding"));
						if (windowEnd < now){
							String notTitle = DataHelper.getATMString("Check-in window closed for  {className}",calendarItem,app);
							String notBody = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed",calendarItem,app);
							// FLAG_IMMUTABLE is required on newer Android versions, and
							// FLAG_ONE_SHOT lets the intent fire only once.
							PendingIntent mResultPendingIntent = PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context),PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
							Notification mNotification = BeaconHelper.createBasicNotification(app, mResultPendingIntent, notTitle, notBody,null);
							NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
							mNotificationManager.notify(9920, mNotification);
						} else {
							// If cmApp.currentLocation is null, these initial values are sent
							// unchanged.
							double lat = 0.0;
							double lon = 0.0;
							Float accuracy = -1f;
							Location loc = cmApp.currentLocation;
							if (loc != null){
								lat = loc.getLatitude();
								lon = loc.getLongitude();
								accuracy = loc.getAccuracy();
							}

							// If reading the start or end date throws, the start and end times
							// stay 0.
							long start = 0;
							long end = 0;

							try{
								start = calendarItem.getStart().getTime();
								end = calendarItem.getEnd().getTime();
							} catch (Exception ex){
								ex.printStackTrace();
							}

							// The constructor arguments are positional. The end time is passed
							// three times and the start time twice, so their order must match the
							// AttendanceQueueItem constructor.
							AttendanceQueueItem qi = new AttendanceQueueItem(
									app.profileId,app.personId,cmApp.getOrgCode(app),
									1,
									System.currentTimeMillis(),
									2,
									calendarItem.getLocCode(),
									app.deviceToken,lat,lon,
									calendarItem.getEventRef(),
									start,
									end,calendarItem.getDesc1(),
									false,
									true,
									end,
									accuracy.intValue(),
									(String) location.get("desc"),
									calendarItem.getDesc1(),
									start,
									end,
									false,
									0,
									""
							);
							// The upload runs on its own thread because onReceive runs on the main
							// thread and must return quickly.
							new Thread(new CheckInRunnable(this,context,qi)).start();
						}
					}

				}



			}

			// "Not now" only removes the prompt and records nothing.
			if (action.equals(ACTION_NOT_NOW)){
				NotificationManagerCompat.from(context).cancel(9920);
			}
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context, and
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing FragmentHolder to the front instead of
			// stacking a new one.
			if (action.equals(ACTION_TOUCHPOINT)){
				Intent in = new Intent(context, FragmentHolder.class);
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				in.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF));
				context.startActivity(in);
			}
        }
    }
}
