/*
 * Holds each value a check-in request needs, mostly as string fields with plain getters and
 * setters. CheckinRequest reads it to build the XML payload and the digest. The default values
 * decide which optional elements are sent: empty strings are still written, while the location
 * trio and absenceReason default to null and are left out until set. The ContentValues field feeds
 * the HMAC digest separately from the payload fields.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import android.content.ContentValues;

/**
 * Checkin Object with all data required for checkin
 * The data is used for preparing checkin service call
 */
public class CheckinRequestDataModel {


    String    personId = "";
    String    studentPersonId = "";
    String    password = "";
    String    eventRef = "";
    /**
     * eventStart and eventEnd are parsed with Long.parseLong when the request is built. The empty
     * defaults must be replaced with numeric strings, or building returns null.
     */
    String    eventStart = "";
    String    eventEnd = "";
    String    eventDesc = "";
    String    deviceId = "";
    String    deviceTime = "";
    /**
     * These default to null, together with deviceLong and devicePrecision, so no location is sent
     * until all three are set. Setting only one or two still sends none.
     */
    String    deviceLat = null;
    String    deviceLong = null;
    String    devicePrecision = null;
    /**
     * devicePlatform, locationRef and ipAddress are not read when the request is built. The
     * payload writes fixed platform and IP values and sends locCode under the locationRef element.
     */
    String    devicePlatform = "";
    String    locationRef = "";
    String    ipAddress = "";
    String    isOffline = "";
    /**
     * Selects the credential that is sent: "0" adds otc, and "1" adds studentPersonId and
     * userEmail when they are non-empty. The empty default adds neither, and null makes request
     * building fail.
     */
    String    checkInType = "";
    String    otc = "";
    String    userEmail = "";
    String    timeStamp = "";

    boolean attendanceExclude = false;
    /**
     * These flags, like attendanceExclude above, default to false as primitives and are not
     * written into the check-in payload.
     */
    boolean beaconsRequired,gpsRequired;

    /**
     * Unlike the string fields above, these default to null, so getDesc1 and getDesc2 return null
     * until they are set.
     */
    String desc1, desc2;

    String  teacherName = "";
    String  teacherEmail = "";
    /**
     * This value is sent under the locationRef element of the payload.
     */
    String locCode = "";
    // JSON array string with the beacon info (uuid, major, minor, accuracy)
    String beaconInfo= "";

    // reason for an absence, null when none is given
    String absenceReason = null;

    //this will hold the data required for contentValues to create digest
    ContentValues contentValues;

    //this will hold the value of the qr which is sent to the backend
    String scannedQr = "";

    //this will hold the value of embedded payload to be sent to the backend
    String hybridEventPayload = "";

    public String getAbsenceReason() {
        return absenceReason;
    }

    public String getBeaconInfo() {
        return beaconInfo;
    }

