/*
 * Carries one attendance check as a record of who checked in, where, for which event and calendar
 * entry, and when it expires. Every field is set only through the single constructor, and nothing
 * here validates or derives a value. Most fields are final; wasQueued and uploaded are not, and
 * code holding the item flips them through their setters, so an item's status can change while its
 * content stays fixed.
 */
package com.pelnobex.campusm.object.queue;

/**
 * A beacon attendance check-in (or check-out) as sent to the server and kept for retries.
 */
public class AttendanceQueueItem {
    private final String profileId;
    private final String personId;
    private final String orgCode;
    private final int checkType;
    private final long timestamp;
    private final int source;
    private final String locRef;
    private final String deviceId;
    /**
     * Coordinates are stored exactly as passed; their ranges are not checked here.
     */
    private final double latitude;
    private final double longitude;
    private final String eventRef;
    private final long eventStart;
    private final long eventEnd;
    private final String eventDesc;
    /**
     * Not final: setWasQueued changes it after construction, so two reads of the same item can
     * differ.
     */
    private boolean wasQueued;
    private final boolean manual;
    private final long expiry;
    private final int accuracy;
    private final String calendarDescription;
    private final String calendarTitle;
    private final long calendarStart;
    private final long calendarEnd;
    /**
     * Also changed through setUploaded; its starting value is whatever the constructor was given,
     * not false by default.
     */
    private boolean uploaded;
    private final int retries;
    private final String response;

    /**
     * Takes 25 values in field order and stores each as given, so null strings and zero times pass
     * straight through. Several neighbouring parameters share a type (eventStart and eventEnd,
     * latitude and longitude, calendarStart and calendarEnd), so a call that swaps them still
     * compiles and silently stores the wrong values.
     */
    public AttendanceQueueItem(String profileId, String personId, String orgCode, int checkType, long timestamp,
                               int source, String locRef, String deviceId, double latitude, double longitude,
                               String eventRef, long eventStart, long eventEnd, String eventDesc, boolean wasQueued,
                               boolean manual, long expiry, int accuracy, String calendarDescription,
                               String calendarTitle, long calendarStart, long calendarEnd, boolean uploaded,
                               int retries, String response) {
        this.profileId = profileId;
        this.personId = personId;
        this.orgCode = orgCode;
        this.checkType = checkType;
        this.timestamp = timestamp;
        this.source = source;
        this.locRef = locRef;
        this.deviceId = deviceId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventRef = eventRef;
        this.eventStart = eventStart;
        this.eventEnd = eventEnd;
        this.eventDesc = eventDesc;
        this.wasQueued = wasQueued;
        this.manual = manual;
        this.expiry = expiry;
        this.accuracy = accuracy;
        this.calendarDescription = calendarDescription;
        this.calendarTitle = calendarTitle;
        this.calendarStart = calendarStart;
        this.calendarEnd = calendarEnd;
        this.uploaded = uploaded;
        this.retries = retries;
        this.response = response;
    }

    public String getProfileId() { return profileId; }
    public String getPersonId() { return personId; }
    public String getOrgCode() { return orgCode; }
    public int getCheckType() { return checkType; }
    public long getTimestamp() { return timestamp; }
    public int getSource() { return source; }
    public String getLocRef() { return locRef; }
    public String getDeviceId() { return deviceId; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getEventRef() { return eventRef; }
    public long getEventStart() { return eventStart; }
    public long getEventEnd() { return eventEnd; }
    public String getEventDesc() { return eventDesc; }
    /**
     * Reads the mutable flag, so it reports the latest setWasQueued call rather than the
     * constructor value.
     */
    public boolean wasQueued() { return wasQueued; }
    public void setWasQueued(boolean wasQueued) { this.wasQueued = wasQueued; }
    public boolean isManual() { return manual; }
    public long getExpiry() { return expiry; }
    public int getAccuracy() { return accuracy; }
    /** The place of the class (the location's description). */
    public String getCalendarDescription() { return calendarDescription; }
    /** The class name. */
    public String getCalendarTitle() { return calendarTitle; }
    public boolean isUploaded() { return uploaded; }
    public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }
}
