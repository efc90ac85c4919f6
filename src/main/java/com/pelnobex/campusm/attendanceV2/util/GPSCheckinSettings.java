/*
 * Reads geolocation check-in settings from the stored ATM2 config JSON for the current profile:
 * the title of the uploading notification, the texts for the location prompt, and the capture and
 * validate flags. Every method re-reads and re-parses the config on each call. Each method falls
 * back to the resource strings or false when the config lacks what it needs.
 */
package com.pelnobex.campusm.attendanceV2.util;

import com.pelnobex.campusm.ErrorLogger;

import android.content.ContentValues;
import android.content.Context;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.json.JSONObject;

public class GPSCheckinSettings {

  cmApp app;
  AttendanceV2DataHelper dataHelper;

  public GPSCheckinSettings(Context context) {
    app = (cmApp) context.getApplicationContext();
    dataHelper = new AttendanceV2DataHelper( app );
  }


  /**
   * Starts from default_gps_checkin_title and replaces it only with a non-empty
   * checkinUploadingMessage. getJSONObject and getString throw on a missing section or key, and
   * the catch keeps the default, so the result is never null.
   */
  public String getGPSCheckinNotificationTitle()
  {
    String title = app.getApplicationContext().getResources().getString(R.string.default_gps_checkin_title);
    try
    {
      String output = dataHelper.getConfigDataForATM2( app.profileId );
      JSONObject configObj = new JSONObject( output );
      JSONObject studentCheckinObj = configObj.getJSONObject( "studentCheckin" );

      if( studentCheckinObj != null )
      {
        JSONObject textObj = studentCheckinObj.getJSONObject( "text" );
        if( textObj != null )
        {
          String tempTitle = textObj.getString( "checkinUploadingMessage");
          if( tempTitle!=null && !tempTitle.equals( "" ))
          {
            title = tempTitle;
          }
        }
      }
    }
    catch( Exception e )
    {
      ErrorLogger.logError(e, "GPSCheckinSettings : getGPSCheckinNotificationTitle : ");
    }
    return title;
  }

  /**
   * optJSONObject gives null for a missing section, so a config without the text falls back to
   * the lp_geo resource strings.
   */
  public ContentValues getGeoNotificationSettings()
  {
    // Null only when the config read or parse throws. A missing key inside geolocationMessage
    // leaves the map with only the keys put before it, for example just geoMessageTitle when
    // geoMessage is absent.
    ContentValues messages = null;
    try
    {
      String output = dataHelper.getConfigDataForATM2( app.profileId );
      JSONObject configObj = new JSONObject( output );
      JSONObject studentCheckinObj = configObj.optJSONObject( "studentCheckin" );
      if( studentCheckinObj != null )
      {
        JSONObject textObj = studentCheckinObj.optJSONObject( "text" );
        if( textObj != null )
        {
          JSONObject geoMessageObj = textObj.optJSONObject( "geolocationMessage" );
          if( geoMessageObj != null )
          {
            messages = new ContentValues();
            // Here the output keys match the config keys one to one.
            messages.put( "geoMessageTitle", geoMessageObj.getString( "geoMessageTitle" ) );
            messages.put( "geoMessage", geoMessageObj.getString( "geoMessage" ) );
            messages.put( "geoMessageSettingsLabel", geoMessageObj.getString( "geoMessageSettingsLabel" ) );
            messages.put( "geoMessageCancelLabel", geoMessageObj.getString( "geoMessageCancelLabel" ) );
          }
          else
          { // use local text instead..
            messages = new ContentValues();
            messages.put( "geoMessageTitle", app.getResources().getString( R.string.lp_geoMessageTitle ) );
            messages.put( "geoMessage", app.getResources().getString( R.string.lp_geoMessage ) );
            messages.put( "geoMessageSettingsLabel", app.getResources().getString( R.string.lp_geoMessageSettingsLabel ) );
            messages.put( "geoMessageCancelLabel", app.getResources().getString( R.string.lp_geoMessageCancelLabel ) );
          }
        }
        else
        { // use local text instead..
          messages = new ContentValues();
          messages.put( "geoMessageTitle", app.getResources().getString( R.string.lp_geoMessageTitle ) );
          messages.put( "geoMessage", app.getResources().getString( R.string.lp_geoMessage ) );
          messages.put( "geoMessageSettingsLabel", app.getResources().getString( R.string.lp_geoMessageSettingsLabel ) );
          messages.put( "geoMessageCancelLabel", app.getResources().getString( R.string.lp_geoMessageCancelLabel ) );
        }
      }
      else
      { // use local text instead..
        messages = new ContentValues();
        messages.put( "geoMessageTitle", app.getResources().getString( R.string.lp_geoMessageTitle ) );
        messages.put( "geoMessage", app.getResources().getString( R.string.lp_geoMessage ) );
        messages.put( "geoMessageSettingsLabel", app.getResources().getString( R.string.lp_geoMessageSettingsLabel ) );
        messages.put( "geoMessageCancelLabel", app.getResources().getString( R.string.lp_geoMessageCancelLabel ) );
      }
    }
    catch( Exception e )
    {
      ErrorLogger.logError(e, "GPSCheckinSettings : getGeoNotificationSettings : ");
    }
    return messages;
  }

  /**
   * False when the geolocation section is missing or malformed.
   */
  public boolean getGeolocationCapture(){
    // Each level is fetched with getJSONObject, which throws when absent, so no null checks are
    // needed before getBoolean.
    boolean capture = false;
    try{
      String output = dataHelper.getConfigDataForATM2(app.profileId);
      JSONObject configObj = new JSONObject(output);
      JSONObject checkinTypesObj = configObj.getJSONObject("checkinTypes");
      JSONObject geolocationObj = checkinTypesObj.getJSONObject("geolocation");
      capture = geolocationObj.getBoolean("capture");
    }
    catch(Exception e){
      ErrorLogger.logError(e, "GPSCheckinSettings : getGeolocationCapture : ");
      capture = false;
    }

    return capture;
  }

  /**
   * Reads the config independently of getGeolocationCapture, so asking for both flags parses the
   * config twice.
   */
  public boolean getGeolocationValidate(){
    boolean validate = false;
    try{
      String output = dataHelper.getConfigDataForATM2(app.profileId);
      JSONObject configObj = new JSONObject(output);
      JSONObject checkinTypesObj = configObj.getJSONObject("checkinTypes");
      JSONObject geolocationObj = checkinTypesObj.getJSONObject("geolocation");
      validate = geolocationObj.getBoolean("validate");
    }
    catch(Exception e){
      ErrorLogger.logError(e, "GPSCheckinSettings : getGeolocationValidate : ");
      validate = false;
    }

    return validate;
  }
}
