/*
 * Keeps the attendance data in a SQLite database of three tables, with every row tagged by the
 * current profileId so that profiles do not mix. Timetable rows are replaced one time window at a
 * time, and are read either on their own or LEFT JOINed with student check-ins. Check-ins are
 * upserted by the unique key (profileId, eventRef, checkinType, stud_email): checkinType '0' is
 * the student's own check-in and '1' a lecturer checking a student in by email. Attendee lists are
 * replaced per event and joined with type '1' check-ins. Config comes from the downloaded
 * attendance product, and saveCheckin broadcasts a data change after each attempt.
 */
package com.pelnobex.campusm.attendanceV2.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceConfigurationParameters;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Fragment;
import com.pelnobex.campusm.attendanceV2.AttendanceV2Student;
import com.pelnobex.campusm.attendanceV2.serviceRequests.CheckinRequestDataModel;
import com.pelnobex.campusm.attendanceV2.util.TimetableDataJSONParser;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.calendar.CalendarItemV2;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.iaap.ProductsDataHelper;
import com.pelnobex.campusm.iaap.ProductsDataModel;
import com.pelnobex.campusm.util.timetable.util.TTCalendarUtilKt;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The attendance store: the timetable events of the current week, the check-ins (student and
 * lecturer, with everything an offline check-in needs to be sent later) and the attendees of
 * lecturers' events. Every change of check-in data is announced with
 * AttendanceV2Fragment.ACTION_ATTENDANCEV2_DATA_CHANGED.
 */
