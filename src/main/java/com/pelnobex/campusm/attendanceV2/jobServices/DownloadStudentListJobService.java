/*
 * onStartJob reads the event ref from the job extras and runs download on its own named thread, so
 * the network call stays off the main thread. download builds the XML request from the app's
 * stored credentials, posts it, and stores the student entries through AttendanceV2DataHelper. Its
 * boolean result picks which of the two broadcasts is sent, restricted to this app's package,
 * before the job is marked finished.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;

import java.util.HashMap;
import java.util.List;

/**
 * Downloads the students of a lecturer's event (extra "eventRef"): POST addonURL/attendanceStudentList
 * (attendanceStudentListRequest{personId,password,eventRef}); the answer's students/student entries
 * replace the stored attendees. Broadcasts ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE, or
 * ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR when the call failed.
 */
public class DownloadStudentListJobService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Null when the job was scheduled without the extra; it is passed on unchecked.
        final String eventRef = params.getExtras().getString("eventRef");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // download catches its own exceptions, so the broadcast and jobFinished below are
                // also reached on failure.
                boolean ok = download(eventRef);
                Intent intent = new Intent(ok ? AttendanceV2Fragment.ACTION_STUDENT_LIST_DOWNLOAD_COMPLETE
                        : AttendanceV2Fragment.ACTION_STUDENT_DOWNLOAD_LIST_SERVICE_ERROR);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                // false: a failed download is reported only by the broadcast and is not
                // rescheduled by the system.
                jobFinished(params, false);
            }
        }, "downloadStudentList").start();
        // true tells the system the work continues on the thread started above until jobFinished
        // is called.
        return true;
    }

    boolean download(String eventRef) {
        try {
            cmApp app = (cmApp) getApplication();
            Document request = ServiceConnect.newRequest("attendanceStudentListRequest");
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "personId", app.personId);
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "password", app.password);
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "eventRef", eventRef);
            ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("addonURL") + "/attendanceStudentList");
            connect.dom4jpayload = request;
            HashMap<String, Object> response = connect.callService();
            // A fault, or an answer without a students element, counts as failure and leaves the
            // stored attendees untouched.
            if (response.get("faultstring") != null || !response.containsKey("students")) return false;
            // Handles one student (a map) as well as many (a list); any other shape gives an empty
            // list, which is still saved.
            List<HashMap<String, Object>> students = TimetableDownload.entries(response.get("students"), "student");
            new AttendanceV2DataHelper(app).saveAttendees(eventRef, students);
            return true;
        } catch (Exception e) {
            Dbg.e("DownloadStudentListJobService", "download failed", e);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
