/*
 * Part of the stand-in backend (see StubServer): the attendance calls, worked from the
 * "attendance" key of the data: check-in (HMAC, one-time code and time window checked, check-ins
 * kept in "checkins"), check-in history, the students of a lecture, the week's timetable, the
 * beacon check-in, the map positions and pocket guide downloads, and the debug event log.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AttendanceService {
    private static final DateTimeFormatter SERVICE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private AttendanceService() {
    }

    static void register(StubServer s) {
        s.service("attendanceCheckInRequest", r -> checkIn(s, r));
        s.service("attendanceCheckInHistoryRequest", r -> history(s, r));
        s.service("attendanceStudentListRequest", r -> students(s, r));
        s.service("attendanceTimetableRequest", r -> timetable(s, r));
        s.service("beaconCheckInRequest", r -> beaconCheckIn(s, r));
        s.service("mapPositionsRequest", r -> listAnswer("mapPositions", "maps", attendance(s).get("maps")));
        s.service("pocketGuideRequest", r -> listAnswer("pocketGuide", "entries", attendance(s).get("pocketGuide")));
        s.route("/debuglogger/*", r -> debugLog(s, r));
    }

    private static JsonObject attendance(StubServer s) {
        return s.data().getAsJsonObject("attendance");
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /** As the app signs it: HMAC-SHA256 keyed with the password (personId without one) over personId|eventRef|locCode|type|timeStamp. */
    static String hmac(String password, String personId, String eventRef, String locCode, String type, String timeStamp) throws Exception {
        String key = password != null && !password.isEmpty() ? password : String.valueOf(personId);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String data = text(personId) + "|" + text(eventRef) + "|" + text(locCode) + "|" + text(type) + "|" + text(timeStamp);
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static JsonObject event(StubServer s, String eventRef) {
        for (JsonElement e : attendance(s).getAsJsonArray("timetable")) {
            if (e.getAsJsonObject().get("eventRef").getAsString().equals(eventRef)) return e.getAsJsonObject();
        }
        return null;
    }

    private static StubServer.Response checkinStatus(String type, String status, String description) {
        Document doc = StubServer.answer("attendanceCheckIn");
        Element st = doc.getRootElement().addElement("CheckinReturnStatus");
        st.addElement("type").setText(type);
        if (status != null) st.addElement("checkinStatus").setText(status);
        st.addElement("description").setText(description);
        return StubServer.Response.xml(doc);
    }

    private static synchronized StubServer.Response checkIn(StubServer s, StubServer.Request r) throws Exception {
        String personId = r.field("personId");
        String eventRef = r.field("eventRef");
        String type = text(r.field("checkInType"));
        String timeStamp = r.field("timeStamp");
        String expected = hmac(r.field("password"), personId, eventRef, r.field("locationRef"), type, timeStamp);
        if (!expected.equals(r.headers.get("x-cm-hmac"))) {
            return checkinStatus("E", null, "Invalid signature");
        }
        // the student checked in: the lecturer's chosen student, else the caller
        String student = "1".equals(type) && r.field("studentPersonId") != null ? r.field("studentPersonId") : personId;
        String email = r.field("userEmail");
        JsonArray checkins = attendance(s).getAsJsonArray("checkins");
        for (JsonElement e : checkins) {
            JsonObject c = e.getAsJsonObject();
            boolean same = c.get("eventRef").getAsString().equals(eventRef)
                    && (c.get("personId").getAsString().equals(student)
                    || (email != null && c.has("email") && c.get("email").getAsString().equalsIgnoreCase(email)));
            if (same) return checkinStatus("S", c.get("checkinStatus").getAsString(), "Duplicate check-in");
        }
        String status;
        String description;
        long now = System.currentTimeMillis();
        JsonObject rules = attendance(s).getAsJsonObject("rules");
        long start = OffsetDateTime.parse(r.field("eventStart"), SERVICE).toInstant().toEpochMilli();
        long end = OffsetDateTime.parse(r.field("eventEnd"), SERVICE).toInstant().toEpochMilli();
        long opens = start - rules.get("opensMinutesBefore").getAsLong() * 60_000L;
        long closes = end - rules.get("closesMinutesBeforeEnd").getAsLong() * 60_000L;
        JsonObject event = event(s, eventRef);
        String otc = event != null && event.has("otc") ? event.get("otc").getAsString() : null;
        if (r.field("absenceReason") != null) {
            status = "unvalidated";
            description = "Absence reported";
        } else if (now < opens || now > closes) {
            status = "unvalidated";
            description = "Outside the check-in window";
        } else if ("0".equals(type) && otc != null && !otc.equals(r.field("otc"))) {
            status = "unvalidated";
            description = "Wrong one-time code";
        } else {
            status = "validated";
            description = "Checked in";
        }
        JsonObject c = new JsonObject();
        c.addProperty("eventRef", eventRef);
        c.addProperty("personId", student);
        if (email != null) c.addProperty("email", email);
        c.addProperty("checkinStatus", status);
        c.addProperty("checkinTime", String.valueOf(now));
        c.addProperty("checkInType", type);
        if (event != null) c.addProperty("desc1", event.get("desc1").getAsString());
        // what the device sent besides: its fix, the scanned code and the ranged beacons
        for (String key : new String[]{"deviceLat", "deviceLong", "qr"}) {
            if (r.field(key) != null) c.addProperty(key, r.field(key));
        }
        Element beacons = r.xml().element("beaconsInfo");
        if (beacons != null) c.addProperty("beacons", beacons.elements("beaconInfo").size());
        checkins.add(c);
        return checkinStatus("S", status, description);
    }

    private static StubServer.Response history(StubServer s, StubServer.Request r) throws Exception {
        if (!StubServer.NS.equals(r.xml().getNamespaceURI())) return StubServer.fault("Unknown namespace " + r.xml().getNamespaceURI());
        String personId = r.field("personId");
        Document doc = DocumentHelper.createDocument();
        Element entries = doc.addElement("AttCheckInHistoryResponse", StubServer.NS).addElement("checkInEntries");
        for (JsonElement e : attendance(s).getAsJsonArray("checkins")) {
            JsonObject c = e.getAsJsonObject();
            if (!c.get("personId").getAsString().equals(personId)) continue;
            Element entry = entries.addElement("checkInEntry");
            for (String key : new String[]{"eventRef", "checkinStatus", "checkinTime", "desc1"}) {
                if (c.has(key)) entry.addElement(key).setText(c.get(key).getAsString());
            }
        }
        return StubServer.Response.xml(doc);
    }

    private static StubServer.Response students(StubServer s, StubServer.Request r) throws Exception {
        String eventRef = r.field("eventRef");
        JsonObject all = attendance(s).getAsJsonObject("students");
        Document doc = StubServer.answer("attendanceStudentList");
        Element list = doc.getRootElement().addElement("students");
        if (all.has(eventRef)) {
            for (JsonElement e : all.getAsJsonArray(eventRef)) {
                JsonObject st = e.getAsJsonObject();
                Element item = list.addElement("student");
                for (String key : new String[]{"personId", "firstName", "lastName", "email"}) {
                    item.addElement(key).setText(st.get(key).getAsString());
                }
                for (JsonElement c : attendance(s).getAsJsonArray("checkins")) {
                    JsonObject ci = c.getAsJsonObject();
                    if (ci.get("eventRef").getAsString().equals(eventRef) && ci.get("personId").getAsString().equals(st.get("personId").getAsString())) {
                        item.addElement("status").setText(ci.get("checkinStatus").getAsString());
                    }
                }
            }
        }
        return StubServer.Response.xml(doc);
    }

    /** The data's weekly events (dayOfWeek 1 = Monday, startTime, minutes) placed in the requested week. */
    private static StubServer.Response timetable(StubServer s, StubServer.Request r) throws Exception {
        OffsetDateTime from = OffsetDateTime.parse(r.field("start"), SERVICE);
        ZoneId zone = from.getOffset();
        LocalDate monday = from.toLocalDate().minusDays(from.getDayOfWeek().getValue() - 1);
        Document doc = StubServer.answer("attendanceTimetable");
        Element items = doc.getRootElement().addElement("calendarItems");
        for (JsonElement e : attendance(s).getAsJsonArray("timetable")) {
            JsonObject ev = e.getAsJsonObject();
            ZonedDateTime start = ZonedDateTime.of(monday.plusDays(ev.get("dayOfWeek").getAsInt() - 1),
                    LocalTime.parse(ev.get("startTime").getAsString()), zone);
            ZonedDateTime end = start.plus(ev.get("minutes").getAsLong(), ChronoUnit.MINUTES);
            Element item = items.addElement("calitem");
            for (String key : ev.keySet()) {
                if (key.equals("dayOfWeek") || key.equals("startTime") || key.equals("minutes") || key.equals("otc")) continue;
                item.addElement(key).setText(ev.get(key).getAsString());
            }
            item.addElement("calDate").setText(SERVICE.format(start.truncatedTo(ChronoUnit.DAYS)));
            item.addElement("start").setText(SERVICE.format(start));
            item.addElement("end").setText(SERVICE.format(end));
        }
        return StubServer.Response.xml(doc);
    }

    private static synchronized StubServer.Response beaconCheckIn(StubServer s, StubServer.Request r) throws Exception {
        String eventRef = r.field("eventRef");
        if (eventRef == null || event(s, eventRef) == null) {
            return StubServer.status("beaconCheckIn", "E", "Unknown event");
        }
        JsonObject c = new JsonObject();
        c.addProperty("eventRef", eventRef);
        c.addProperty("personId", text(r.field("personId")));
        c.addProperty("checkinStatus", "validated");
        c.addProperty("checkinTime", String.valueOf(System.currentTimeMillis()));
        c.addProperty("checkInType", "beacon");
        attendance(s).getAsJsonArray("checkins").add(c);
        return StubServer.status("beaconCheckIn", "S", "Checked in");
    }

    private static StubServer.Response listAnswer(String operation, String name, JsonElement value) {
        Document doc = StubServer.answer(operation);
        StubServer.toXml(doc.getRootElement(), name, value);
        return StubServer.Response.xml(doc);
    }

    private static synchronized StubServer.Response debugLog(StubServer s, StubServer.Request r) {
        JsonObject body = r.json();
        JsonArray log = attendance(s).getAsJsonArray("debugLog");
        if (body.has("events")) {
            for (JsonElement e : body.getAsJsonArray("events")) log.add(e);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", "ok");
        return StubServer.Response.json(answer);
    }
}
