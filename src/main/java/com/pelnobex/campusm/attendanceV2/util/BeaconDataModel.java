/*
 * A plain holder filled through its setters. BeaconListParser writes each field into the
 * check-in's beacon JSON, where proximity is sent as "accuracy". Fields left unset stay null.
 */
package com.pelnobex.campusm.attendanceV2.util;

/**
 * One ranged beacon: its ids and its distance in metres (as text).
 */
public class BeaconDataModel {
    private String uuid;
    private String majorNo;
    private String minorNo;
    private String proximity;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getMajorNo() { return majorNo; }
    public void setMajorNo(String majorNo) { this.majorNo = majorNo; }
    public String getMinorNo() { return minorNo; }
    public void setMinorNo(String minorNo) { this.minorNo = minorNo; }
    public String getProximity() { return proximity; }
    public void setProximity(String proximity) { this.proximity = proximity; }
}