public class AttendanceV2DataHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "attendanceV2.db";
    /**
     * onUpgrade is empty, so a higher version changes no tables, and schema edits in onCreate
     * reach only new databases.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TIMETABLE = "atm2_timetable";
    private static final String CHECKINS = "atm2_checkins";
    private static final String ATTENDEES = "atm2_attendees";
    /**
     * end is quoted because it is an SQL keyword; start is compared as a number against the
     * from/to bounds in replaceTimetable.
     */
    private static final String EVENT_COLUMNS = "calendarName TEXT, itemorder INTEGER, calDate INTEGER, desc1 TEXT, desc2 TEXT,"
            + " desc3 TEXT, duration TEXT, durationUnit TEXT, \"end\" INTEGER, legendCol TEXT, locAdd1 TEXT, locAdd2 TEXT,"
            + " locAdd3 TEXT, locAdd4 TEXT, locAddPostCode TEXT, locCode TEXT, locWorkTel TEXT, start INTEGER,"
            + " teacherName TEXT, teacherEmail TEXT, eventRef TEXT, attendanceExclude TEXT, startOffset INTEGER,"
            + " locUrl TEXT, meeting TEXT, meetingURLDesc TEXT, meetingURL TEXT, courseName TEXT, courseCode TEXT";
    /** The check-in columns a CalendarItemV2 reads, taken from the check-in row of a join. */
    private static final String CHECKIN_JOIN_COLUMNS = "c.checkin_status, c.checkin_time, c.scannedQr, c.oneTimeCode,"
            + " c.deviceId, c.ipAddress, c.password, c.personId, c.checkinType, c.hybridEventPayload, c.gpsRequired,"
            + " c.beaconsRequired";

    /**
     * Holds the application context rather than the caller's; it is cast to cmApp for profileId,
     * password and personId.
     */
    private final Context context;

    public AttendanceV2DataHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TIMETABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT, " + EVENT_COLUMNS + ")");
        // The UNIQUE key lets insertWithOnConflict replace or ignore a second row for the same
        // event, type and email. A student's own check-in uses stud_email '' rather than NULL,
        // because NULLs never count as equal in a UNIQUE constraint.
        db.execSQL("CREATE TABLE " + CHECKINS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT, eventRef TEXT,"
                + " checkinType TEXT, stud_email TEXT, checkin_status TEXT, checkin_time INTEGER, oneTimeCode TEXT,"
                + " scannedQr TEXT, deviceId TEXT, ipAddress TEXT, password TEXT, personId TEXT, deviceTime TEXT,"
                + " isOffline TEXT, latitude TEXT, longitude TEXT, locationAccuracy TEXT, beaconInfo TEXT,"
                + " absenceReason TEXT, hybridEventPayload TEXT, gpsRequired TEXT, beaconsRequired TEXT, start INTEGER,"
                + " \"end\" INTEGER, desc1 TEXT, desc2 TEXT, locAdd1 TEXT, locCode TEXT, teacherName TEXT,"
                + " teacherEmail TEXT, attendanceExclude TEXT, UNIQUE(profileId, eventRef, checkinType, stud_email))");
        // Attendees have no unique key; saveAttendees deletes an event's rows before inserting,
        // which keeps repeats out.
        db.execSQL("CREATE TABLE " + ATTENDEES + " (id INTEGER PRIMARY KEY AUTOINCREMENT, profileId TEXT, eventRef TEXT,"
                + " personId TEXT, firstName TEXT, lastName TEXT, email TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null profileId becomes "", so every where-argument is non-null and the unique key still
     * matches.
     */
    private String profileId() {
        String id = ((cmApp) context).profileId;
        return id == null ? "" : id;
    }

    // ---------------------------------------------------------------- config

    /**
     * The attendance product's config JSON (from the downloaded product configs), or null. Also
     * remembers the product's instance id and name in cmPrefs for the page state and the title.
     */
    public String getConfigDataForATM2(String profileId) {
        try {
            // Every call reads the product configs again and rewrites the two prefs, including
            // calls made from each timetableFilter.
            ProductsDataModel product = new ProductsDataHelper((cmApp) context)
                    .getProductDetailsByName(AttendanceConfigurationParameters.attendanceProductName);
            if (product == null) return null;
            // apply() writes asynchronously, so a read straight afterwards may still see the old
            // values.
            context.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).edit()
                    .putString("ATM2_PRODUCT_ID", String.valueOf(product.getProductInstanceId()))
                    .putString("ATM2_PRODUCT_NAME", product.getProductName())
                    .apply();
            return product.getProductConfig();
        } catch (Exception e) {
            // Any failure is logged and reported as no config; timetableFilter then adds no
            // filter, and canStudentDisableATM2Notifications returns false.
            Dbg.e("AttendanceV2DataHelper", "getConfigDataForATM2 " + e.getMessage());
            return null;
        }
    }

    /** True when the config lets students turn the reminders off (their own channel is used then). */
    public boolean canStudentDisableATM2Notifications() {
        try {
            String config = getConfigDataForATM2(profileId());
            // A missing config, a missing notifications object or invalid JSON all give false.
            JSONObject notifications = config == null ? null : new JSONObject(config).optJSONObject("notifications");
            return notifications != null && notifications.optBoolean("studentCanDisable", false);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- HMAC

    /**
     * Signs a check-in as its request carries it: HMAC-SHA256, keyed with the user's password (the
     * personId when there is none), over personId|eventRef|locCode|checkinType|timeStamp, as
     * lower-case hex. The server recomputes it from the request's fields.
     */
    public String getHMACValue(ContentValues values) {
        try {
            cmApp app = (cmApp) context;
            // A non-empty app.password is the key; otherwise the personId, as text, is used.
            String key = app.password != null && !app.password.isEmpty() ? app.password : String.valueOf(app.personId);
            // For personId 7, eventRef E1, no locCode, checkinType 0 and timeStamp 1700, the
            // signed text is 7|E1||0|1700; missing fields become empty, and all four separators
            // remain.
            String data = text(values, "personId") + "|" + text(values, "eventRef") + "|" + text(values, "locCode")
                    + "|" + text(values, "checkinType") + "|" + text(values, "timeStamp");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                // %02x pads each byte to two digits, so the 32-byte SHA-256 MAC always gives 64
                // hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Dbg.e("AttendanceV2DataHelper", "getHMACValue " + e.getMessage());
            // Any failure returns null instead of throwing.
            return null;
        }
    }

    private static String text(ContentValues values, String key) {
        Object value = values == null ? null : values.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    // ---------------------------------------------------------------- timetable

    /** Replaces the stored events that start inside [from, to) with the given ones. */
    public void replaceTimetable(long from, long to, Collection<CalendarItem> items) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The delete and the inserts share one transaction, so the window is either fully replaced
        // or left as it was.
        try {
            // Only the current profile's rows with a start in [from, to) are removed; events
            // outside the window stay.
            db.delete(TIMETABLE, "profileId = ? AND start >= ? AND start < ?",
                    new String[]{profileId(), String.valueOf(from), String.valueOf(to)});
            for (CalendarItem item : items) {
                ContentValues values = item.toContentValues();
                values.put("profileId", profileId());
                // The course fields are put explicitly because getTimetableEvents reads them back
                // by column name.
                values.put("courseName", item.getCourseName());
                values.put("courseCode", item.getCourseCode());
                db.insert(TIMETABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored events of the profile, by start time; ref limits them to one event. */
    public ArrayList<CalendarItem> getTimetableEvents(String eventRef) {
        ArrayList<CalendarItem> list = new ArrayList<>();
        // A null eventRef returns every event of the profile; otherwise only rows with that
        // eventRef are returned, still ordered by start.
        String where = "profileId = ?" + (eventRef == null ? "" : " AND eventRef = ?");
        String[] args = eventRef == null ? new String[]{profileId()} : new String[]{profileId(), eventRef};
        try (Cursor cursor = getReadableDatabase().query(TIMETABLE, null, where, args, null, null, "start")) {
            while (cursor.moveToNext()) {
                CalendarItem item = new CalendarItem(cursor);
                item.setCourseName(cursor.getString(cursor.getColumnIndexOrThrow("courseName")));
                item.setCourseCode(cursor.getString(cursor.getColumnIndexOrThrow("courseCode")));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Appends the timetable-name condition and its two arguments, returning "" when the config
     * names no timetable, so that no filter applies. A name N matches N exactly or anything
     * starting with N, such as "N Week 1"; any % or _ inside the name acts as a LIKE wildcard.
     */
    private String timetableFilter(boolean student, List<String> args) {
        TimetableDataJSONParser parser = new TimetableDataJSONParser();
        String config = getConfigDataForATM2(profileId());
        String name = student ? parser.getStudentTimetableName(config) : parser.getStaffTimetableName(config);
        if (name == null) return "";
        args.add(name);
        args.add(name + "%");
        return " AND (t.calendarName = ? OR t.calendarName LIKE ?)";
    }

    private ArrayList<CalendarItemV2> studentEvents(String eventRef) {
        ArrayList<CalendarItemV2> list = new ArrayList<>();
        List<String> args = new ArrayList<>();
        args.add(profileId());
        // args must follow the placeholder order: profileId, then the filter's two values, then
        // eventRef.
        String where = "t.profileId = ?" + timetableFilter(true, args);
        if (eventRef != null) {
            where += " AND t.eventRef = ?";
            args.add(eventRef);
        }
        // The LEFT JOIN keeps events that have no student check-in, leaving their c.* columns
        // NULL. Only type '0' rows join, and these always have stud_email '', so the unique key
        // allows at most one match per event.
        String sql = "SELECT t.*, " + CHECKIN_JOIN_COLUMNS + " FROM " + TIMETABLE + " t LEFT JOIN " + CHECKINS
                + " c ON c.profileId = t.profileId AND c.eventRef = t.eventRef AND c.checkinType = '0' WHERE " + where
                + " ORDER BY t.start";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                CalendarItemV2 item = new CalendarItemV2(cursor, 0);
                // A NULL checkin_time means no check-in row matched, so the item is given no
                // check-in time.
                if (cursor.isNull(cursor.getColumnIndexOrThrow("checkin_time"))) {
                    item.setCheckinTime(null);
                }
                item.populateFieldsFromTTData();
                list.add(item);
            }
        }
        return list;
    }

    /** The student's timetable events with their check-in state. */
    public ArrayList<CalendarItemV2> getAttendanceV2CheckinEventsList() {
        return studentEvents(null);
    }

    /** One student event with its check-in state, or null when it is not in the timetable. */
    public CalendarItemV2 getAttendanceV2CheckinEventByEventRef(String eventRef) {
        ArrayList<CalendarItemV2> list = studentEvents(eventRef);
        // When several rows share the eventRef, the one that starts earliest is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    public CalendarItem getAttendanceV2EventForStudentByEventRef(String eventRef) {
        // A plain timetable row with no check-in state and no timetable-name filter.
        ArrayList<CalendarItem> list = getTimetableEvents(eventRef);
        return list.isEmpty() ? null : list.get(0);
    }

    public CalendarItem getAttendanceV2EventForLecturerByEventRef(String eventRef) {
        // Lecturer lookups read the same timetable rows as students do.
        return getAttendanceV2EventForStudentByEventRef(eventRef);
    }

    /** The lecturer's timetable events (the staff timetable of the config). */
    public ArrayList<CalendarItem> getAttendanceV2CheckinEventsListForLecturer() {
        List<String> args = new ArrayList<>();
        args.add(profileId());
        String where = "t.profileId = ?" + timetableFilter(false, args);
        ArrayList<CalendarItem> list = new ArrayList<>();
        // No check-in join here; lecturer events are read as plain CalendarItems.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT t.* FROM " + TIMETABLE + " t WHERE " + where
                + " ORDER BY t.start", args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                list.add(new CalendarItem(cursor));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- check-ins

    public void updateCheckinStatusForStudent(CheckinRequestDataModel model, String status) {
        // Student check-ins use type '0' and an empty email, the same key that
        // updateCheckinHistoryData writes, so both update one row.
        saveCheckin(model, "0", "", status);
    }

    public void updateCheckinStatusForLecturerCheckin(CheckinRequestDataModel model, String status) {
        // Lecturer check-ins are keyed by the student's email, and a null email is stored as "".
        saveCheckin(model, "1", model.getUserEmail() == null ? "" : model.getUserEmail(), status);
    }

    private void saveCheckin(CheckinRequestDataModel model, String type, String email, String status) {
        // Without an eventRef nothing is stored, and no broadcast is sent because the return comes
        // before it.
        if (model == null || model.getEventRef() == null || model.getEventRef().isEmpty()) return;
        try {
            ContentValues values = new ContentValues();
            values.put("profileId", profileId());
            values.put("eventRef", model.getEventRef());
            values.put("checkinType", type);
            values.put("stud_email", email);
            values.put("checkin_status", status);
            // checkin_time is the device time of this save; pending rows are later read oldest
            // first by this value.
            values.put("checkin_time", System.currentTimeMillis());
            values.put("oneTimeCode", model.getOtc());
            values.put("scannedQr", model.hasScannedQr() ? model.getScannedQr() : null);
            values.put("deviceId", model.getDeviceId());
            values.put("ipAddress", model.getIpAddress());
            values.put("personId", model.getPersonId());
            values.put("deviceTime", model.getDeviceTime());
            values.put("isOffline", model.getIsOffline());
            values.put("latitude", model.getDeviceLat());
            values.put("longitude", model.getDeviceLong());
            values.put("locationAccuracy", model.getDevicePrecision());
            values.put("beaconInfo", model.getBeaconInfo());
            values.put("absenceReason", model.getAbsenceReason());
            values.put("hybridEventPayload", model.getHybridEventPayload());
            values.put("gpsRequired", String.valueOf(model.isGpsRequired()));
            values.put("beaconsRequired", String.valueOf(model.isBeaconsRequired()));
            values.put("start", parseTime(model.getEventStart()));
            values.put("end", parseTime(model.getEventEnd()));
            values.put("desc1", model.getDesc1());
            values.put("desc2", model.getDesc2());
            values.put("locCode", model.getLocCode());
            values.put("teacherName", model.getTeacherName());
            values.put("teacherEmail", model.getTeacherEmail());
            values.put("attendanceExclude", String.valueOf(model.isAttendanceExclude()));
            // Times stored in the timetable override the model's parsed text, and locAdd1 comes
            // only from the timetable; an event missing from it keeps the model's times and gets
            // no locAdd1.
            CalendarItem event = getAttendanceV2EventForStudentByEventRef(model.getEventRef());
            if (event != null) {
                values.put("locAdd1", event.getLocAdd1());
                if (event.getStart() != null) values.put("start", event.getStart().getTime());
                if (event.getEnd() != null) values.put("end", event.getEnd().getTime());
            }
            // CONFLICT_REPLACE deletes any row with the same key and inserts this one, so columns
            // not put here end up NULL and the row id changes.
            getWritableDatabase().insertWithOnConflict(CHECKINS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            Dbg.e("AttendanceV2DataHelper", "saveCheckin " + e.getMessage());
        }
        // The broadcast goes out even when the insert failed and was only logged.
        notifyATM2DataUpdated(0);
    }

    /**
     * Accepts epoch milliseconds as digits, such as "1700000000000", and otherwise tries
     * convertDateString; null, empty or unreadable text gives null.
     */
    private static Long parseTime(String text) {
        if (text == null || text.isEmpty()) return null;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            Date date = TTCalendarUtilKt.convertDateString(text);
            return date == null ? null : date.getTime();
        }
    }

    /** The check-ins still to be sent (pending or pendingAbsence), oldest first. */
    public ArrayList<CalendarItemV2> getAttendanceV2CheckinEventByPendingStatus() {
        ArrayList<CalendarItemV2> list = new ArrayList<>();
        // Reads check-in rows directly, without the timetable join, using the three-argument
        // CalendarItemV2 constructor; 'waiting' rows are not included.
        try (Cursor cursor = getReadableDatabase().query(CHECKINS, null,
                "profileId = ? AND checkin_status IN ('pending', 'pendingAbsence')", new String[]{profileId()},
                null, null, "checkin_time")) {
            while (cursor.moveToNext()) {
                list.add(new CalendarItemV2(cursor, 0, 0));
            }
        }
        return list;
    }

    /**
     * Stores the server's check-in history (entries with eventRef, checkinStatus or status, and
     * checkinTime as epoch ms or a service date). Check-ins not yet settled locally are kept.
     */
    public void updateCheckinHistoryData(ArrayList entries) {
        // No transaction and no broadcast: each entry is applied on its own, and open screens are
        // not told of the change.
        SQLiteDatabase db = getWritableDatabase();
        for (Object o : entries) {
            if (!(o instanceof Map)) continue;
            Map entry = (Map) o;
            String eventRef = (String) entry.get("eventRef");
            if (eventRef == null || eventRef.isEmpty()) continue;
            // checkinStatus takes priority over status when both are present.
            String status = (String) (entry.get("checkinStatus") != null ? entry.get("checkinStatus") : entry.get("status"));
            String[] key = {profileId(), eventRef};
            // A settled row is replaced; an unsettled one stays, as the insert below is then ignored.
            // Two single statements, so a check-in stored meanwhile by another thread is kept.
            db.delete(CHECKINS, "profileId = ? AND eventRef = ? AND checkinType = '0' AND stud_email = ''"
                    + " AND (checkin_status IS NULL OR checkin_status NOT IN ('pending', 'pendingAbsence', 'waiting'))", key);
            // A history row holds only the status, times, desc1 and locCode; the device, location
            // and signing columns stay NULL.
            ContentValues values = new ContentValues();
            values.put("profileId", profileId());
            values.put("eventRef", eventRef);
            values.put("checkinType", "0");
            values.put("stud_email", "");
            values.put("checkin_status", status);
            values.put("checkin_time", parseTime((String) entry.get("checkinTime")));
            values.put("desc1", (String) entry.get("desc1"));
            values.put("locCode", (String) entry.get("locCode"));
            values.put("start", parseTime((String) entry.get("start")));
            values.put("end", parseTime((String) entry.get("end")));
            db.insertWithOnConflict(CHECKINS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /** Tells the open attendance screen that its data changed. */
    public void notifyATM2DataUpdated(int reason) {
        Intent intent = new Intent(AttendanceV2Fragment.ACTION_ATTENDANCEV2_DATA_CHANGED);
        // setPackage limits delivery to receivers in this app; reason is passed on as given, and
        // saveCheckin always sends 0.
        intent.setPackage(context.getPackageName());
        intent.putExtra("reason", reason);
        context.sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- attendees

    /** Replaces the attendees of an event with the server's list (maps of personId, firstName, ...). */
    public void saveAttendees(String eventRef, List<HashMap<String, Object>> students) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction, so a failure leaves the old list
            // in place.
            db.delete(ATTENDEES, "profileId = ? AND eventRef = ?", new String[]{profileId(), eventRef});
            for (HashMap<String, Object> student : students) {
                ContentValues values = new ContentValues();
                values.put("profileId", profileId());
                values.put("eventRef", eventRef);
                for (String key : new String[]{"personId", "firstName", "lastName", "email", "status"}) {
                    Object value = student.get(key);
                    // Only non-empty String values are kept; empty strings, numbers and missing
                    // keys are all stored as NULL, so a personId given as the Integer 123 is
                    // dropped.
                    values.put(key, value instanceof String && !((String) value).isEmpty() ? (String) value : null);
                }
                db.insert(ATTENDEES, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private ArrayList<AttendanceV2Student> attendees(String eventRef, String email) {
        ArrayList<AttendanceV2Student> list = new ArrayList<>();
        List<String> args = new ArrayList<>();
        args.add(profileId());
        args.add(eventRef);
        String where = "a.profileId = ? AND a.eventRef = ?";
        if (email != null) {
            where += " AND a.email = ?";
            args.add(email);
        }
        // COALESCE prefers the lecturer's check-in status for the attendee and falls back to the
        // stored status. The join is on email, so an attendee with a NULL email never matches a
        // check-in.
        String sql = "SELECT a.firstName, a.lastName, a.email, a.personId, COALESCE(c.checkin_status, a.status) AS status FROM "
                + ATTENDEES + " a LEFT JOIN " + CHECKINS + " c ON c.profileId = a.profileId AND c.eventRef = a.eventRef"
                + " AND c.checkinType = '1' AND c.stud_email = a.email WHERE " + where + " ORDER BY a.lastName, a.firstName";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                // Columns are read by position, in the SELECT order: firstName, lastName, email,
                // personId, status.
                list.add(new AttendanceV2Student(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        }
        return list;
    }

    public ArrayList<AttendanceV2Student> getAttendeesListByEvent(String eventRef) {
        return attendees(eventRef, null);
    }

    public AttendanceV2Student getAttendeeDetailsByEventRefAndEmail(String eventRef, String email) {
        // A null email returns null at once, since it could not be passed as a query argument.
        if (email == null) return null;
        ArrayList<AttendanceV2Student> list = attendees(eventRef, email);
        return list.isEmpty() ? null : list.get(0);
    }
}
