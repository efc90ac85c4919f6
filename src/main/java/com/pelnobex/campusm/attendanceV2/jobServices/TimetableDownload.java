/*
 * Holds one blocking entry point, download, and the helper entries, which
 * DownloadStudentListJobService also uses. download checks the network, then posts an XML request
 * built from the app's credentials and the date range. It turns each calitem row into a
 * CalendarItem, cancels the attendance reminders, replaces the stored events of the range, and
 * sets reminders again from the new data. Each return is a TTResponse whose second value is null
 * on success or holds an error text.
 */
package com.pelnobex.campusm.attendanceV2.jobServices;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.Database.AttendanceV2DataHelper;
import com.pelnobex.campusm.attendanceV2.notifications.AttendanceNotificationManagerV2;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;
import com.pelnobex.campusm.util.NetworkHelper;
import com.pelnobex.campusm.util.timetable.data.TTResponse;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import org.dom4j.Document;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * The attendance timetable download: POST addonURL/attendanceTimetable
 * (attendanceTimetableRequest{personId,password,start,end}); the answer's calendarItems/calitem
 * entries are stored in place of the range's events. Blocking: call it off the main thread.
 */
public final class TimetableDownload {

    /**
     * No instances: all members are static.
     */
    private TimetableDownload() {
    }

    public static TTResponse download(cmApp app, Calendar start, Calendar end) {
        try {
            // Without network nothing is sent and the stored timetable is kept; the caller gets
            // the "NORESPONSE" error text.
            if (!NetworkHelper.isNetworkConnected(app)) return new TTResponse(null, "NORESPONSE");
            Document request = ServiceConnect.newRequest("attendanceTimetableRequest");
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "personId", app.personId);
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "password", app.password);
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "start", TTCalendarUtilKt.toServiceString(start));
            NetworkHelper.createdom4jElementWithContent(request.getRootElement(), "end", TTCalendarUtilKt.toServiceString(end));
            ServiceConnect connect = new ServiceConnect(app, app.defaults.getProperty("addonURL") + "/attendanceTimetable");
            connect.dom4jpayload = request;
            HashMap<String, Object> response = connect.callService();
            // A fault returns its text and leaves the stored events and reminders as they were.
            if (response.get("faultstring") != null) return new TTResponse(null, (String) response.get("faultstring"));
            List<HashMap<String, String>> rows = entries(response.get("calendarItems"), "calitem");
            ArrayList<CalendarItem> items = new ArrayList<>();
            for (HashMap<String, String> row : rows) {
                CalendarItem item = new CalendarItem();
                item.setCalendarItemDetails(row, row.get("calendarName"));
                // Rows lacking an event ref or a start are dropped rather than stored.
                if (item.getEventRef() != null && item.getStart() != null) items.add(item);
            }
            // Reminders are cancelled before the events change and set again after, so they follow
            // the new timetable; if replacing throws, the catch below returns before they are set
            // again.
            AttendanceNotificationManagerV2.cancelV2Notifications(app);
            // The upper bound is one millisecond past end, e.g. an end of 18:00:00.000 is passed
            // as 18:00:00.001, so with an exclusive bound an event starting exactly at end is
            // still replaced.
            new AttendanceV2DataHelper(app).replaceTimetable(start.getTimeInMillis(), end.getTimeInMillis() + 1, items);
            AttendanceNotificationManagerV2.setATM2NotificationReminders(app);
            return new TTResponse(null, null);
        } catch (Exception e) {
            Dbg.e("TimetableDownload", "download failed", e);
            // String.valueOf turns a null message into the text "null", so the error value is not
            // null here and the caller still sees a failure.
            return new TTResponse(null, String.valueOf(e.getMessage()));
        }
    }

    /** A list element parsed by ServiceConnect: a list of entries, or one entry wrapped by its name. */
    @SuppressWarnings("unchecked")
    static <T> List<T> entries(Object wrapper, String itemName) {
        ArrayList<T> list = new ArrayList<>();
        // Several entries arrive as a list; items in it that are not maps are skipped. The casts
        // are unchecked, so each caller picks the map's value type.
        if (wrapper instanceof ArrayList) {
            for (Object o : (ArrayList<Object>) wrapper) {
                if (o instanceof HashMap) list.add((T) o);
            }
        } else if (wrapper instanceof HashMap && ((HashMap<String, Object>) wrapper).get(itemName) instanceof HashMap) {
            list.add((T) ((HashMap<String, Object>) wrapper).get(itemName));
        }
        return list;
    }
}
