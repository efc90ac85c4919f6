/*
 * Reads check-in values from the query string of an attendance URL, with one public getter per
 * query key, each delegating to getUriParameterAndDecode. The string getters return the decoded
 * value or null. The boolean getters return true only when a parameter is exactly "true", and
 * getBeaconsToRange splits a comma list. Failures are logged and returned as null instead of being
 * thrown.
 */
package com.pelnobex.campusm.attendanceV2.util;

import com.pelnobex.campusm.ErrorLogger;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;

import java.net.URLDecoder;
import java.util.Objects;

/**
 * Helper class for decoding attendance URL to generate data, used for checkin
 */
public class AttendanceURLHelper {

    /**
     * These are the query parameter names looked up in the URL. Some differ from the constant
     * names; for example, KEY_STUDENT_EMAIL reads "email" and KEY_BEACONS_REQUIRED reads
     * "needsCrowdsource".
     */
    public static final String KEY_PERSONID = "personId";
    public static final String KEY_EVENTREF = "eventRef";
    public static final String KEY_STUDENT_EMAIL = "email";
    public static final String KEY_EVENT_START_DATE = "start";
    public static final String KEY_EVENT_END_DATE = "end";
    public static final String KEY_OTC = "otc";
    public static final String KEY_GPS_REQUIRED = "needsGPS";
    public static final String KEY_BEACONS_REQUIRED = "needsCrowdsource";
    public static final String KEY_ABSENCE_REASON = "absenceReason";
    public static final String KEY_AHE_EVENT_NAME = "aheEventName";
    public static final String KEY_EVENT_DESC1 = "desc1";
    public static final String KEY_BEACONS_LIST = "beaconsToRange";
    public static final String KEY_EVENT_LOCCODE = "locCode";
    public static final String UTF_8_FORMAT = "UTF-8";
    public static final String  KEY_SCANNED_QR = "qr";
    public static final String  KEY_SHOULD_GET_LOCATION = "shouldGetLocation";

    public static String getAbsenceReason(String url){
        return getUriParameterAndDecode(KEY_ABSENCE_REASON,url);
    }

    public static String getAdhocEventNameFromUrl(String url) {
        return getUriParameterAndDecode(KEY_AHE_EVENT_NAME,url);
    }

    @Nullable
    public static String[] getBeaconsToRange(String url){
        try {
            // A value such as "a,b,c" gives three entries. An absent key gives null, and an empty
            // value gives a one-element array holding "".
            String beacons = getUriParameterAndDecode(KEY_BEACONS_LIST,url);
            if (beacons == null)
                return null;
            else
                return beacons.split(",");
        }catch (Exception e){
            Dbg.e("TAG",e.getMessage());
            return null;
        }
    }

    public static String getEventDesc1(String url){
        return getUriParameterAndDecode(KEY_EVENT_DESC1,url);
    }

    public static String getEventEndDateFromUrl(String url) {
        return getUriParameterAndDecode(KEY_EVENT_END_DATE,url);
    }

    public static String getEventLocCodeFromUrl(String url) {
        return getUriParameterAndDecode(KEY_EVENT_LOCCODE,url);
    }

    public static String getEventRefFromUrl(String url) {
        return getUriParameterAndDecode(KEY_EVENTREF,url);
    }

    public static String getEventStartDateFromUrl(String url) {
        return getUriParameterAndDecode(KEY_EVENT_START_DATE,url);
    }

    public static boolean getNeedsBeacons(String url){
        String needsBeacons =  getUriParameterAndDecode(KEY_BEACONS_REQUIRED,url);
        // Only the exact lowercase string "true" turns this on; "TRUE", "1" or an absent key all
        // give false.
        if (needsBeacons == null)
            return false;
        else
            return Objects.equals(needsBeacons,"true");
    }

    public static boolean getNeedsGPS(String url){
        String needsGPS =  getUriParameterAndDecode(KEY_GPS_REQUIRED,url);
        // Same rule as getNeedsBeacons: only the exact string "true" counts.
        if (needsGPS == null)
            return false;
        else
            return Objects.equals(needsGPS,"true");
    }

    /**
     * To check if the current user should get location
     * updates for this url
     */
    public static boolean shouldGetLocation(String url){
        String shouldGetLocation =  getUriParameterAndDecode(KEY_SHOULD_GET_LOCATION,url);
        // An absent shouldGetLocation key gives false, the same as any value other than "true".
        if (shouldGetLocation == null)
            return false;
        else
            return Objects.equals(shouldGetLocation,"true");
    }

    public static String getOTCFromUrl(String url){
        return getUriParameterAndDecode(KEY_OTC,url);
    }

    public static String getPersonIdFromUrl(String url) {
        return getUriParameterAndDecode(KEY_PERSONID, url);
    }


    public static String getQrFromUrl(String url){
        return getUriParameterAndDecode(KEY_SCANNED_QR,url);
    }

    public static String getStudentEmailFromUrl(String url){
        return getUriParameterAndDecode(KEY_STUDENT_EMAIL,url);
    }

    /**
     * Returns the decoded value, or null when the key is missing or anything fails.
     */
    @Nullable
    public static String getUriParameterAndDecode(String key, String data){
        String value = null;
        try {
            // Uri.parse does not reject malformed text. getQueryParameter throws for a URI without
            // a hierarchical part, such as "abc:def", and null data throws as well; both cases are
            // caught below.
            Uri decodedResponse = Uri.parse(data);
            // getQueryParameter already decodes the value once.
            value = decodedResponse.getQueryParameter(key);
        }catch (Exception e){
            ErrorLogger.logError(e, "AttendanceURLHelper : getUriParameter : ");
        }

        // Null means either that the key was absent or that parsing failed, and callers cannot
        // tell these apart. When a key is repeated, getQueryParameter returns its first value.
        return value;
    }
}
