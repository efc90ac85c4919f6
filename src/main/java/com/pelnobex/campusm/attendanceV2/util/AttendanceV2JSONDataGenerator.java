/*
 * Builds the JSON state objects for the attendance screens, plus a single-event payload for hybrid
 * check-in. For students, generateDataForStudent calls returnStateSchemaForStudent. That method
 * combines the parsed ATM2 config, the user identity from app, the instance id stored in the
 * "cmPrefs" preferences and the org code. It adds every check-in event converted by
 * calendarViewItemToAttendanceItem, the Bluetooth state, and fetch flags read from static fields
 * of AttendanceV2Fragment. For lecturers, generateDataForLecturer goes through buildLecturerState,
 * which then calls buildLecturerEvents to add each event's attendee list. The inner builders catch
 * their own exceptions, so the outer methods return partial objects or null rather than throwing.
 */
package com.pelnobex.campusm.attendanceV2.util;

import com.pelnobex.campusm.ErrorLogger;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.DateHelper;
import com.pelnobex.campusm.util.timetable.data.TTDataSelector;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceV2JSONDataGenerator {

  cmApp app ;
  /**
   * Supplies every database read here: the stored config string and the event and attendee lists.
   */
  AttendanceV2DataHelper dataHelper;

  public AttendanceV2JSONDataGenerator(cmApp app){
    this.dataHelper = new AttendanceV2DataHelper(app);
    this.app = app;
  }



  /**
   * Never throws. A null result means the student state could not be built, because
   * returnStateSchemaForStudent already returns null on any failure.
   */
  public JSONObject generateDataForStudent(){
    JSONObject returnData = null;

    try {

        returnData = returnStateSchemaForStudent();

    } catch (Exception e) {
      returnData = null;
      ErrorLogger.logError(e, "AttendanceV2JSONDataGenerator : generateDataForStudent : ");
    }

    return returnData;
  }

  /**
   * buildLecturerState catches its own errors and returns what it has built so far, so a failure
   * part-way usually gives a partial object here rather than null.
   */
  public JSONObject generateDataForLecturer(){
    JSONObject returnData = null;

    try {

        returnData = buildLecturerState();

    } catch (Exception e) {
      returnData = null;
      ErrorLogger.logError(e, "AttendanceV2JSONDataGenerator : generateDataForLecturer : ");
    }

    return returnData;
  }


/**
 * Calls on one generator run one at a time. The array exists before the loop starts, so a failing
 * event leaves a non-null array holding only the events converted before it.
 */
public synchronized JSONArray generateJSONStateEventsDataForStudent(){
  JSONArray jsEvents = null;
  try{

      jsEvents = new JSONArray();

      for( CalendarItemV2 viewItem : dataHelper.getAttendanceV2CheckinEventsList() ){
          JSONObject attEvent = calendarViewItemToAttendanceItem( viewItem );
          jsEvents.put( attEvent );
        }

    }
    catch(Exception e){
      Dbg.e("AttendanceV2JSONDataGenerator : generateEventsDataForAttendance :", e.getMessage());
    }
    return jsEvents;
  }

  private JSONArray buildLecturerEvents()
  {
    JSONArray jsEvents = null;
    try
    {
      jsEvents = new JSONArray();
      ArrayList<CalendarItem> calItems = dataHelper.getAttendanceV2CheckinEventsListForLecturer();
      // A null list from the helper throws here and is caught below, giving an empty events array.
      Dbg.i("generateDataForLecturerScreen :","No of events:"+calItems.size());
      for( CalendarItem calItem : calItems )
      {
        // build each event
        JSONObject eventObj = new JSONObject();
        eventObj.put("eventRef",calItem.getEventRef());
        eventObj.put("desc1",calItem.getDesc1());
        eventObj.put("desc2",calItem.getDesc2());
        eventObj.put("start", DateHelper.getTimeStamp(calItem.getStart().getTime()));
        eventObj.put("end", DateHelper.getTimeStamp(calItem.getEnd().getTime()));
        eventObj.put("teacherName",calItem.getTeacherName());
        eventObj.put("teacherEmail",calItem.getTeacherEmail());
        eventObj.put("locAdd1",calItem.getLocAdd1());

        // The string is read as three states. Null becomes false, "true" or "TRUE" becomes true,
        // and "false" becomes false. An empty or other string such as "yes" leaves the key out
        // entirely.
        if(calItem.getAttendanceExclude()!=null){
          if(!calItem.getAttendanceExclude().equals("")){
            if(calItem.getAttendanceExclude().equalsIgnoreCase("true")){
              eventObj.put("attendanceExclude",true);
            }
            else if(calItem.getAttendanceExclude().equalsIgnoreCase("false")){
              eventObj.put("attendanceExclude",false);
            }
          }
        }
        else{
          eventObj.put("attendanceExclude",false);
        }
        JSONArray studentsArray = new JSONArray();
        //get attendees list for the event...
        ArrayList<AttendanceV2Student> attendanceV2LocalStudentsList = dataHelper.getAttendeesListByEvent(calItem.getEventRef());
        // A null or empty attendee list still attaches an empty "students" array to the event.
        if( attendanceV2LocalStudentsList != null && attendanceV2LocalStudentsList.size()>0 ){

          Iterator<AttendanceV2Student> itr = attendanceV2LocalStudentsList.iterator();

          while(itr.hasNext()){
            AttendanceV2Student student = itr.next();
            JSONObject studentObj = new JSONObject();
            studentObj.put("firstName",student.getFirstName());
            studentObj.put("lastName",student.getLastName());
            studentObj.put("email",student.getEmail());
            studentObj.put("personId",student.getPersonId());
            // checkin status for each student, "none" when unknown
            JSONObject check_status = new JSONObject();
            // A student with no recorded status gets the literal "none", so the status key is
            // always present.
            if(student.getStatus()!=null){
              check_status.put("status",student.getStatus());
            }
            else{
              check_status.put("status","none");
            }
            studentObj.put("checkinStatus",check_status);
            studentsArray.put(studentObj);
          }

        }
        // These flags are static fields of AttendanceV2Fragment, so every event carries the same
        // screen-wide values rather than per-event state.
        if(AttendanceV2Fragment.studentsFetching){
          eventObj.put("studentsFetching",true);
        }
        else{
          eventObj.put("studentsFetching",false);
        }
        eventObj.put("studentsFetchError",AttendanceV2Fragment.studentsFetchError);

        eventObj.put("students",studentsArray);


        //add event to collection
        jsEvents.put(eventObj);
      }
    }
    catch( Exception e ) {
      Dbg.i( "AttendanceV2JSONDataGenerator : returnStateSchemaForLecturer : " , String.valueOf(e.getMessage()));
    }
    return jsEvents;
  }

  /**
   * Keys are added in order and an exception skips the rest. For example, a non-numeric personId
   * fails at parseInt and returns only "config", with no user, orgCode or events.
   */
  private JSONObject buildLecturerState() {
    JSONObject jsnObj = new JSONObject();
    try
    {
      SharedPreferences settings = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);

      // generateJSONGlobalConfigObject returns null on failure, and org.json removes a key that is
      // put with a null value, so "config" is then missing.
      jsnObj.put("config",generateJSONGlobalConfigObject());
      JSONObject userObject = new JSONObject();
      userObject.put("name", app.firstName);
      userObject.put("personId", Integer.parseInt(app.personId));
      userObject.put("firstname", String.valueOf(app.firstName));
      userObject.put("surname", String.valueOf(app.surname));
      jsnObj.put("user", userObject);
      //registered instance id as well...
      String instanceId = settings.getString("ATM2_PRODUCT_ID", "0");
      jsnObj.put("instanceId", instanceId);
      String orgCode = cmApp.getOrgCode(app);
      jsnObj.put("orgCode", orgCode);
      jsnObj.put("eventsFetching",AttendanceV2Fragment.eventsFetching);
      // eventsLastUpdated is written only when known, so consumers must handle its absence.
      if(AttendanceV2Fragment.getEventsLastUpdated()!=null){
        jsnObj.put("eventsLastUpdated",AttendanceV2Fragment.getEventsLastUpdated() );
      }
      jsnObj.put("events", buildLecturerEvents());
    }
    catch( Exception e ) {
      Dbg.i( "AttendanceV2JSONDataGenerator : returnStateSchemaForLecturer : " , String.valueOf(e.getMessage()));
    }
    return jsnObj;
  }

  /**
   * Unlike the lecturer builder, any exception here discards everything and returns null. A null
   * or non-numeric personId is enough to cause that.
   */
  public JSONObject returnStateSchemaForStudent(){
    JSONObject jsnObj = new JSONObject();
    try {
        SharedPreferences settings = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);

        jsnObj.put("config",generateJSONGlobalConfigObject());
        jsnObj.put("platform","android");
        JSONObject userObject = new JSONObject();
        userObject.put("name", app.firstName);
        userObject.put("personId", Integer.parseInt(app.personId));
        userObject.put("firstname", String.valueOf(app.firstName));
        userObject.put("surname", String.valueOf(app.surname));
        jsnObj.put("user", userObject);
        //registered instance id as well...
        String instanceId = settings.getString("ATM2_PRODUCT_ID", "0");
        jsnObj.put("instanceId", instanceId);
        String orgCode = cmApp.getOrgCode(app);
        jsnObj.put("orgCode", orgCode);
        // The events step cannot abort this method because generateJSONStateEventsDataForStudent
        // swallows its own errors.
        jsnObj.put("events",generateJSONStateEventsDataForStudent());
        //Bluetooth information recording..
        JSONObject bluetooth = new JSONObject();
        boolean isBluetoothOn = isBluetoothEnabled();
        bluetooth.put("enabled",isBluetoothOn);
        jsnObj.put("bluetooth",bluetooth);
        jsnObj.put("eventsFetching",AttendanceV2Fragment.eventsFetching);
        if(AttendanceV2Fragment.getEventsLastUpdated()!=null){
          jsnObj.put("eventsLastUpdated",AttendanceV2Fragment.getEventsLastUpdated() );
        }
    }
    catch( Exception e ) {
      ErrorLogger.logError(e, "AttendanceV2JSONDataGenerator : returnStateSchemaForStudent : ");
      jsnObj = null;
    }
    return jsnObj;
  }
  /**
   * Only STATE_ON counts as enabled. Transitional states such as turning on, and devices with no
   * adapter, report false.
   */
  public static boolean isBluetoothEnabled(){
    boolean isBluetoothOn = false;
    try{
      BluetoothAdapter myBTAdapter =BluetoothAdapter.getDefaultAdapter();
      if(myBTAdapter!=null){
        if(myBTAdapter.getState() == BluetoothAdapter.STATE_ON){
          isBluetoothOn = true;
        }
      }
    }
    catch(Exception e){
      ErrorLogger.logError(e, "AttendanceV2JSONDataGenerator : isBluetoothOn");
      return false;
    }
    return isBluetoothOn;
  }


  /**
   * Start and end are converted from their getTime() value with DateHelper.getTimeStamp. A null
   * start or end throws, and that stops the caller's loop.
   */
  public static JSONObject calendarViewItemToAttendanceItem(CalendarItemV2 viewItem) throws JSONException
  {
    //JSON structure schema to store the events..
    JSONObject attEvent = new JSONObject();

    attEvent.put("eventRef",viewItem.getEventRef());
    attEvent.put("desc1",viewItem.getDesc1());
    attEvent.put("desc2",viewItem.getDesc2());
    attEvent.put("desc3",viewItem.getDesc3());
    attEvent.put("start", DateHelper.getTimeStamp(viewItem.getStart().getTime()));
    attEvent.put("end", DateHelper.getTimeStamp(viewItem.getEnd().getTime()));
    attEvent.put("teacherName",viewItem.getTeacherName());
    attEvent.put("teacherEmail",viewItem.getTeacherEmail());
    attEvent.put("locUrl",viewItem.getLocUrl());
    attEvent.put("locCode",viewItem.getLocCode());
    attEvent.put("locAdd1",viewItem.getLocAdd1());
    attEvent.put("locAdd2", viewItem.getLocAdd2());
    attEvent.put("locAdd3",viewItem.getLocAdd3());
    attEvent.put("locAdd4",viewItem.getLocAdd4());
    attEvent.put("locPostCode",viewItem.getLocAddPostCode());
    attEvent.put("meeting",viewItem.isMeeting());
    attEvent.put("meetingURL",viewItem.getMeetingURL());
    attEvent.put("meetingURLDesc",viewItem.getMeetingDescription());


    attEvent.put("courseName",viewItem.getCourseName());
    attEvent.put("courseCode",viewItem.getCourseCode());

    if(viewItem.getAttendanceExclude()!=null){
      if(!viewItem.getAttendanceExclude().equals("")){
        if(viewItem.getAttendanceExclude().equalsIgnoreCase("true")){
          attEvent.put("attendanceExclude",true);
        }
        else if(viewItem.getAttendanceExclude().equalsIgnoreCase("false")){
          attEvent.put("attendanceExclude",false);
        }
      }
    }
    else{
      attEvent.put("attendanceExclude",false);
    }

    // checkin status of the event, only when one is recorded
    JSONObject check_status = new JSONObject();
    // The checkinStatus object is attached only when a status exists. checkinTime is the raw
    // getTime() value, not passed through DateHelper.getTimeStamp like start and end.
    if(viewItem.getCheckinStatus()!=null){
      check_status.put("status",viewItem.getCheckinStatus());
      if(viewItem.getCheckinTime()!=null){
        check_status.put("checkinTime",viewItem.getCheckinTime().getTime());

      }
      attEvent.put("checkinStatus",check_status);
    }
    return attEvent;
  }

  /**
   * Re-reads and re-parses the stored config for app.profileId on every call. It returns null when
   * the read or the parse throws.
   */
  public JSONObject generateJSONGlobalConfigObject(){
    String output = null;
    JSONObject jsonObject = null;
    try{
      output = dataHelper.getConfigDataForATM2(app.profileId);
      jsonObject = new JSONObject(output);

    }
    catch (Exception e){
      jsonObject = null;
      Dbg.i("AttendanceV2JSONDataGenerator : generateJSONGlobalConfigObject",e.getMessage());
    }
    return jsonObject;
  }

  /**
   * Looks the event up in the shared TTDataSelector timetable data. An unknown ref returns an
   * empty object, not null.
   */
  public static JSONObject generateHybridCheckinPayload(String eventRef) throws JSONException {
    JSONObject calObj = new JSONObject();
    CalendarItem attEvent = TTDataSelector.INSTANCE.getCalItemByRef(eventRef);
    if(attEvent == null){
      return calObj;
    }
    //JSON structure schema to store the events..

    calObj.put("eventRef",attEvent.getEventRef());
    // Unlike calendarViewItemToAttendanceItem, this payload carries no attendanceExclude or
    // checkinStatus fields.
    calObj.put("desc1",attEvent.getDesc1());
    calObj.put("desc2",attEvent.getDesc2());
    calObj.put("desc3",attEvent.getDesc3());
    calObj.put("start", DateHelper.getTimeStamp(attEvent.getStart().getTime()));
    calObj.put("end", DateHelper.getTimeStamp(attEvent.getEnd().getTime()));
    calObj.put("teacherName",attEvent.getTeacherName());
    calObj.put("teacherEmail",attEvent.getTeacherEmail());
    calObj.put("locAdd1",attEvent.getLocAdd1());
    calObj.put("locCode",attEvent.getLocCode());
    calObj.put("locUrl",attEvent.getLocUrl());
    calObj.put("locPostCode",attEvent.getLocAddPostCode());
    calObj.put("locAdd2",attEvent.getLocAdd2());
    calObj.put("locAdd3",attEvent.getLocAdd3());
    calObj.put("locAdd4",attEvent.getLocAdd4());
    calObj.put("meeting",attEvent.isMeeting());
    calObj.put("meetingURL",attEvent.getMeetingURL());
    calObj.put("meetingURLDesc",attEvent.getMeetingDescription());


    calObj.put("courseName",attEvent.getCourseName());
    calObj.put("courseCode",attEvent.getCourseCode());

    return calObj;
  }
}
