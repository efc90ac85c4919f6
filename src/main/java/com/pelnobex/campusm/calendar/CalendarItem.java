/*
 * Holds one calendar event and moves it between three forms: a map of strings parsed by
 * setCalendarItemDetails, a ContentValues row built by toContentValues or
 * toContentValuesWithoutRef, and an object rebuilt from a Cursor row by the constructors. Most
 * keys are shared across these paths, including meetingURLDesc for the meeting description, so
 * renaming a key in one place breaks the round trip. Dates are held as Date objects and written to
 * the row as epoch milliseconds. compareTo orders items by start time, and several getters turn
 * null into an empty string so callers need no null check.
 */
package com.pelnobex.campusm.calendar;

import com.pelnobex.campusm.ErrorLogger;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.blendedcalendar.CombiCalendarHelper;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class CalendarItem implements Serializable, Comparable<CalendarItem>{

	private Date calDate;
	private String calendarName;
	private String desc1, desc2, desc3;
	private String duration, durationUnit;
	private Date end;
	private String legendCol;
	private String locAdd1, locAdd2, locAdd3, locAdd4, locAddPostCode;
	private String locWorkTel;
	private String locCode;
	
	private Date start;
	private String teacherEmail, teacherName;
	private String eventRef;
	private String locRef;
	private String attendanceExclude;
	/**
	 * Derived in setCalendarItemDetails from the raw start string by CombiCalendarHelper, not from
	 * the parsed start Date; stored and read back as a long.
	 */
	private long startOffset;
	private String courseCode;
	private String courseName;
	private String locUrl;
	/**
	 * Not set by setCalendarItemDetails; it comes from setItemOrder or the itemorder column and is
	 * 0 until then.
	 */
	private int itemOrder;
	
	/**
	 * Kept as the raw source string; isMeeting turns it into a boolean, and the subclass's
	 * populateFieldsFromTTData rewrites it as "true" or "false".
	 */
	@Nullable private String meeting;
	@Nullable private String meetingDescription;
	@Nullable private String meetingURL;
	
	/**
	 * Leaves every field null or zero, so the item must be filled through setCalendarItemDetails
	 * or the setters before compareTo or toContentValues, which dereference start, end and
	 * calDate.
	 */
	public CalendarItem() {}

	public String getAttendanceExclude() {
		return attendanceExclude;
	}

	public Date getCalDate() {
		return calDate;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public String getCourseCode() {
		return courseCode;
	}

	public String getCourseName() {
		return courseName;
	}

	/**
	 * Returns "" in place of null so callers need no null check; the same holds for the other
	 * getters written this way, while getters such as getLocAdd2, getLocRef and getEventRef return
	 * the stored value, which may be null.
	 */
	public String getDesc1() {
		return desc1 == null ? "" : desc1;
	}

	public String getDesc2() {
		return desc2 == null ? "" : desc2;
	}

	public String getDesc3() {
		return desc3 == null ? "" : desc3;
	}

	public String getDuration() {
		return duration == null ? "" : duration;
	}

	public String getDurationUnit() {
		return durationUnit == null ? "" : durationUnit;
	}

	public Date getEnd() {
		return end;
	}

	public String getEventRef() {
		return eventRef;
	}

	public int getItemOrder() {
		return itemOrder;
	}

	public String getLegendCol() {
		return legendCol;
	}

	public String getLocAdd1() {
		return locAdd1 == null ? "" : locAdd1;
	}

	/**
	 * Unlike getLocAdd1, this returns null when the field is unset, as do getLocAdd3 and
	 * getLocAdd4.
	 */
	public String getLocAdd2() {
		return locAdd2;
	}

	public String getLocAdd3() {
		return locAdd3;
	}

	public String getLocAdd4() {
		return locAdd4;
	}

	public String getLocAddPostCode() {
		return locAddPostCode == null ? "" : locAddPostCode;
	}

	public String getLocCode() {
		return locCode == null ? "" : locCode;
	}

	public String getLocRef() {
		return locRef;
	}

	public String getLocUrl() {
		return locUrl;
	}

	public String getLocWorkTel() {
		return locWorkTel == null ? "" : locWorkTel;
	}

	@Nullable
	public String getMeetingDescription() {
		return meetingDescription;
	}

	@Nullable
	public String getMeetingURL() {
		return meetingURL;
	}

	public Date getStart() {
		return start;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public String getTeacherEmail() {
		return teacherEmail == null ? "" : teacherEmail;
	}

	public String getTeacherName() {
		return teacherName == null ? "" : teacherName;
	}


	/**
	 * Compares start times in milliseconds, so a sort puts earlier starts first; for example,
	 * starts of 1000 and 2000 give -1 when the first is compared with the second, and equal starts
	 * give 0. Both items need a non-null start, or getTime throws NullPointerException.
	 */
	@Override
	public int compareTo(CalendarItem another) {
		//earliest start first
		 if (this.start.getTime() > another.getStart().getTime()) {
		        return 1;
		    } else if (this.start.getTime() < another.getStart().getTime()) {
		        return -1;
		    } else {
		        return 0;
		    }
	
	}
	
	/**
	 * parseBoolean accepts "true" in any letter case and gives false for null or any other text,
	 * so an unset meeting field reads as not a meeting.
	 */
	public boolean isMeeting(){
		return Boolean.parseBoolean(meeting);
	}

	public void setAttendanceExclude(String attendanceExclude) {
		this.attendanceExclude = attendanceExclude;
	}

	public void setCalDate(Date calDate) {
		this.calDate = calDate;
	}

	/**
	 * Copies the parsed map into fields, taking calendarName from the argument rather than from
	 * the map; an absent key gives null through HashMap.get. All steps share one try, so if any
	 * call throws, for instance a date conversion, the fields before it are already set, the
	 * fields after it keep their old values, and the error is only logged. locRef and itemOrder
	 * are not touched here.
	 */
	public void setCalendarItemDetails(HashMap<String, String> calendarItemHash, String calendarName){
		
		try {
			setCalDate(TTCalendarUtilKt.convertDateString(calendarItemHash.get("calDate")));
			setCalendarName(calendarName);
			setDesc1(calendarItemHash.get("desc1"));
			setDesc2(calendarItemHash.get("desc2"));
			setDesc3(calendarItemHash.get("desc3"));
			setDuration(calendarItemHash.get("duration"));
			setDurationUnit(calendarItemHash.get("durationUnit"));
			setEnd(TTCalendarUtilKt.convertDateString(calendarItemHash.get("end")));
			
			setLegendCol(calendarItemHash.get("legendCol"));
						
			setLocAdd1(calendarItemHash.get("locAdd1"));
			setLocAdd2(calendarItemHash.get("locAdd2"));
			setLocAdd3(calendarItemHash.get("locAdd3"));
			setLocAdd4(calendarItemHash.get("locAdd4"));
			setLocAddPostCode(calendarItemHash.get("locAddPostCode"));
			setLocCode(calendarItemHash.get("locCode"));
			setLocWorkTel(calendarItemHash.get("locWorkTel"));
			setStart(TTCalendarUtilKt.convertDateString(calendarItemHash.get("start")));
			setTeacherEmail(calendarItemHash.get("teacherEmail"));
			setTeacherName(calendarItemHash.get("teacherName"));
			setEventRef(calendarItemHash.get("eventRef"));
			setAttendanceExclude(calendarItemHash.get("attendanceExclude"));
			// Reads the same raw start string a second time; the offset comes from that text, not
			// from the Date built from it above.
			setStartOffset(CombiCalendarHelper.getOffsetFromString(calendarItemHash.get("start")));
			
			setLocUrl(calendarItemHash.get("locUrl"));
			setMeeting(calendarItemHash.get("meeting"));
			// The map key meetingURLDesc matches the column name that toContentValues writes and
			// the Cursor constructor reads.
			setMeetingDescription(calendarItemHash.get("meetingURLDesc"));
			setMeetingURL(calendarItemHash.get("meetingURL"));
			setCourseName(calendarItemHash.get("courseName"));
			setCourseCode(calendarItemHash.get("courseCode"));
		} catch (Exception e) {
			ErrorLogger.logError(e, "CalendarItem : setItemDetails : ");
		}
		
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public void setCourseCode(String courseCode) {
		this.courseCode = courseCode;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public void setDesc2(String desc2) {
		this.desc2 = desc2;
	}

	public void setDesc3(String desc3) {
		this.desc3 = desc3;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public void setEventRef(String eventRef) {
		this.eventRef = eventRef;
	}

	public void setItemOrder(int itemOrder) {
		this.itemOrder = itemOrder;
	}

	public void setLegendCol(String legendCol) {
		this.legendCol = legendCol;
	}
	
	public void setLocAdd1(String locAdd1) {
		this.locAdd1 = locAdd1;
	}
	
	public void setLocAdd2(String locAdd2) {
		this.locAdd2 = locAdd2;
	}

	public void setLocAdd3(String locAdd3) {
		this.locAdd3 = locAdd3;
	}

	public void setLocAdd4(String locAdd4) {
		this.locAdd4 = locAdd4;
	}

	public void setLocAddPostCode(String locAddPostCode) {
		this.locAddPostCode = locAddPostCode;
	}

	public void setLocCode(String locCode) {
		this.locCode = locCode;
	}

	public void setLocRef(String locRef) {
		this.locRef = locRef;
	}

	public void setLocUrl(String locUrl) {
		this.locUrl = locUrl;
	}

	public void setLocWorkTel(String locWorkTel) {
		this.locWorkTel = locWorkTel;
	}

	public void setMeeting(String meeting) {
		this.meeting = meeting;
	}
	public void setMeetingDescription(@Nullable String meetingDescription) {
		this.meetingDescription = meetingDescription;
	}

	public void setMeetingURL(@Nullable String meetingURL) {
		this.meetingURL = meetingURL;
	}
	
	public void setStart(Date start) {
		this.start = start;
	}

	public void setStartOffset(long startOffset) {
		this.startOffset = startOffset;
	}

	public void setTeacherEmail(String teacherEmail) {
		this.teacherEmail = teacherEmail;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	/**
	 * Builds a full row for storage: calDate, end and start are written as epoch milliseconds
	 * through getTime, so all three must be non-null or this throws. courseCode, courseName and
	 * locRef are not written, so an item read back through the Cursor constructor has them null.
	 * Strings are stored raw, not through the empty-string getters.
	 */
	public ContentValues toContentValues(){
		ContentValues values = new ContentValues();
		values.put("itemorder",this.itemOrder);
		values.put("calendarName",this.calendarName);
		values.put("calDate",this.calDate.getTime());
		values.put("desc1",this.desc1);
		values.put("desc2",this.desc2);
		values.put("desc3",this.desc3);
		values.put("duration",this.duration);
		values.put("durationUnit",this.durationUnit);
		values.put("end",this.end.getTime());
		values.put("legendCol",this.legendCol);
		values.put("locAdd1",this.locAdd1);
		values.put("locAdd2",this.locAdd2);
		values.put("locAdd3",this.locAdd3);
		values.put("locAdd4",this.locAdd4);
		values.put("locAddPostCode",this.locAddPostCode);
		values.put("locCode",this.locCode);
		values.put("locWorkTel",this.locWorkTel);
		values.put("start",this.start.getTime());
		values.put("teacherName",this.teacherName);
		values.put("teacherEmail",this.teacherEmail);
		values.put("eventRef", this.eventRef);
		values.put("attendanceExclude",this.attendanceExclude);
		values.put("startOffset", this.startOffset);
		values.put("locUrl",this.locUrl);
		values.put("meeting",this.meeting);
		values.put("meetingURLDesc",this.meetingDescription);
		values.put("meetingURL",this.meetingURL);
		return values;
	}
	
	/**
	 * This writes the same columns as toContentValues except eventRef, so an update keeps the
	 * stored ref.
	 */
	public ContentValues toContentValuesWithoutRef(){
		ContentValues values = new ContentValues();
		values.put("itemorder",this.itemOrder);
		values.put("calendarName",this.calendarName);
		// The same non-null requirement on calDate, end and start holds here as in
		// toContentValues.
		values.put("calDate",this.calDate.getTime());
		values.put("desc1",this.desc1);
		values.put("desc2",this.desc2);
		values.put("desc3",this.desc3);
		values.put("duration",this.duration);
		values.put("durationUnit",this.durationUnit);
		values.put("end",this.end.getTime());
		values.put("legendCol",this.legendCol);
		values.put("locAdd1",this.locAdd1);
		values.put("locAdd2",this.locAdd2);
		values.put("locAdd3",this.locAdd3);
		values.put("locAdd4",this.locAdd4);
		values.put("locAddPostCode",this.locAddPostCode);
		values.put("locCode",this.locCode);
		values.put("locWorkTel",this.locWorkTel);
		values.put("start",this.start.getTime());
		values.put("teacherName",this.teacherName);
		values.put("teacherEmail",this.teacherEmail);
		values.put("attendanceExclude",this.attendanceExclude);
		values.put("startOffset", this.startOffset);
		values.put("locUrl",this.locUrl);
		values.put("meeting",this.meeting);
		values.put("meetingURLDesc",this.meetingDescription);
		values.put("meetingURL",this.meetingURL);
		return values;
	}

	/**
	 * Rebuilds the full row at the cursor's current position, the reverse of toContentValues. Each
	 * date read has its own try, so a failure there leaves that date null and reading goes on. The
	 * string and number reads have no try, so a failure in one of them leaves this constructor
	 * with the exception.
	 */
	public CalendarItem(Cursor cursor) {
		cursor.getInt(cursor.getColumnIndex("id"));
		this.calendarName = cursor.getString(cursor.getColumnIndex("calendarName"));
		this.itemOrder = cursor.getInt(cursor.getColumnIndex("itemorder"));
		try{
		this.calDate = new Date(cursor.getLong(cursor.getColumnIndex("calDate")));
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
		this.end = new Date(cursor.getLong(cursor.getColumnIndex("end")));
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			this.start = new Date(cursor.getLong(cursor.getColumnIndex("start")));
		}catch(Exception e){
			e.printStackTrace();
		}
		this.desc1 = cursor.getString(cursor.getColumnIndex("desc1"));
		this.desc2 = cursor.getString(cursor.getColumnIndex("desc2"));
		this.desc3 = cursor.getString(cursor.getColumnIndex("desc3"));
		this.duration = cursor.getString(cursor.getColumnIndex("duration"));
		this.durationUnit = cursor.getString(cursor.getColumnIndex("durationUnit"));
		this.legendCol = cursor.getString(cursor.getColumnIndex("legendCol"));
		this.locAdd1 = cursor.getString(cursor.getColumnIndex("locAdd1"));
		this.locAdd2 = cursor.getString(cursor.getColumnIndex("locAdd2"));
		this.locAdd3 = cursor.getString(cursor.getColumnIndex("locAdd3"));
		this.locAdd4 = cursor.getString(cursor.getColumnIndex("locAdd4"));
		this.locAddPostCode = cursor.getString(cursor.getColumnIndex("locAddPostCode"));
		this.locCode = cursor.getString(cursor.getColumnIndex("locCode"));
		this.locWorkTel = cursor.getString(cursor.getColumnIndex("locWorkTel"));
		this.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
		this.teacherEmail = cursor.getString(cursor.getColumnIndex("teacherEmail"));
		this.eventRef = cursor.getString(cursor.getColumnIndex("eventRef"));
		this.attendanceExclude = cursor.getString(cursor.getColumnIndex("attendanceExclude"));
		this.startOffset = cursor.getLong(cursor.getColumnIndex("startOffset"));
		this.locUrl =  cursor.getString(cursor.getColumnIndex("locUrl"));
		this.meeting = cursor.getString(cursor.getColumnIndex("meeting"));
		this.meetingDescription = cursor.getString(cursor.getColumnIndex("meetingURLDesc"));
		this.meetingURL = cursor.getString(cursor.getColumnIndex("meetingURL"));
	}

	/**
	 * Reads only end, start, desc1, desc2, locAdd1, locCode, the teacher name and email, eventRef
	 * and attendanceExclude, leaving every other field null or zero; CalendarItemV2 calls it with
	 * a second argument of 1. An exception outside the date reads is logged, and the fields read
	 * before it are kept.
	 */
	public CalendarItem(Cursor cursor, int i) {
		
		try{
			try{
			this.end = new Date(cursor.getLong(cursor.getColumnIndex("end")));
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				this.start = new Date(cursor.getLong(cursor.getColumnIndex("start")));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			this.desc1 = cursor.getString(cursor.getColumnIndex("desc1"));
			this.desc2 = cursor.getString(cursor.getColumnIndex("desc2"));
			this.locAdd1 = cursor.getString(cursor.getColumnIndex("locAdd1"));
			this.locCode = cursor.getString(cursor.getColumnIndex("locCode"));
			this.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
			this.teacherEmail = cursor.getString(cursor.getColumnIndex("teacherEmail"));
			this.eventRef = cursor.getString(cursor.getColumnIndex("eventRef"));
			this.attendanceExclude = cursor.getString(cursor.getColumnIndex("attendanceExclude"));
		}catch(Exception e){
			ErrorLogger.logError(e, "CalendarItem : CalendarItem(super, int)");
		}
	}


	/**
	 * Reads only desc1 and eventRef; a failure is logged rather than thrown.
	 */
	public CalendarItem(Cursor cursor, int i, int j) {
		try{
			this.desc1 = cursor.getString(cursor.getColumnIndex("desc1"));
			this.eventRef = cursor.getString(cursor.getColumnIndex("eventRef"));
		}catch(Exception e){
			ErrorLogger.logError(e, "CalendarItem : CalendarItem(super, int)");
		}
	}


	/**
	 * Reads the same columns as the two-argument form except desc2, and has no outer try, so an
	 * exception from a string read leaves this constructor; CalendarItemV2's three-argument
	 * constructor calls this form.
	 */
	public CalendarItem(Cursor cursor, int i, int j,int k) {
		try{
		this.end = new Date(cursor.getLong(cursor.getColumnIndex("end")));
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			this.start = new Date(cursor.getLong(cursor.getColumnIndex("start")));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		this.desc1 = cursor.getString(cursor.getColumnIndex("desc1"));
		this.locAdd1 = cursor.getString(cursor.getColumnIndex("locAdd1"));
		this.locCode = cursor.getString(cursor.getColumnIndex("locCode"));
		this.teacherName = cursor.getString(cursor.getColumnIndex("teacherName"));
		this.teacherEmail = cursor.getString(cursor.getColumnIndex("teacherEmail"));
		this.eventRef = cursor.getString(cursor.getColumnIndex("eventRef"));
		this.attendanceExclude = cursor.getString(cursor.getColumnIndex("attendanceExclude"));
		
	}

			
}
