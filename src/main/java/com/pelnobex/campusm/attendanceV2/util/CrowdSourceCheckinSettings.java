/*
 * Reads crowd-source check-in settings from the stored ATM2 config JSON for the current profile:
 * the texts for the Bluetooth prompt, and the capture and validate flags. Every method re-reads
 * and re-parses the config on each call, with nothing cached between calls. Prompt text falls back
 * to the local lp_bluetooth strings, and the flags fall back to false.
 */
package com.pelnobex.campusm.attendanceV2.util;

import com.pelnobex.campusm.ErrorLogger;

import android.content.ContentValues;
import android.content.Context;

import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.lsbuni.R;

import org.json.JSONObject;

public class CrowdSourceCheckinSettings {

  cmApp app ;
  AttendanceV2DataHelper dataHelper;

  /**
   * The context is cast to cmApp, so it must belong to an application whose Application class is
   * cmApp.
   */
  public CrowdSourceCheckinSettings(Context context){
    app = (cmApp)context.getApplicationContext();
    this.dataHelper = new AttendanceV2DataHelper(app);
  }


  /**
   * optJSONObject gives null for a missing section, so a config without the text falls back to
   * the lp_bluetooth resource strings.
   */
  public ContentValues getBluetoothNotificationSettings()
  {
    // Null is returned only if the config read or parse throws. A missing key inside
    // bluetoothMessage returns a partly filled map instead: if bluetoothMessageSettingsLabel is
    // absent, only the title and message keys are present.
    ContentValues messages = null;
    try
    {
      String output = dataHelper.getConfigDataForATM2(app.profileId);
      JSONObject configObj = new JSONObject(output);
      JSONObject studentCheckinObj = configObj.optJSONObject("studentCheckin");
      if( studentCheckinObj != null )
      {
        JSONObject textObj = studentCheckinObj.optJSONObject("text");
        if( textObj != null )
        {
          JSONObject bluetoothMessageObj = textObj.optJSONObject( "bluetoothMessage" );
          if( bluetoothMessageObj != null )
          {
            messages = new ContentValues();
            messages.put("bluetoothMessageTitle", bluetoothMessageObj.getString( "bluetoothMessageTitle" ));
            // The config key bluetoothMessageValue is stored under the output key
            // "bluetoothMessage", unlike the other three keys, which keep their names.
            messages.put("bluetoothMessage", bluetoothMessageObj.getString( "bluetoothMessageValue" ));
            messages.put("bluetoothMessageSettingsLabel", bluetoothMessageObj.getString( "bluetoothMessageSettingsLabel" ));
            messages.put("bluetoothMessageCancelLabel", bluetoothMessageObj.getString( "bluetoothMessageCancelLabel" ));
          }
          else
          { // use local text instead..
            messages = new ContentValues();
            messages.put("bluetoothMessageTitle", app.getResources().getString( R.string.lp_bluetoothMessageTitle ));
            messages.put("bluetoothMessage", app.getResources().getString( R.string.lp_bluetoothMessage ));
            messages.put("bluetoothMessageSettingsLabel", app.getResources().getString( R.string.lp_bluetoothMessageSettingsLabel ));
            messages.put("bluetoothMessageCancelLabel", app.getResources().getString( R.string.lp_bluetoothMessageCancelLabel ));
          }
        }
        else
        { // use local text instead..
          messages = new ContentValues();
          messages.put("bluetoothMessageTitle", app.getResources().getString( R.string.lp_bluetoothMessageTitle ));
          messages.put("bluetoothMessage", app.getResources().getString( R.string.lp_bluetoothMessage ));
          messages.put("bluetoothMessageSettingsLabel", app.getResources().getString( R.string.lp_bluetoothMessageSettingsLabel ));
          messages.put("bluetoothMessageCancelLabel", app.getResources().getString( R.string.lp_bluetoothMessageCancelLabel ));
        }
      }
      else
      { // use local text instead..
        messages = new ContentValues();
        messages.put("bluetoothMessageTitle", app.getResources().getString( R.string.lp_bluetoothMessageTitle ));
        messages.put("bluetoothMessage", app.getResources().getString( R.string.lp_bluetoothMessage ));
        messages.put("bluetoothMessageSettingsLabel", app.getResources().getString( R.string.lp_bluetoothMessageSettingsLabel ));
        messages.put("bluetoothMessageCancelLabel", app.getResources().getString( R.string.lp_bluetoothMessageCancelLabel ));
      }
    }
    catch(Exception e)
    {
      ErrorLogger.logError(e, "CrowdSourceCheckinSettings : getBluetoothNotificationSettings : ");
    }
    return messages;

  }

  /**
   * Any missing level (checkinTypes, crowdsource or capture), or a value that is not a boolean,
   * throws inside the try and yields false.
   */
  public boolean getCrowdSourceCapture(){
    boolean capture = false;
    try{
      String output = dataHelper.getConfigDataForATM2(app.profileId);
      JSONObject configObj = new JSONObject(output);
      JSONObject checkinTypesObj = configObj.getJSONObject("checkinTypes");
      JSONObject crowdSourceObj = checkinTypesObj.getJSONObject("crowdsource");
      capture = crowdSourceObj.getBoolean("capture");
    }
    catch(Exception e){
      ErrorLogger.logError(e, "CrowdSourceCheckinSettings: getCrowdSourceCapture: ");
      capture = false;
    }

    return capture;
  }

  /**
   * Reads the config independently of getCrowdSourceCapture, so a caller needing both flags parses
   * the config twice.
   */
  public boolean getCrowdSourceValidate(){
    boolean validate = false;
    try{
      String output = dataHelper.getConfigDataForATM2(app.profileId);
      JSONObject configObj = new JSONObject(output);
      JSONObject checkinTypesObj = configObj.getJSONObject("checkinTypes");
      JSONObject crowdSourceObj = checkinTypesObj.getJSONObject("crowdsource");
      validate = crowdSourceObj.getBoolean("validate");
    }
    catch(Exception e){
      ErrorLogger.logError(e, "CrowdSourceCheckinSettings: getCrowdSourceValidate: ");
      validate = false;
    }

    return validate;
  }
}
