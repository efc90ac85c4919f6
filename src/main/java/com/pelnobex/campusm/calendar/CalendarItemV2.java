/*
 * Extends CalendarItem with attendance check-in data read from a cursor row: status and time, the
 * scanned QR text, a one-time code, and device and network details; the three-argument form also
 * reads location, beacon, student email and absence fields. Each constructor first lets a partial
 * CalendarItem cursor constructor fill the event fields and then reads its own columns, so the
 * query behind the cursor must supply both sets. populateFieldsFromTTData then adds location,
 * course and meeting data from the timetable item with the same eventRef, data that the partial
 * superclass reads leave out.
 */
package com.pelnobex.campusm.calendar;

import android.database.Cursor;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;

import java.io.Serializable;
import java.util.Date;

public class CalendarItemV2 extends CalendarItem implements Serializable{
	private String checkinStatus;
	private Date checkinTime;
	/**
	 * Starts as an empty string and keeps that value if reading the scannedQr column throws; the
	 * other fields start null.
	 */
	private String scannedQr = "";
	private String oneTimeCode;
	private String personId;
	private String ipAddress;
	private String password;
	private String deviceId;
	private String checkinType;

	private String latitude;
	private String longitude;
	private String deviceTime;
	private String isOffline;
    private String absenceReason;
    private String hybridEventPayload;
	
	private String studEmail;
	private String locationAccuracy;
	private String beaconInfo;

	/**
	 * Log tag used for failures in the hybridEventPayload block.
	 */
	private static final String tag = CalendarItemV2.class.getSimpleName(); 
	/**
	 * Calls the partial superclass reader with 1, so end, start, desc1, desc2, locAdd1, locCode,
	 * the teacher fields, eventRef and attendanceExclude come from there. The checkin_time and
	 * scannedQr reads each have their own try, so a failure is logged and reading continues. A
	 * failure in the later unguarded reads goes to the outer catch and leaves the remaining fields
	 * at their defaults.
	 */
	public CalendarItemV2(Cursor cursor, int i) {
		super(cursor,1);
		try{
			this.checkinStatus = cursor.getString(cursor.getColumnIndex("checkin_status"));
			try{
				int checkinTimeIndex = cursor.getColumnIndex("checkin_time");
				// isNull is tested first, so a NULL column gives a null checkinTime rather than a
				// Date.
				this.checkinTime = cursor.isNull(checkinTimeIndex) ? null : new Date(cursor.getLong(checkinTimeIndex));
			}
			catch(Exception e){
				Dbg.e("CalendarItemV2 : CalendarItemV2() checkinTime:",e.getMessage());
			}
			
			try{
				this.scannedQr = cursor.getString(cursor.getColumnIndex("scannedQr"));
			}
			catch(Exception e){
				Dbg.e("CalendarItemV2 : CalendarItemV2() scannedQr:",e.getMessage());
			}

			this.oneTimeCode = cursor.getString(cursor.getColumnIndex("oneTimeCode"));
			this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
			this.ipAddress = cursor.getString(cursor.getColumnIndex("ipAddress"));
			this.password = cursor.getString(cursor.getColumnIndex("password"));
			this.personId = cursor.getString(cursor.getColumnIndex("personId"));
			this.checkinType = cursor.getString(cursor.getColumnIndex("checkinType"));
			cursor.getString(cursor.getColumnIndex("teacherName"));
			try{
				// A failure in this block is logged under tag and does not reach the outer catch;
				// hybridEventPayload is set first, so it survives a failure in the two reads after
				// it.
				this.hybridEventPayload = cursor.getString(cursor.getColumnIndex("hybridEventPayload"));
				String gpsRequired = cursor.getString(cursor.getColumnIndex("gpsRequired"));
				String beaconsRequired = cursor.getString(cursor.getColumnIndex("beaconsRequired"));
				if(gpsRequired!=null)
				{
					if(gpsRequired.equals("true")){};
				}
				if(beaconsRequired!=null)
				{
					if(beaconsRequired.equals("true")){};
				}
			}
			catch(Exception e){
				Dbg.e(tag,e.getMessage());
			}
			
		}catch(Exception e){
			Dbg.e("CalendarItemV2 : CalendarItemV2() :",e.getMessage());
		}
	}
	
