package com.pelnobex.campusm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.lsbuni.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

	/**
	 * A null cal formats the current time. XXX gives an offset with a colon, e.g.
	 * 2024-05-01T10:00:00+01:00, or "Z" for UTC.
	 */
	public static String convertToServerTimestamp(@Nullable Calendar cal) {
		Calendar calendar = cal;
		if (calendar == null) {
			calendar = Calendar.getInstance();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Method for calculating the difference between a date given and the date now
	 * Returns a String set to either seconds, minutes, hours, days or years
	 * If the time is not known then, "no cache" is returned
	 * 
	 * @param lastUpdate - date set as long
	 * @param context - context used for the strings
	 * @return
	 */
	public static String getDateDiff(long lastUpdate, Context context) {

		return getDateDiff(lastUpdate, true, context);


	}

	/**
	 * Method for calculating the difference between a date given and the date now
	 * Returns a String set to either seconds, minutes, hours, days or years
	 * If the time is not known then, "no cache" is returned
	 * @param lastUpdate - date set as long
	 * @param appendStatement - option for append "last updated and ago"
	 * @param context
	 * @return
	 */
	public static String getDateDiff(long lastUpdate, boolean appendStatement,Context context) {

		// Any negative lastUpdate means the time is unknown, and the not-cached text is returned.
		if (lastUpdate < 0) {
			return DataHelper.getDatabaseString(context.getString(R.string.lp_not_cached));
		}

		Date now = new Date();

		long diff = ((now.getTime()) - lastUpdate)/1000;

		// Future times are measured by their absolute distance, so they read the same as past
		// ones.
		if (diff < 0) {

			diff = diff * -1;

		}

		String sec = DataHelper.getDatabaseString(context.getString(R.string.lp_second));;
		String secs = DataHelper.getDatabaseString(context.getString(R.string.lp_seconds));;
		String min = DataHelper.getDatabaseString(context.getString(R.string.lp_minute));;
		String mins = DataHelper.getDatabaseString(context.getString(R.string.lp_minutes));;
		String hour = DataHelper.getDatabaseString(context.getString(R.string.lp_hour));;
		String hours = DataHelper.getDatabaseString(context.getString(R.string.lp_hours));;
		String day = DataHelper.getDatabaseString(context.getString(R.string.lp_day));;
		String days = DataHelper.getDatabaseString(context.getString(R.string.lp_days));;
		String year = DataHelper.getDatabaseString(context.getString(R.string.lp_year));;
		String years = DataHelper.getDatabaseString(context.getString(R.string.lp_years));;

		String ret = "";

		// The bounds are inclusive: 60 s reads as "60 seconds", 61 s as "1 minute", 3600 s as "60
		// minutes". Values are truncated, so 119 s is "1 minute".
		if (diff <= 60) {
			int secs1 = (int)Math.floor(diff);
			if (secs1 == 1) {
				ret = secs1+" "+sec;
			} else {
				ret = secs1+" "+secs;
			}
		} else if (diff <= 3600) {
			int minutes = (int)Math.floor(diff/60);
			if (minutes == 1){
				ret = minutes+" "+min;
			} else {
				ret = minutes+" "+mins;
			}
		} else if (diff <= 86400) {
			int hrs = (int)Math.floor(diff/60/60);
			if (hrs == 1){
				ret = hrs+" "+hour;
			} else {
				ret = hrs+" "+hours;
			}
		} else if (diff < 31536000) {
			int daysCount = (int)Math.floor(diff/60/60/24);
			if (daysCount == 1){
				ret = daysCount+" "+day;
			} else {
				ret = daysCount+" "+days;
			}
		} else {
			// Example: 800 days is 69120000 s, which gives 2 and "over 2 years"; anything from 365
			// to 729 days gives "over a year".
			int yearsCount = (int)Math.floor(diff/60/60/24/365);
			if (yearsCount > 1){
				ret = DataHelper.getDatabaseString("over")+" "+yearsCount+" "+years;
			} else {
				ret = DataHelper.getDatabaseString("over a")+" "+year;
			}
		}

		// Under 10 seconds, the computed text is replaced by the "a moment" string.
		if (diff < 10) {

			ret = DataHelper.getDatabaseString(context.getString(R.string.lp_a_moment));
		}

		if (appendStatement) {

			return DataHelper.getDatabaseString(context.getString(R.string.lp_last_updated))+" : "+ret+" "+DataHelper.getDatabaseString(context.getString(R.string.lp_ago));

		} else {

			return ret+" "+DataHelper.getDatabaseString(context.getString(R.string.lp_ago));

		}

	}

	/**
	 * Method for converting a long milliseconds into a String date
	 * @param milliseconds
	 * @return String yyyy-MM-dd'T'HH:mm:ssZZZ
	 */
	public static String getTimeStamp(long milliseconds){

		String timeZone = "'.000'ZZZ";

		Locale loc = Locale.UK;

		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"+timeZone, loc); //$NON-NLS-1$

		// fix for colon in GMT time
		String dt = sdfDate.format(new Date(milliseconds));

		// ZZZ gives +0100; a colon is inserted before the last two digits, e.g.
		// ...T10:00:00.000+01:00.
		dt = dt.substring(0, dt.length()-2)+ ":" + dt.substring(dt.length()-2);

		return dt;

	}


	/**
	 * Method for converting a Calendar into a String date
	 * @param Calendar cal
	 * @return String yyyy-MM-dd'T'HH:mm:ssZZZ
	 */
	public static String getTimeStamp(Calendar cal){

		return getTimeStamp(cal.getTimeInMillis());

	}

	/**
	 * Method provide a Calendar from a String Date
	 * @param String dateString in ISO 8601 format yyyy-MM-dd'T'HH:mm:ssZZZ
	 * @return Calendar
	 */
	public static Calendar getCalFromString(String dateString){


		Date date = null;

		try{
			if((dateString != null) && (!dateString.equals("")))
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
				// Only the first 19 characters are parsed, so any offset or fraction is dropped
				// and the time is read in the device zone. A string shorter than 19 characters
				// throws StringIndexOutOfBoundsException, which is not caught.
				date = formatter.parse(dateString.substring(0,19));
			}
			else
			{
				// A null or empty string returns the current time, not null; an unparseable string
				// returns null.
				return Calendar.getInstance();
			}
		}catch(ParseException e)
		{
			e.printStackTrace();
			return null;
		}


		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal;

	}

	/**
	 * Method provide a Calendar from a String Date include time zone. This will consider the timezone sent from the back-end.
	 * @param String dateString in ISO 8601 format yyyy-MM-dd'T'HH:mm:ssZZZ
	 * @return Calendar
	 */
	public static Calendar getCalFromStringIncludeTimeZone(String dateString){
		Date date = null;
		try{
			if((dateString != null) && (!dateString.equals("")))
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.getDefault());
				date = formatter.parse(dateString);
			}
			else
			{
				return Calendar.getInstance();
			}
		}catch(ParseException e)
		{
			e.printStackTrace();
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The parsed instant keeps its value; only the display zone of the result is set to the
		// device default.
		cal.setTimeZone(TimeZone.getDefault());
		return cal;

	}

	public static long getOffsetFromStringIncludingTimeZone(String dateString){
		Date date = null;
		try{
			if((dateString != null) && (!dateString.equals("")))
			{
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.getDefault());
				date = formatter.parse(dateString);

				Date dateWithZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(dateString);
				// The result is the device-zone offset at that instant plus the difference between
				// the text read as local time and read with its own zone. Example: on a UTC
				// device, ...+01:00 gives 3600000 ms.
				return (dateWithZone.getTime() - date.getTime()) + TimeZone.getDefault().getOffset(date.getTime());

			}
			else
			{
				return 0;
			}
		}catch(ParseException e)
		{
			e.printStackTrace();
			return 0;
		}

	}

	/**
	 * Method for adding an appointment into the default calendar on the device
	 * 
	 * @param activity
	 * @param apptTitle
	 * @param apptDescription
	 * @param where
	 * @param beginTime
	 * @param endTime
	 * 
	 */
	public static void pushAppointmentsToCalender(Activity activity, String apptTitle, String apptDescription,String where,long beginTime, long endTime)
	{
		try
		{

			// Opens the device calendar's insert screen with the event prefilled; if no app can
			// handle it, the failure is only logged.
			activity.startActivity(new Intent(Intent.ACTION_INSERT)
			.setData(CalendarContract.Events.CONTENT_URI) 
			.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)

			.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,endTime)
			.putExtra(CalendarContract.Events.TITLE, apptTitle)
			.putExtra(CalendarContract.Events.DESCRIPTION, apptDescription)

			.putExtra(CalendarContract.Events.EVENT_LOCATION, where)
			.putExtra(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
			.putExtra(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID()));

		}
		catch (Exception ex){
			Dbg.e("DateHelper : pushAppointmentsToCalender : ", ""+ex.getMessage());
		}
	}
}
