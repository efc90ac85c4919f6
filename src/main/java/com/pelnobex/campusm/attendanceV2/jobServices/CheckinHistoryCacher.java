/*
 * Fetches the signed-in person's check-in history from the add-on service and stores it locally,
 * off the main thread. doInBackground builds a namespaced XML request carrying personId and
 * password and sends it to addonURL plus the history path through ServiceConnect. It then pulls
 * the entries out of the parsed map response. Entries are written only when at least one was
 * found; any exception is logged and leaves the list empty, so nothing is written. onPostExecute
 * then signals that attendance data changed, whether or not anything was written.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.os.AsyncTask;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import com.pelnobex.campusm.ErrorLogger;

public class CheckinHistoryCacher extends AsyncTask<Void,Void,Void> {

    /**
     * Supplies the credentials, the addonURL setting and the context used by both callbacks.
     */
    cmApp app;
    public CheckinHistoryCacher(cmApp app)
    {

        this.app = app;

    }



    @Override
    protected Void doInBackground(Void... args) {
        // Raw list so it can hold either one wrapped entry or the server's own list; it starts
        // empty so a failed request writes nothing.
        ArrayList checkInEntries = new ArrayList<>();
        try {
        /*
         * create a domdocument for the payload
         */
            Document payload = DocumentHelper.createDocument();
            /*
             * create namespace
             */
            Namespace namespace = new Namespace("", "http://campusm.gw.com/campusm");

            /*
             * create root element
             */
            Element rootElement = payload.addElement(new QName(
                    "attendanceCheckInHistoryRequest", namespace));
            /*
             * add personId
             */
            NetworkHelper.createdom4jElementWithContent(rootElement,
                    "personId", app.personId);
            /*
             * add password
             */
            NetworkHelper.createdom4jElementWithContent(rootElement,
                    "password", app.password);

            /*
             * get the base and append the path to the static part.
             */
            String urlPrefix = app.defaults
                    .getProperty("addonURL");
            String historyUrl = urlPrefix
                    + "/attendanceCheckInHistory";

            /*
             * set up connection
             */
            final ServiceConnect historyRequest = new ServiceConnect();
            historyRequest.app = app;
            historyRequest.dom4jpayload = payload;
            historyRequest.url = historyUrl;

            HashMap<String,Object> checkInHistoryResponse = historyRequest
                    .callService();
            // A missing or non-map response section leaves the list empty.
            if( checkInHistoryResponse
                    .get("AttCheckInHistoryResponse") != null) {

                if(checkInHistoryResponse.get("AttCheckInHistoryResponse") instanceof HashMap){
                    HashMap<String,Object> responseMap = (HashMap<String,Object>) checkInHistoryResponse.get("AttCheckInHistoryResponse");


                    // a single entry arrives as a map, several as a list
                    if(responseMap.get("checkInEntries") != null && responseMap.get("checkInEntries") instanceof HashMap){
                        // The value under checkInEntry becomes the list's only element, so the
                        // data helper gets a list in both shapes.
                        checkInEntries.add(((HashMap)responseMap.get("checkInEntries")).get("checkInEntry"));
                    }else if(responseMap.get("checkInEntries") != null && responseMap.get("checkInEntries") instanceof ArrayList){
                        // The server's list itself is used, replacing the empty one rather than
                        // being copied into it.
                        checkInEntries =  ((ArrayList)responseMap.get("checkInEntries"));
                    }
                }
            }

        } catch (Exception e) {
            ErrorLogger.logError(e, "CheckinHistoryCacher : doInBackground : ");
        }
        // An empty history skips the database call, so the cached history is left as it was.
        if(checkInEntries != null && checkInEntries.size() > 0 ){
            Dbg.d("CheckinHistoryCacher : doInBackground", "we have checkInEntries before calling updateCheckinHistoryData");

            AttendanceV2DataHelper dataHelper = new AttendanceV2DataHelper(app.getApplicationContext());
            dataHelper.updateCheckinHistoryData(checkInEntries);
        }else{
            Dbg.d("CheckinHistoryCacher : doInBackground", "no checking data");
        }


        return null;
    }


    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);


        // Runs on the main thread after doInBackground, even when nothing was fetched or written.
        new AttendanceV2DataHelper(app).notifyATM2DataUpdated(0);


    }

}