	/**
	 * Calls the four-argument superclass constructor, which has no outer try, so an exception from
	 * its string reads leaves this constructor before any check-in field is set. Besides the
	 * fields of the two-argument form, it reads stud_email, deviceTime, isOffline, latitude,
	 * longitude, locationAccuracy, beaconInfo and absenceReason, all kept as raw strings.
	 */
	public CalendarItemV2(Cursor cursor, int i,int j) {
		super(cursor,1,1,1);
		try{
			this.checkinStatus = cursor.getString(cursor.getColumnIndex("checkin_status"));

			try{
				this.checkinTime = new Date(cursor.getLong(cursor.getColumnIndex("checkin_time")));
			}
			catch(Exception e){
				Dbg.e("CalendarItemV2 : CalendarItemV2() checkinTime:",e.getMessage());
			}


			try{
				this.scannedQr = cursor.getString(cursor.getColumnIndex("scannedQr"));
			}
			catch(Exception e){
				Dbg.e("CalendarItemV2 : CalendarItemV2() scannedQr:",e.getMessage());
			}


			this.oneTimeCode = cursor.getString(cursor.getColumnIndex("oneTimeCode"));
			this.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
			this.ipAddress = cursor.getString(cursor.getColumnIndex("ipAddress"));
			this.password = cursor.getString(cursor.getColumnIndex("password"));
			this.personId = cursor.getString(cursor.getColumnIndex("personId"));
			this.checkinType = cursor.getString(cursor.getColumnIndex("checkinType"));
			this.studEmail = cursor.getString(cursor.getColumnIndex("stud_email"));
			this.deviceTime = cursor.getString(cursor.getColumnIndex("deviceTime"));
			this.isOffline = cursor.getString(cursor.getColumnIndex("isOffline"));
			this.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
			this.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
			this.locationAccuracy = cursor.getString(cursor.getColumnIndex("locationAccuracy"));
			this.beaconInfo = cursor.getString(cursor.getColumnIndex("beaconInfo"));
			this.absenceReason = cursor.getString(cursor.getColumnIndex("absenceReason"));
			try{
				this.hybridEventPayload = cursor.getString(cursor.getColumnIndex("hybridEventPayload"));
				String gpsRequired = cursor.getString(cursor.getColumnIndex("gpsRequired"));
				String beaconsRequired = cursor.getString(cursor.getColumnIndex("beaconsRequired"));
				if(gpsRequired!=null)
				{
					if(gpsRequired.equals("true")){};
				}
				if(beaconsRequired!=null)
				{
					if(beaconsRequired.equals("true")){};
				}
			}
			catch(Exception e){
				Dbg.e(tag,e.getMessage());
			}

		}catch(Exception e){
			Dbg.e("CalendarItemV2 : CalendarItemV2() :",e.getMessage());
		}
	}


	public String getAbsenceReason()
	{
		return absenceReason;
	}

	public String getBeaconInfo() {
		return beaconInfo;
	}

	public String getCheckinStatus() {
		return checkinStatus;
	}
	
	public Date getCheckinTime() {
		return checkinTime;
	}
	public String getCheckinType() {
		return checkinType;
	}
	
	public String getDeviceId() {
		return this.deviceId;
	}
	
	public String getDeviceTime() {
		return deviceTime;
	}
    public String getHybridEventPayload(){
    return hybridEventPayload;
    }

	public String getIpAddress() {
		return this.ipAddress;
	}
	public String getIsOffline() {
		return isOffline;
	}
	public String getLatitude() {
		return latitude;
	}
	
	public String getLocationAccuracy() {
		return locationAccuracy;
	}
	
	public String getLongitude() {
		return longitude;
	}
	
	/**
	 * Exposes oneTimeCode under the short name that setOtc also uses.
	 */
	public String getOtc() {
		return oneTimeCode;
	}
	
	
	
	public String getPassword() {
		return this.password;
	}
	public String getPersonId() {
		return this.personId;
	}
	
	public String getScannedQr() {
		return scannedQr;
	}

	/**
	 * Backed by studEmail, which is read from the stud_email column.
	 */
	public String getStud_email() {
		return studEmail;
	}

	/**
	 * Looks up the timetable item with this item's eventRef and copies its course, location and
	 * meeting fields, returning early and changing nothing when no item is found. Copying through
	 * the getters turns a null locAdd1, locAddPostCode, locCode or locWorkTel into "" here, while
	 * locAdd2 to 4, locUrl and the meeting URL and description are copied as they are.
	 */
	public void populateFieldsFromTTData(){
		CalendarItem calItem = TTDataSelector.INSTANCE.getCalItemByRef(getEventRef());
		if(calItem == null){
			return;
		}
		setCourseCode(calItem.getCourseCode());
		setCourseName(calItem.getCourseName());
		setLocAdd1(calItem.getLocAdd1());
		setLocAdd2(calItem.getLocAdd2());
		setLocAdd3(calItem.getLocAdd3());
		setLocAdd4(calItem.getLocAdd4());
		setLocCode(calItem.getLocCode());
		setLocUrl(calItem.getLocUrl());
		setLocAddPostCode(calItem.getLocAddPostCode());
		setLocWorkTel(calItem.getLocWorkTel());
		// Going through isMeeting stores "true" or "false", so a source value of "TRUE" becomes
		// "true" and null becomes "false".
		setMeeting(String.valueOf(calItem.isMeeting()));
		setMeetingURL(calItem.getMeetingURL());
		setMeetingDescription(calItem.getMeetingDescription());
	}

	public void setAbsenceReason(String reason)
	{
		this.absenceReason = reason;
	}
	public void setBeaconInfo(String beaconInfo) {
		this.beaconInfo = beaconInfo;
	}
	public void setCheckinStatus(String checkinStatus) {
		this.checkinStatus = checkinStatus;
	}

	public void setCheckinTime(Date checkinTime) {
		this.checkinTime = checkinTime;
	}

	public void setCheckinType(String checkinType) {
		this.checkinType = checkinType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setDeviceTime(String deviceTime) {
		this.deviceTime = deviceTime;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public void setIsOffline(String isOffline) {
		this.isOffline = isOffline;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public void setLocationAccuracy(String locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public void setOtc(String oneTimeCode) {
		this.oneTimeCode = oneTimeCode;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setPersonId(String personId) {
		this.personId = personId;
	}
	
	public void setScannedQr(String scannedQr) {
		this.scannedQr = scannedQr;
	}

	public void setStud_email(String studEmail) {
		this.studEmail = studEmail;
	}
}
