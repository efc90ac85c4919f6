/*
 * Builds the XML body and HMAC digest for an attendance check-in and packs them, with the target
 * URL, into a ServiceConnect that other code then sends. getServiceConnectInstanceForCheckin reads
 * each value from a CheckinRequestDataModel and adds child elements under one namespaced root in a
 * fixed order. Optional elements are added only when their values pass null or empty checks. The
 * check-in type string picks the credential that is sent: "0" adds a one-time code, while "1" adds
 * a student person id and a user email. Any failure while building is logged, and the whole result
 * becomes null rather than a partial request.
 */
package com.pelnobex.campusm.attendanceV2.serviceRequests;

import com.pelnobex.campusm.ErrorLogger;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.util.AttendanceV2JSONDataGenerator;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checkin service request class for preparing the checkin payload and the service connection
 * that sends it to the backend
 */
public class CheckinRequest {

    /**
     * Holds the connection from the latest call; each call replaces it, and a failed call sets it
     * to null, so it does not keep an earlier request after an error.
     */
    ServiceConnect serviceConnect;

    public void setData(CheckinRequestDataModel checkinRequestDataModel){
    }

    /**
     * Builds the check-in payload and its ServiceConnect. Any exception while building is logged,
     * not thrown, and the method then returns null.
     */
    public ServiceConnect getServiceConnectInstanceForCheckin(CheckinRequestDataModel checkin, cmApp appInfo) {
        try {

            Document dom4jPayload = DocumentHelper.createDocument();
            // The empty prefix makes this the default namespace, so the root is written as
            // attendanceCheckInRequest in the campusm namespace with no prefix.
            Namespace ns = new Namespace("", "http://campusm.gw.com/campusm");
            Element root = dom4jPayload.addElement(new QName("attendanceCheckInRequest", ns));
            cmApp campusmApp = (cmApp) appInfo.getApplicationContext();

            // The endpoint is the application's addonURL default with "/attendanceCheckIn"
            // appended; for example, a base of X gives X/attendanceCheckIn.
            String url = campusmApp.defaults.getProperty("addonURL") + "/attendanceCheckIn";

            NetworkHelper.createdom4jElementWithContent(root, "personId", checkin.getPersonId());
            // getCheckInType() is dereferenced here, so a null type throws and the method returns
            // null. The model's default empty string matches neither "0" nor "1", so it adds
            // neither credential block.
            if (checkin.getCheckInType().equals("1")){
                String studentPersonId = checkin.getStudentPersonId();
                if(studentPersonId != null && !studentPersonId.equals("")) {
                    NetworkHelper.createdom4jElementWithContent(root, "studentPersonId", checkin.getStudentPersonId());
                }
            }
            NetworkHelper.createdom4jElementWithContent(root, "password", checkin.getPassword());
            NetworkHelper.createdom4jElementWithContent(root,"eventRef",checkin.getEventRef());
            // Event start and end must be numeric long strings. Long.parseLong on the model's
            // default empty string throws NumberFormatException, which is caught below and makes
            // the method return null.
            NetworkHelper.createdom4jElementWithContent(root, "eventStart", DateHelper.getTimeStamp(Long.parseLong(checkin.getEventStart())));
            NetworkHelper.createdom4jElementWithContent(root, "eventEnd", DateHelper.getTimeStamp(Long.parseLong(checkin.getEventEnd())));
            NetworkHelper.createdom4jElementWithContent(root, "eventDesc", checkin.getEventDesc());

            NetworkHelper.createdom4jElementWithContent(root, "deviceId", checkin.getDeviceId());
            NetworkHelper.createdom4jElementWithContent(root, "deviceTime", checkin.getDeviceTime());

            String deviceLat = checkin.getDeviceLat();
            // The three location elements are sent together or not at all. If any of latitude,
            // longitude or precision is null, all three are skipped; empty strings still count as
            // present.
            if(deviceLat != null && checkin.getDeviceLong() != null && checkin.getDevicePrecision() != null) {
                NetworkHelper.createdom4jElementWithContent(root, "deviceLat", checkin.getDeviceLat());
                NetworkHelper.createdom4jElementWithContent(root, "deviceLong", checkin.getDeviceLong());
                NetworkHelper.createdom4jElementWithContent(root, "devicePrecision", checkin.getDevicePrecision());
            }

            // Platform and IP address are written here as fixed literals, and the model's
            // devicePlatform and ipAddress fields are not read.
            NetworkHelper.createdom4jElementWithContent(root, "devicePlatform", "android");
            // The locationRef element carries the model's locCode value, not its locationRef
            // field.
            NetworkHelper.createdom4jElementWithContent(root, "locationRef", checkin.getLocCode());
            NetworkHelper.createdom4jElementWithContent(root, "ipAddress", "127.0.0.0");
            NetworkHelper.createdom4jElementWithContent(root, "isOffline", checkin.getIsOffline());
            NetworkHelper.createdom4jElementWithContent(root, "checkInType", checkin.getCheckInType());
            // Only type "0" can send an otc, and only when it is non-empty. Type "1" sends
            // userEmail under the same rule below.
            if (checkin.getCheckInType().equals("0")) {
                String otc = checkin.getOtc();
                if (otc != null && !otc.equals(""))
                    NetworkHelper.createdom4jElementWithContent(root, "otc", checkin.getOtc());
            }
            if (checkin.getCheckInType().equals("1")) {
                String userEmail = checkin.getUserEmail();
                if (userEmail != null && !userEmail.equals(""))
                    NetworkHelper.createdom4jElementWithContent(root, "userEmail", checkin.getUserEmail());
            }
            // adding timeStamp here
            NetworkHelper.createdom4jElementWithContent(root, "timeStamp", checkin.getTimeStamp());

            // need to convert the JSON array of beacon info to xml format
            Element beaconsInfoElement = null;
            String beaconInfo = checkin.getBeaconInfo();
            // Beacon data arrives as a JSON array string. A null or empty string adds no
            // beaconsInfo element, while invalid JSON throws and the method returns null.
            if (beaconInfo != null && !beaconInfo.equals("")){
                JSONArray beaconList = new JSONArray(checkin.getBeaconInfo());
                for(int index = 0; index< beaconList.length(); index++){

                    // The wrapper is created on the first entry, so an empty array "[]" produces
                    // no empty beaconsInfo element. For example, two array entries give one
                    // beaconsInfo element holding two beaconInfo children.
                    if(index == 0)
                        beaconsInfoElement = root.addElement("beaconsInfo");
                    JSONObject beacon = beaconList.getJSONObject(index);
                    Element beaconInfoElement = beaconsInfoElement.addElement("beaconInfo");

                    // Each field is cast to String. A beacon whose uuid, major, minor or accuracy
                    // is missing or is a JSON number throws, and the whole method returns null.
                    NetworkHelper.createdom4jElementWithContent(beaconInfoElement, "uuid", (String) beacon.get("uuid"));
                    NetworkHelper.createdom4jElementWithContent(beaconInfoElement, "major", (String) beacon.get("major"));
                    NetworkHelper.createdom4jElementWithContent(beaconInfoElement, "minor", (String) beacon.get("minor"));
                    NetworkHelper.createdom4jElementWithContent(beaconInfoElement, "accuracy", (String) beacon.get("accuracy"));
                }
            }

            // we add the absence reason only if it is not null
            String absenceReason = checkin.getAbsenceReason();
            // Only null is filtered here, so an empty reason still produces an empty absenceReason
            // element.
            if (absenceReason != null){
                NetworkHelper.createdom4jElementWithContent(root, "absenceReason", absenceReason);
            }

            // pass bluetooth enabled
            if (AttendanceV2JSONDataGenerator.isBluetoothEnabled()){
                // bluetoothEnabled is sent on every successful build, as "1" or "0". Its value
                // comes from AttendanceV2JSONDataGenerator.isBluetoothEnabled(), not from the
                // model.
                NetworkHelper.createdom4jElementWithContent(root,"bluetoothEnabled","1");
            }
            else {
                NetworkHelper.createdom4jElementWithContent(root,"bluetoothEnabled","0");
            }

            // pass qr if needed
            if (checkin.hasScannedQr()){
                // hasScannedQr() has already rejected null and empty values, so the field is read
                // directly.
                NetworkHelper.createdom4jElementWithContent(root,"qr",checkin.scannedQr);
            }

            // pass the hybrid event payload if present
            if (checkin.getHybridEventPayload() != null && !checkin.getHybridEventPayload().isEmpty()){
                NetworkHelper.createdom4jElementWithContent(root,"hybridEventPayload",checkin.getHybridEventPayload());
            }

            serviceConnect = new ServiceConnect();

            AttendanceV2DataHelper attendanceDB = new AttendanceV2DataHelper(appInfo);
            // The digest is computed from the ContentValues stored on the model, not from the XML
            // built above. Elements added to the payload are therefore not inputs to the digest
            // unless they are also put into those ContentValues.
            String digest = attendanceDB.getHMACValue(checkin.getContentValues());
            serviceConnect.atm2HMAC = digest;
            serviceConnect.app = appInfo;
            serviceConnect.dom4jpayload = dom4jPayload;
            serviceConnect.url = url;

            return serviceConnect;
        } catch (Exception e) {
            ErrorLogger.logError(e, "CheckinRequest : getServiceConnectInstanceForCheckin : ");
            // Exceptions from any step above end here, including number parsing, JSON handling and
            // the digest, so callers must check the result for null.
            serviceConnect = null;
        }
        return serviceConnect;
    }
}