    public String getCheckInType() {
        return checkInType;
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    public String getDesc1() {
        return desc1;
    }

    public String getDesc2() {
        return desc2;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceLat() {
        return deviceLat;
    }

    public String getDeviceLong() {
        return deviceLong;
    }

    public String getDevicePlatform() {
        return devicePlatform;
    }

    public String getDevicePrecision() {
        return devicePrecision;
    }

    public String getDeviceTime() {
        return deviceTime;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public String getEventEnd() {
        return eventEnd;
    }

    public String getEventRef() {
        return eventRef;
    }

    public String getEventStart() {
        return eventStart;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getIsOffline() {
        return isOffline;
    }

    public String getLocCode() {
        return locCode;
    }

    public String getLocationRef() {
        return locationRef;
    }

    public String getOtc() {
        return otc;
    }

    public String getPassword() {
        return password;
    }

    public String getPersonId() {
        return personId;
    }

    public String getScannedQr() {
        return scannedQr;
    }

    public String getStudentPersonId() {
        return studentPersonId;
    }

    public String getTeacherEmail() {
        return teacherEmail;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Returns true only for a non-null, non-empty value; both "" and null give false. The request
     * builder uses this to decide whether to add the qr element.
     */
    public boolean hasScannedQr(){
        return scannedQr != null && !scannedQr.isEmpty();
    }

    public boolean isAttendanceExclude() {
        return attendanceExclude;
    }

    public boolean isBeaconsRequired() {
        return beaconsRequired;
    }

    public boolean isGpsRequired() {
        return gpsRequired;
    }

    /**
     * Passing null leaves absenceReason out of the payload, while an empty string still sends an
     * empty element.
     */
    public void setAbsenceReason(String absenceReason) {
        this.absenceReason = absenceReason;
    }

    public void setAttendanceExclude(boolean attendanceExclude) {
        this.attendanceExclude = attendanceExclude;
    }

    /**
     * Expects a JSON array string of objects whose uuid, major, minor and accuracy are strings.
     * Any other shape makes request building return null.
     */
    public void setBeaconInfo(String beaconInfo) {
        this.beaconInfo = beaconInfo;
    }

    public void setBeaconsRequired(boolean beaconsRequired) {
        this.beaconsRequired = beaconsRequired;
    }

    public void setCheckInType(String checkInType) {
        this.checkInType = checkInType;
    }

    /**
     * Writes the same field as setDataForHMAC, so whichever of the two runs last decides the data
     * the digest is made from.
     */
    public void setContentValues(ContentValues contentValues) {
        this.contentValues = contentValues;
    }

    /**
     * set the data using which the digest string has to be
     * created
     */
    public void setDataForHMAC(ContentValues contentValuesForHMAC){
        this.contentValues = contentValuesForHMAC;
    }

    public void setDesc1(String desc1) {
        this.desc1 = desc1;
    }

    public void setDesc2(String desc2) {
        this.desc2 = desc2;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceLat(String deviceLat) {
        this.deviceLat = deviceLat;
    }

    public void setDeviceLong(String deviceLong) {
        this.deviceLong = deviceLong;
    }

    public void setDevicePlatform(String devicePlatform) {
        this.devicePlatform = devicePlatform;
    }

    public void setDevicePrecision(String devicePrecision) {
        this.devicePrecision = devicePrecision;
    }

    public void setDeviceTime(String deviceTime) {
        this.deviceTime = deviceTime;
    }

    public void setEventDesc(String eventDesc) {
        this.eventDesc = eventDesc;
    }

    public void setEventEnd(String eventEnd) {
        this.eventEnd = eventEnd;
    }

    public void setEventRef(String eventRef) {
        this.eventRef = eventRef;
    }

    public void setEventStart(String eventStart) {
        this.eventStart = eventStart;
    }

    public void setGpsRequired(boolean gpsRequired) {
        this.gpsRequired = gpsRequired;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setIsOffline(String isOffline) {
        this.isOffline = isOffline;
    }

    public void setLocCode(String locCode) {
        this.locCode = locCode;
    }

    public void setLocationRef(String locationRef) {
        this.locationRef = locationRef;
    }

    public void setOtc(String otc) {
        this.otc = otc;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    /**
     * A null or empty value keeps the qr element out of the payload, because hasScannedQr() checks
     * for both.
     */
    public void setScannedQr(String scannedQr) {
        this.scannedQr = scannedQr;
    }

    public void setStudentPersonId(String studentPersonId) {
        this.studentPersonId = studentPersonId;
    }

    public void setTeacherEmail(String teacherEmail) {
        this.teacherEmail = teacherEmail;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getHybridEventPayload() {
        return hybridEventPayload;
    }

    /**
     * Only a non-null, non-empty value is sent as hybridEventPayload, so the default empty string
     * sends nothing.
     */
    public void setHybridEventPayload(String hybridEventPayload) {
        this.hybridEventPayload = hybridEventPayload;
    }
}
